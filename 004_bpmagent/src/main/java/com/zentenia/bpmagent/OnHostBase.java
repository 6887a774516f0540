/*
 * Declares an abstract adapter whose methods read and change request, response and session objects
 * passed in as plain Object, so a subclass does the casting and callers need no compile-time link
 * to those types. Fixed string constants sit alongside them: header names, HTML attribute names, a
 * request method name, report parameter names and a cookie name. There are also a mutable status
 * code field and two nested types. startE2E takes a long id, request, response and six flags, and
 * returns the ResponseStateCommon interface declared alongside.
 */
package com.zentenia.bpmagent;

import java.util.Map;

public abstract class OnHostBase {
    public abstract String getServletContextName(Object servletContext);
    public abstract String getMethod(Object request);
    public abstract String getHeader(Object request, String name);
    public abstract String getResHeader(Object response, String name);
    public abstract HttpRequestInfo getRequestURI(Object request);
    public abstract String getRemoteAddr(Object request);
    public abstract String getUserId(Object request);
    public abstract void setUserId(Object request, String userId);
    public abstract Map<String, String[]> processE2EResult(Object request, Object supportService);
    public abstract ResponseStateCommon startE2E(long trId,
                                                           Object req,
                                                           Object res,
                                                           boolean showFmLog,
                                                           boolean showTimeGap,
                                                           boolean injectTrIdToHtml,
                                                           boolean reportE2EFromElement,
                                                           boolean reportE2EHtmlFlag);
    public abstract boolean respondToE2EReport(Object request, long s_id);
    public abstract String[] getParameters(Object request, String key);
    public abstract String getSessionId(Object session);
    public abstract Object getSessionAttribute(Object session, String key);
    /**
     * This overloads the two-argument form. Java picks by argument count, so a two-argument call
     * returns Object and a three-argument call with a String default returns String.
     */
    public abstract String getSessionAttribute(Object session, String userIdKey, String defaultValue);
    public abstract void setSessionAttribute(Object session, String key, Object attr);
    public abstract void setSessionTimeOut(Object session, int newTimeOut);
    public abstract int getSessionTimeOut(Object session);
    public abstract void invalidateSession(Object session);
    public abstract boolean sendResponse(Object response, String contents);
    public abstract boolean redirectResponse(Object response, String location);
    public abstract int getHttpStatus(Object response);
    public abstract String getContentType(Object response);
    public static final String idTrInfo = "idZeniusAPMTrInfo";
    public static final String attrTrId = "data-zapmTrId";
    public static final String attrTrTimestamp = "data-zapmTrTimestamp";
    public static final String attrFMReportUrl = "data-zapmFMReportUrl";
    public static final String methodFrReport = "ZAPMFMREPORT";
    public static final String fmHeaderFMReport = "Zenius-APM-FMReport";
    public static final String fmHeaderTrId = "Zenius-APM-TrId";
    public static final String fmHeaderFMReportUrl = "Zenius-APM-FMReportUrl";
    public static final String fmReportParamTrId = "trId";
    public static final String fmReportParamLoadTime = "ld";
    public static final String fmReportParamFrontendTime = "fr";
    public static final String cookieUserId = "fec3fe3b-123e-4583-b047-6bfe3210ee28";
    /**
     * Neither final nor initialized here, so it reads 0 until some code assigns it.
     */
    public static int SC_NOT_FOUND;
    /**
     * Has no members and, being final, cannot be subclassed, so a value can be recognised by an
     * instanceof EndServletMarker test alone.
     */
    public static final class EndServletMarker {}

    /**
     * An inner class rather than a static one, so creating it needs an enclosing OnHostBase
     * instance, written outer.new HttpRequestInfo(). getRequestURI returns this type.
     */
    public class HttpRequestInfo {
        public String uri;
        public String query;
    }
}
