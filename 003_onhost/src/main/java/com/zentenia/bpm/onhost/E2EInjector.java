/*
 * Streams an HTML response through a 4096-character buffer to an Outputter and inserts a block of
 * monitoring scripts right after the first closing '>' of a head, title, base, link, style or
 * qualifying meta tag. process feeds each character to check, a case-insensitive matcher whose
 * counters live in fields, so a tag split across two calls to process still matches. On a match
 * the buffered text up to and including the '>' is flushed, the scripts are written, the shared
 * ResponseStateCommon is marked injected, and later characters pass through unchanged. A false
 * from the Outputter stops processing at once.
 */
package com.zentenia.bpm.onhost;

import com.zentenia.bpmagent.BpmBase;
import com.zentenia.bpmagent.ResponseStateCommon;

import java.io.IOException;
import java.nio.CharBuffer;

/**
 * One instance serves one response stream: the buffer and matcher counters are instance state,
 * while the injected flag lives in the shared resState.
 */
class E2EInjector {
    /**
     * Supplies the switches that choose which scripts go in, the values written into them, and the
     * injected flag that turns scanning off for later calls.
     */
    private final ResponseStateCommon resState;

    E2EInjector(ResponseStateCommon resState) {
        this.resState = resState;
    }

    /**
     * Returns true when all of cs was handed to sw, and false as soon as an output call returns
     * false; the rest of cs is then dropped, because write clears the buffer either way.
     * Characters leave in input order, and the scripts go out between the matched '>' and the next
     * character.
     */
    boolean process(CharSequence cs, Outputter sw) throws IOException {
        // until injected, scan for the end of a matching start tag and inject the scripts right after it
        int i = 0;
        // Once injected, scanning is skipped and the pass-through loop below starts at index 0.
        if (! resState.injected()) {
            for (; i < cs.length(); ++i) {
                char c = cs.charAt(i);
                Found result;
                try {
                    // A failure inside check leaves result null, and null is not Found.none, so
                    // the scripts are injected at this character.
                    result = check(c);
                } catch (Exception e) {
                    BpmBase.instance.exception(e, "{}", i);
                    result = null;
                }

                // The buffer is flushed whenever a put fills it, so it should have room here; if
                // it did not, the put below would throw BufferOverflowException.
                if (cb.remaining() == 0) {
                    BpmBase.instance.error("should not happen. {} {}", i, cb.remaining());
                }
                
                // The character is buffered before acting on the match, so the '>' that closes the
                // tag is written ahead of the scripts.
                cb.put(c);

                // Only Found.none is told apart from the rest; which tag matched does not change
                // what is injected.
                if (result != Found.none) {
                    // Flushes the text up to and including the '>' so the scripts land directly
                    // after the tag.
                    if (! write(sw)) {
                        return false;
                    }
                    final int len;
                    String fmlog;
                    // The chosen expression becomes the page's log function through the %s in
                    // jsCommon: a console.log bound to console when bind exists, or an empty
                    // function that silences every 'fm:' message.
                    if (resState.showFmlog()) {
                        fmlog = "( ( Function.prototype && Function.prototype.bind ) ? Function.prototype.bind.call(console.log, console) : console.log )";
                    } else {
                        fmlog = "function() {}";
                    }
                    // The total length is summed first so sb2 can be allocated with exactly the
                    // capacity the puts below fill; a put not counted here would overflow the
                    // buffer.
                    int tmplen = 0;
                    final String js;
                    if (resState.insertTrInfoElem()) {
                        // %d needs an integral trId, and String.format throws for another type.
                        // The request URI is escaped because it lands in a double-quoted
                        // attribute; the timestamp is the server clock in milliseconds, which the
                        // auto-report script compares with the browser clock.
                        js = String.format(jsTrInfo, resState.trId(), System.currentTimeMillis(), escapeHtmlAttr(resState.reqUri()));
                        tmplen += js.length();
                    } else {
                        js = "";
                    }
                    // jsCommon holds one format specifier and no other '%' character, so a literal
                    // '%' added to that script would have to be written as %% for this call to
                    // succeed.
                    final String jsc = String.format(jsCommon, fmlog);
                    tmplen += jsc.length();
                    if (resState.autoReportHtml()) {
                        tmplen += jsPageAutoReport.length();
                    }
                    if (resState.autoReportAjax()) {
                        tmplen += jsHookAjax.length();
                    }
                    len = tmplen;

                    CharBuffer sb2 = CharBuffer.allocate(len);

                    // Order matters: the TrInfo element must precede the auto-report script that
                    // looks it up by id, and jsCommon must define window._zapmfm before the
                    // auto-report and ajax scripts, which return silently without it.
                    if (resState.insertTrInfoElem()) {
                        sb2.put(js);
                    }
                    sb2.put(jsc);
                    if (resState.autoReportHtml()) {
                        sb2.put(jsPageAutoReport, 0, jsPageAutoReport.length());
                    }
                    if (resState.autoReportAjax()) {
                        sb2.put(jsHookAjax, 0, jsHookAjax.length());
                    }
                    // flip sets the limit to the characters written and the position to zero, so
                    // the Outputter reads exactly the script text.
                    sb2.flip();
                    if (! sw.output(sb2)) {
                        return false;
                    }
                    // Marking the shared state makes later process calls for this response skip
                    // scanning.
                    resState.setInjected();
                    // The matched '>' is already buffered and flushed, so i steps past it before
                    // the pass-through loop resumes.
                    ++i;
                    break;
                }

                // A full buffer is flushed at once, which keeps room for the put at the top of the
                // next iteration.
                if (cb.remaining() == 0) {
                    if (! write(sw)) {
                        return false;
                    }
                }
            }
        }

        // pass the remaining characters through unchanged
        for (; i < cs.length(); ++i) {
            char c = cs.charAt(i);
            // Same buffering as above without matching; the buffer size bounds how many characters
            // reach sw per output call.
            cb.put(c);

            if (cb.remaining() == 0) {
                if (! write(sw)) {
                    return false;
                }
            }
        }

        // Flushes the partial tail so nothing from cs waits for the next call; the buffer is empty
        // whenever process returns true.
        if (cb.position() > 0) {
            if(! write(sw)) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Makes a value safe inside a quoted HTML attribute. Example: a"b<c becomes a&quot;b&lt;c. A
     * null value becomes the text "null".
     */
    private static String escapeHtmlAttr(Object value) {
        final String s = String.valueOf(value);
        // Sized with 16 spare characters for entity expansion; the builder grows if more are
        // needed.
        final StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int k = 0; k < s.length(); ++k) {
            char ch = s.charAt(k);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Hands the buffered characters to sw and clears the buffer afterwards even when output
     * returns false or throws, so no character is sent twice and the next put starts at position
     * zero. The Outputter must take what it needs during the call, since the same buffer is
     * reused.
     */
    boolean write(Outputter sw) throws IOException {
        try {
            cb.flip();
            return sw.output(cb);
        } finally {
            cb.clear();
        }
    }
    
    /**
     * Staging buffer shared by process and write; it holds at most 4096 characters between
     * flushes.
     */
    private final CharBuffer cb = CharBuffer.allocate(4096);
    
    /**
     * Names the tag whose closing '>' check just saw.
     */
    private enum Found {
        none,

        headEnd,
        titleEnd,
        baseEnd,
        linkEnd,
        styleEnd,
        metaEnd
    }

    /**
     * Receives each flushed chunk; returning false makes process stop and return false.
     */
    interface Outputter {
        public boolean output(CharBuffer cb) throws IOException;
    }
    
    /**
     * Match counters for tag names: 0 up to the name length minus one counts characters matched so
     * far, -1 means the whole name was just seen, and -2 means whitespace followed and the matcher
     * waits for '>'. While one is negative, check advances no counter declared after it.
     */
    private int miHead = 0;
    private int miTitle = 0;
    private int miBase = 0;
    private int miLink = 0;
    private int miStyle = 0;
    private int miMeta = 0;
    /**
     * Attribute counters used only inside a meta tag, with the same encoding except that -2 means
     * the attribute name was followed by '=' or whitespace.
     */
    private int miMetaCharset = 0;
    private int miMetaHttpEquiv = 0;
    private int miMetaName = 0;

    private static final String head = "<head";
    private static final String title = "<title";
    private static final String base = "<base";
    private static final String link = "<link";
    private static final String style = "<style";
    private static final String meta = "<meta";
    private static final String metaCharset = "charset";
    private static final String metaHttpEquiv = "http-equiv";
    private static final String metaName = "name";
    private static final String jsCommonObject = "_zapmfm";
    private static final String jsAjaxHookObject = "_zapmfmajax";
    /**
     * 300000 ms; the auto-report script skips a page whose server timestamp is at least this old
     * by the browser clock, treating it as served from cache.
     */
    private static final long pageAutoReportTimeLimit = 5 * 60 * 1000L; // 5 minutes

    /**
     * The element id and data attribute names are what jsPageAutoReport reads back with
     * getElementById and getAttribute, so both sides must change together.
     */
    private static final String jsTrInfo =
        "<script id=\"idZeniusAPMTrInfo\" data-zapmTrId=\"%d\" data-zapmTrTimestamp=\"%d\" data-zapmFMReportUrl=\"%s\" >;</script>";
    /**
     * Defines window._zapmfm with the log function, the original XMLHttpRequest open and
     * onreadystatechange setter, and sendReport, returning early if already set up or if those
     * originals are missing. sendReport calls the saved originals rather than the prototype, so
     * the report request is not tracked once jsHookAjax replaces them; it sends method
     * ZAPMFMREPORT with trId, ld and fr in the query and trId in a header.
     */
    private static final String jsCommon =
        "<script>"
        + "(function() {\n"
        + "if( window._zapmfm ) {\n"
        + "    window._zapmfm.log('fm: common: already setup.');\n"
        + "    return;\n"
        + "}\n"
        + "var log = %s;\n"
        + "if( ! XMLHttpRequest || ! XMLHttpRequest.prototype || ! Object.getOwnPropertyDescriptor ) {\n"
        + "    log('fm: common: cannot setup. incompatible XMLHttpRequest 1');\n"
        + "    return;\n"
        + "}\n"
        + "var xhrProto = XMLHttpRequest.prototype;\n"
        + "var orgOpen = xhrProto.open;\n"
        + "var orgDescORSC = Object.getOwnPropertyDescriptor(xhrProto, 'onreadystatechange');\n"
        + "if( ! orgOpen || ! orgDescORSC || ! orgDescORSC.set ) {\n"
        + "    log('fm: common: cannot setup. incompatible XMLHttpRequest 2');\n"
        + "    log( orgOpen );\n"
        + "    log( orgDescORSC );\n"
        + "    log( orgDescORSC ? orgDescORSC.set : '<null parent>' )\n"
        + "    return;\n"
        + "}\n"
        + "var c = { log: log, xhrProto: xhrProto, orgOpen: orgOpen, orgDescORSC: orgDescORSC };\n"
        + "var onFMReportComplete = function() {\n"
        + "    if( this.readyState != 4 ) {\n"
        + "        return;\n"
        + "    }\n"
        + "    if( this.status < 200 || this.status > 299 ) {\n"
        + "        log('fm: report: not OK ' + this._sentTrId + ' ' + this.status);\n"
        + "    } else {\n"
        + "        log('fm: report: OK '+ this._sentTrId);\n"
        + "    }\n"
        + "};\n"
        + "c.sendReport = function(url, trId, ld, fr) {\n"
        + "    var xhr = new XMLHttpRequest();\n"
        + "    xhr._sentTrId = trId;\n"
        + "    orgDescORSC.set.call(xhr, onFMReportComplete);\n"
        + "    orgOpen.call(xhr, 'ZAPMFMREPORT', url + '?trId=' + trId + '&ld='+ ld +'&fr=' + fr, true);\n"
        + "    xhr.setRequestHeader('Zenius-APM-FMReport', trId );\n"
        + "    xhr.send();\n"
        + "    log('fm: report: sent ' + trId);\n"
        + "};\n"
        + "window._zapmfm = c;\n"
        + "log('fm: common: done setup.');\n"
        + "})();"
        +"</script>";
    /**
     * Runs once per page: reads trId, timestamp and report URL from the TrInfo element, then polls
     * every 1000 ms until performance.timing.loadEventEnd is set and reports ld = responseEnd -
     * navigationStart and fr = loadEventEnd - responseEnd. Example: navigationStart 1000,
     * responseEnd 1400 and loadEventEnd 2100 give ld 400 and fr 700. The first poll that sees
     * loadEventEnd clears the interval.
     */
    private static final String jsPageAutoReport =
        "<script>"
        + "(function() {\n"
        + "var c = window._zapmfm;\n"
        + "if( ! c ) {\n"
        + "    return;\n"
        + "}\n"
        + "var log = c.log;\n"
        + "if( c.pageAutoReportTrId ) {\n"
        + "    log('fm: autoreport: already reported. ' + c.pageAutoReportTrId );\n"
        + "    return;\n"
        + "}\n"
        + "if( ! performance || ! performance.timing ) {\n"
        + "    log('fm: autoreport: no performance.timing. skipped.');\n"
        + "    return;\n"
        + "}\n"
        + "c.pt = performance.timing\n"
        + "var scrt = document.getElementById('idZeniusAPMTrInfo');\n"
        + "if( ! scrt || ! scrt.getAttribute ) {\n"
        + "    log('fm: autoreport: something wrong1.');\n"
        + "    log( scrt );\n"
        + "    log( scrt ? scrt.getAttribute : '<null parent>' );\n"
        + "    return;\n"
        + "}\n"
        + "var trId = scrt.getAttribute('data-zapmTrId');\n"
        + "var ts = scrt.getAttribute('data-zapmTrTimestamp');\n"
        + "var reportUrl = scrt.getAttribute('data-zapmFMReportUrl');\n"
        + "if( ! trId || ! ts || ! reportUrl ) {\n"
        + "    log('fm: autoreport: something wrong2.');\n"
        + "    log( trId );\n"
        + "    log( ts );\n"
        + "    log( reportUrl );\n"
        + "    return;\n"
        + "}\n"
        + "if( (new Date()).getTime() - ts >= " + pageAutoReportTimeLimit + " ) {\n"
        + "    log('fm: autoreport: skipped. running cached?');\n"
        + "    return;\n"
        + "}\n"
        + "c.pageAutoReportTrId = trId;\n"
        + "var intervalCheckLoadComplete = null;\n"
        + "var checkLoadComplete = function() {\n"
        + "    if( ! c.pt.loadEventEnd ) {\n"
        + "        return;\n"
        + "    }\n"
        + "    if( intervalCheckLoadComplete != null ) {\n"
        + "        clearInterval(intervalCheckLoadComplete);\n"
        + "        intervalCheckLoadComplete = null;\n"
        + "    }\n"
        + "    var loadTime = c.pt.responseEnd - c.pt.navigationStart;\n"
        + "    var frontEndTime = c.pt.loadEventEnd - c.pt.responseEnd;\n"
        + "    c.sendReport(reportUrl, trId, loadTime, frontEndTime);\n"
        + "};\n"
        + "intervalCheckLoadComplete = setInterval(checkLoadComplete, 1000);\n"
        + "log('fm: autoreport: done setup for this page. ' + trId + '. is top: ' + ( window === window.top ) );\n"
        + "})();"
        + "</script>\n";
    /**
     * Replaces XMLHttpRequest.prototype.open and the onreadystatechange setter. Each request gets
     * a record with a running ajaxId and start time; open marks it for tracking unless jQuery is
     * present and async is passed as false. The setter stores the page's handler and installs
     * hookedORSC, which at readyState 4 reads trId and report URL from response headers, runs the
     * page's handler, and reports receive time minus start and the handler's run time. Responses
     * without the trId header are not reported.
     */
    private static final String jsHookAjax =
        "<script>"
        + "(function() {\n"
        + "var c = window._zapmfm;\n"
        + "if( ! c ) {\n"
        + "    return;\n"
        + "}\n"
        + "var log = c.log;\n"
        + "if( c.ajaxHooked ) {\n"
        + "    log('fm: ajaxhook: already done 1.');\n"
        + "    return;\n"
        + "}\n"
        + "c.ajaxHooked = true;\n"
        + "var xhrProto = c.xhrProto;\n"
        + "if( xhrProto._record ) {\n"
        + "    log('fm: ajaxhook: already done 2.');\n"
        + "    return;\n"
        + "}\n"
        + "var orgOpen = c.orgOpen;\n"
        + "var orgDescORSC = c.orgDescORSC;\n"
        + "c.ajaxId = 0;\n"
        + "try {\n"
        + "    xhrProto._record = function() {\n"
        + "        var record = this._zapmfmajax;\n"
        + "        if( ! record ) {\n"
        + "            ++c.ajaxId;\n"
        + "            record = { ajaxId: c.ajaxId, start: Date.now() };\n"
        + "            this._zapmfmajax = record;\n"
        + "        }\n"
        + "\t\t  return record;\n"
        + "    };\n"
        + "    xhrProto.open = function(){\n"
        + "        var record = this._record()\n"
        + "        if( ! window.jQuery || arguments.length < 3 || arguments[2] ) {\n"
        + "            record.needTrack = true;\n"
        + "            orgOpen.apply(this, arguments);\n"
        + "            log(\"fm: ajax: opened \" + record.ajaxId + ' ' + arguments[1] );\n"
        + "        } else {\n"
        + "            log('fm: ajax: sync request skipped. ' + record.ajaxId);\n"
        + "            orgOpen.apply(this, arguments);\n"
        + "        }\n"
        + "    };\n"
        + "    log('fm: ajaxhook: hooked ajax open.')\n"
        + "    var hookedORSC = function() {\n"
        + "        var record = this._record();\n"
        + "        var orsc = record.orsc;\n"
        + "        if( ! record.needTrack || this.readyState != 4 ) {\n"
        + "            if( orsc ) { orsc.call(this); }\n"
        + "            return;\n"
        + "        }\n"
        + "        var dummy = this.responseText;\n"
        + "        record.received = Date.now();\n"
        + "        record.trId = this.getResponseHeader('Zenius-APM-TrId');\n"
        + "        record.reportUrl = this.getResponseHeader('Zenius-APM-FMReportUrl');\n"
        + "        if( ! record.trId ) {\n"
        + "            log('fm: ajax: in ORSC. no trId. skip ' + record.ajaxId );\n"
        + "            if( orsc ) { orsc.call(this); }\n"
        + "            return;\n"
        + "        }\n"
        + "        log('fm: ajax: in ORSC. received result ' + record.ajaxId + '=' + record.trId + ', ' + record.reportUrl + ', ' + (record.received - record.start) + 'ms');\n"
        + "        if( orsc ) {\n"
        + "            orsc.call(this);\n"
        + "            record.executed = Date.now();\n"
        + "            log('fm: ajax: in ORSC. finished callback ' + record.trId + ', ' + (record.executed - record.received) + ' ms' );\n"
        + "        } else {\n"
        + "            record.executed = record.received;\n"
        + "        }\n"
        + "        c.sendReport(record.reportUrl, record.trId, record.received - record.start, record.executed - record.received);\n"
        + "    };\n"
        + "    var descORSC = { configurable: orgDescORSC.configurable, enumerable: orgDescORSC.enumerable, get: orgDescORSC.get };\n"
        + "    descORSC.set = function(newValue) {\n"
        + "        var record = this._record();\n"
        + "        record.orsc = newValue;\n"
        + "        orgDescORSC.set.call(this, hookedORSC);\n"
        + "    };\n"
        + "    Object.defineProperty( xhrProto, 'onreadystatechange', descORSC );\n"
        + "    log('fm: ajaxhook: hooked ajax onreadystatechange.');\n"
        + "    log('fm: ajaxhook: hooking ajax complete.');\n"
        + "} catch(err) {\n"
        + "    log('fm: ajaxhook: unexpected error.');\n"
        + "    log(err);\n"
        + "}\n"
        + "})();"
        + "</script>";

    /**
     * Feeds one character to the tag matchers and returns whose '>' it closed, or none. Example:
     * for <head lang=en>, the d brings miHead to 5 and sets -1, the space sets -2, and the final
     * '>' returns headEnd. For <header>, the e after <head is neither '>' nor whitespace, so
     * miHead falls back to 0 and nothing matches.
     */
    private Found check(char c) {
        final boolean whs = Character.isWhitespace(c);
        
        // A negative head counter takes this character alone and returns, so no other matcher
        // advances inside a head tag; each block below works the same way.
        if (miHead < 0) {
            if (miHead == -2) {
                if (c == '>') {
                    return Found.headEnd;
                }
            } else {
                // State -1: the name just ended, so '>' closes a bare tag, whitespace starts
                // attributes, and any other character means a longer name and a reset.
                if (c == '>') {
                    return Found.headEnd;
                } else if (whs) {
                    miHead = -2;
                } else {
                    miHead = 0;
                }
            }
            return Found.none;
        }

        if (miTitle < 0) {
            if (miTitle == -2) {
                if (c == '>') {
                    return Found.titleEnd;
                }
            } else {
                if (c == '>') {
                    return Found.titleEnd;
                } else if (whs) {
                    miTitle = -2;
                } else {
                    miTitle = 0;
                }
            }
            return Found.none;
        }

        if (miBase < 0) {
            if (miBase == -2) {
                if (c == '>') {
                    return Found.baseEnd;
                }
            } else {
                if (c == '>') {
                    return Found.baseEnd;
                } else if (whs) {
                    miBase = -2;
                } else {
                    miBase = 0;
                }
            }
            return Found.none;
        }

        if (miLink < 0) {
            if (miLink == -2) {
                if (c == '>') {
                    return Found.linkEnd;
                }
            } else {
                if (c == '>') {
                    return Found.linkEnd;
                } else if (whs) {
                    miLink = -2;
                } else {
                    miLink = 0;
                }
            }
            return Found.none;
        }

        if (miStyle < 0) {
            if (miStyle == -2) {
                if (c == '>') {
                    return Found.styleEnd;
                }
            } else {
                if (c == '>') {
                    return Found.styleEnd;
                } else if (whs) {
                    miStyle = -2;
                } else {
                    miStyle = 0;
                }
            }
            return Found.none;
        }

        // A meta tag counts only if it carries a charset, http-equiv or name attribute; otherwise
        // the matcher resets and scanning continues.
        if (miMeta < 0) {
            if (miMeta == -2) {
                if (c == '>') {
                    // At least one attribute name reached -2 by being followed by '=' or
                    // whitespace. Example: <meta charset=utf-8> returns metaEnd, while <meta
                    // property=x> resets miMeta to 0 and returns none.
                    if (miMetaCharset == -2 || miMetaHttpEquiv == -2 || miMetaName == -2) {
                        return Found.metaEnd;
                    }
                    miMeta = 0;
                    return Found.none;
                }
                // The character right after a full attribute name decides it: '=' or whitespace
                // confirms it as -2, anything else resets it, and either way the character skips
                // the later attribute matchers.
                if (miMetaCharset == -1) {
                    if (c == '=' || whs) {
                        miMetaCharset = -2;
                        return Found.none;
                    }
                    miMetaCharset = 0;
                    return Found.none;
                }
                // Counters of 0 or more advance on a match in either case; -2 is left alone so a
                // confirmed attribute stays confirmed until the tag ends.
                if (miMetaCharset >= 0) {
                    if (c == caCharset[miMetaCharset] || c == caCHARSET[miMetaCharset]) {
                        ++miMetaCharset;
                        if (miMetaCharset == lCharset) {
                            miMetaCharset = -1;
                            return Found.none;
                        }
                    } else {
                        miMetaCharset = 0;
                    }
                }
                if (miMetaHttpEquiv == -1) {
                    if (c == '=' || whs) {
                        miMetaHttpEquiv = -2;
                        return Found.none;
                    }
                    miMetaHttpEquiv = 0;
                    return Found.none;
                }
                if (miMetaHttpEquiv >= 0) {
                    if (c == caHttpEquiv[miMetaHttpEquiv] || c == caHTTPEQUIV[miMetaHttpEquiv]) {
                        ++miMetaHttpEquiv;
                        if (miMetaHttpEquiv == lHttpEquiv) {
                            miMetaHttpEquiv = -1;
                            return Found.none;
                        }
                    } else {
                        miMetaHttpEquiv = 0;
                    }
                }
                if (miMetaName == -1) {
                    if (c == '=' || whs) {
                        miMetaName = -2;
                        return Found.none;
                    }
                    miMetaName = 0;
                    return Found.none;
                }
                if (miMetaName >= 0) {
                    if (c == caName[miMetaName] || c == caNAME[miMetaName]) {
                        ++miMetaName;
                        if (miMetaName == lName) {
                            miMetaName = -1;
                            return Found.none;
                        }
                    } else {
                        miMetaName = 0;
                    }
                }
            } else {
                if (c == '>') {
                    // reset status
                    miMeta = 0;
                } else if (whs) {
                    // Whitespace after <meta opens the attribute section, so the attribute
                    // counters start fresh for this tag.
                    miMeta = -2;
                    
                    miMetaCharset = 0;
                    miMetaHttpEquiv = 0;
                    miMetaName = 0;
                } else {
                    miMeta = 0;
                }
            }
            return Found.none;
        }

        // Non-negative counters each try the same character; a mismatch resets to 0 without
        // comparing the character again, and a completed name returns at once, leaving the later
        // matchers unchanged for this character.
        if (c == caHead[miHead] || c == caHEAD[miHead]) {
            ++miHead;
            if (miHead == lHead) {
                miHead = -1;
                return Found.none;
            }
        } else {
            miHead = 0; // do not break
        }

        if (c == caTitle[miTitle] || c == caTITLE[miTitle]) {
            ++miTitle;
            if (miTitle == lTitle) {
                miTitle = -1;
                return Found.none;
            }
        } else {
            miTitle = 0; // do not break
        }

        if (c == caBase[miBase] || c == caBASE[miBase]) {
            ++miBase;
            if (miBase == lBase) {
                miBase = -1;
                return Found.none;
            }
        } else {
            miBase = 0; // do not break
        }

        if (c == caLink[miLink] || c == caLINK[miLink]) {
            ++miLink;
            if (miLink == lLink) {
                miLink = -1;
                return Found.none;
            }
        } else {
            miLink = 0; // do not break
        }

        if (c == caStyle[miStyle] || c == caSTYLE[miStyle]) {
            ++miStyle;
            if (miStyle == lStyle) {
                miStyle = -1;
                return Found.none;
            }
        } else {
            miStyle = 0; // do not break
        }

        if (c == caMeta[miMeta] || c == caMETA[miMeta]) {
            ++miMeta;
            if (miMeta == lMeta) {
                miMeta = -1;
                return Found.none;
            }
        } else {
            miMeta = 0; // do not break
        }

        return Found.none;
    }
    
    /**
     * Lower and upper case copies are compared per position, so mixed case such as <HeAd also
     * matches. Counters index these arrays and stay below the length, because reaching it sets -1.
     */
    private static final char[] caHead = head.toCharArray();
    private static final char[] caHEAD = head.toUpperCase().toCharArray();
    private static final int lHead = caHead.length;
    
    private static final char[] caTitle = title.toCharArray();
    private static final char[] caTITLE = title.toUpperCase().toCharArray();
    private static final int lTitle = caTitle.length;
    
    private static final char[] caBase = base.toCharArray();
    private static final char[] caBASE = base.toUpperCase().toCharArray();
    private static final int lBase = caBase.length;
    
    private static final char[] caLink = link.toCharArray();
    private static final char[] caLINK = link.toUpperCase().toCharArray();
    private static final int lLink = caLink.length;
    
    private static final char[] caStyle = style.toCharArray();
    private static final char[] caSTYLE = style.toUpperCase().toCharArray();
    private static final int lStyle = caStyle.length;
    
    private static final char[] caMeta = meta.toCharArray();
    private static final char[] caMETA = meta.toUpperCase().toCharArray();
    private static final int lMeta = caMeta.length;
    
    /**
     * Attribute names use the same two-case comparison; lCharset is 7, lHttpEquiv 10 and lName 4.
     */
    private static final char[] caCharset = metaCharset.toCharArray();
    private static final char[] caCHARSET = metaCharset.toUpperCase().toCharArray();
    private static final int lCharset = caCharset.length;
    
    private static final char[] caHttpEquiv = metaHttpEquiv.toCharArray();
    private static final char[] caHTTPEQUIV = metaHttpEquiv.toUpperCase().toCharArray();
    private static final int lHttpEquiv = caHttpEquiv.length;
    
    private static final char[] caName = metaName.toCharArray();
    private static final char[] caNAME = metaName.toUpperCase().toCharArray();
    private static final int lName = caName.length;
}
