/*
 * Tracks one request's response through nested servlet dispatches and wraps the response so its
 * body can be buffered, decoded and passed to E2EInjector for modification before it reaches the
 * container. Each dispatch pushes an Entry linked to the previous one, and exit or exitService
 * pops it. Each entry outside an include gets an HRW wrapper, which hands out a buffering stream
 * or writer. That outputter collects output until it reaches about the container's buffer size and
 * then runs a processing pass. On the first pass the content length and content type decide
 * whether injection continues. A shared done flag, once set by errors, sendError, sendRedirect,
 * close or non-HTML content, makes every path write straight through to the underlying response.
 */
package com.zentenia.bpm.onhost;

import com.zentenia.bpmagent.BpmBase;
import com.zentenia.bpmagent.ResponseStateCommon;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class ResponseState2 implements ResponseStateCommon {

	/**
	 * Records the original request URI once; the root Entry is a servlet entry, not inside an
	 * include, with no previous entry, so doExit refuses to pop it.
	 */
	public ResponseState2(long trId, HttpServletRequest hreq,
			HttpServletResponse hres, boolean showFmlog,
			boolean insertTrInfoHeader,
			boolean insertTrInfoElem,
			boolean autoReportHtml, boolean autoReportAjax) {
		this.trId = trId;
		this.orgReqUri = hreq.getRequestURI();
		this.showFmlog = showFmlog;
		this.insertTrInfoHeader = insertTrInfoHeader;
		this.insertTrInfoElem = insertTrInfoElem;
		this.autoReportHtml = autoReportHtml;
		this.autoReportAjax = autoReportAjax;
		this.currentEntry = new Entry(Method.servlet, hreq, hres, false, null);
	}

	@Override
	public boolean showFmlog() {
		return showFmlog;
	}

	public boolean insertTrInfoHeader() {
		return insertTrInfoHeader;
	}

	@Override
	public boolean insertTrInfoElem() {
		return insertTrInfoElem;
	}

	@Override
	public boolean autoReportHtml() {
		return autoReportHtml;
	}

	@Override
	public boolean autoReportAjax() {
		return autoReportAjax;
	}

	@Override
	public long trId() {
		return trId;
	}

	@Override
	public String reqUri() {
		return orgReqUri;
	}

	@Override
	public void setInjected() {
		injected = true;
	}

	@Override
	public boolean injected() {
		return injected;
	}

	@Override
	public ResponseState2 enterInclude(Object req, Object res) {
		return enter(Method.include, req, res);
	}

	@Override
	public ResponseState2 enterForward(Object req, Object res) {
		return enter(Method.forward, req, res);
	}

	@Override
	public ResponseState2 enterService(Object req, Object res) {
			// A service call made while a service entry is already current pushes nothing and
			// returns null.
			if (currentEntry != null &&
					currentEntry.method == Method.service) return null;
			return enter(Method.service, req, res);
	}

	public void exit(Throwable t) {
		doExit(t);
	}

	public void exitService(Throwable t) throws IOException  {
		// Writes out whatever the outputter still holds below the processing threshold before the
		// entry is popped, so that data reaches the underlying response.
		if (currentEntry.outputter != null) {
			currentEntry.outputter.writeBuffer();
		}
		doExit(t);
	}

	public Object getResWrapper() {
		// Null while inside an include, since include entries get no wrapper.
		return currentEntry.wrappedRes;
	}

	private final long trId;
	private final String orgReqUri;
	private boolean injected = false;
	private final boolean showFmlog;
	private final boolean insertTrInfoHeader;
	private final boolean insertTrInfoElem;
	private final boolean autoReportHtml;
	private final boolean autoReportAjax;
	/**
	 * True while the current entry lies inside an include; header calls are then passed on but not
	 * recorded as content length.
	 */
	private boolean noHeaderAllowed() {
		return currentEntry.inInclude;
	}

	private Entry currentEntry;

	/**
	 * One-way flag: only setDone writes it and nothing sets it back to false, so once set every
	 * outputter passes data through unchanged for the rest of the request.
	 */
	private boolean done = false;
	private boolean noInject() { return done; }
	private void setDone() { done = true; }

	private enum Method { servlet, include, forward, service };

	/**
	 * One frame of the dispatch stack, chained through prev back to the root servlet entry.
	 */
	private class Entry {
		Entry(Method method, HttpServletRequest req, HttpServletResponse res,
				boolean inInclude, Entry prev) {
			this.method = method;
			String uri = req.getRequestURI();
			reqUri = uri == null ? "<null>" : uri;
			orgRes = res;
			this.inInclude = inInclude;
			if (inInclude) {
				wrappedRes = null;
			} else {
				wrappedRes = new HRW(res, this);
			}
			this.prev = prev;
		}

		HttpServletResponse getRes() {
			if (wrappedRes != null) return wrappedRes;
			return orgRes;
		}

		final Method method;
		final String reqUri;
		final HttpServletResponse orgRes;
		final HRW wrappedRes;
		final boolean inInclude;
		final Entry prev;
		/**
		 * Created lazily by HRW.getOutputStream or getWriter; an entry holds at most one kind, and
		 * HRW.reset and setResponse drop it.
		 */
		Outputter outputter = null;
	}

	private ResponseState2 enter(Method method, Object req, Object res) {
		Entry prev = currentEntry;

		// A non-HTTP request or response is logged, stops injection and returns null without
		// pushing an entry.
		if ((req instanceof HttpServletRequest) == false) {
			BpmBase.instance.error("req: {}. {}",
					new Object[]{req == null ? "<null>" : req.getClass().toString(), trId});
			setDone();
			return null;
		}
		if ((res instanceof HttpServletResponse) == false) {
			BpmBase.instance.error("res: {}. {}",
					new Object[]{res == null ? "<null>" : res.getClass().toString(), trId});
			setDone();
			return null;
		}
		HttpServletRequest hreq = (HttpServletRequest)req;
		HttpServletResponse hres = (HttpServletResponse)res;

		// A forward starts a fresh non-include context; otherwise include status is inherited from
		// the previous entry or set by an include. Example: servlet, include, service gives a
		// service entry inside an include, while servlet, include, forward gives one outside.
		boolean inInclude;
		if (method == Method.forward) {
			inInclude = false;
		} else {
			if (prev.inInclude) {
				inInclude = true;
			} else {
				if (method == Method.include) inInclude = true;
				else inInclude = false;
			}
		}

		currentEntry = new Entry(method, hreq, hres, inInclude, prev);
		return this;
	}

	private void doExit(Throwable t) {
		Entry c = currentEntry;
		// The root entry has no prev; popping it would leave currentEntry null, so it is kept and
		// injection stops.
		if (c.prev == null) {
			BpmBase.instance.error("should not happen. {} {}",
					new Object[]{this.trId, currentEntry.method});
			setDone();
			return;
		}

		currentEntry = c.prev;

		// NullPointerException or Error, directly or as the cause, is logged with its stack trace;
		// any other exception only at debug level.
		if (t != null) {
			Throwable tt = t.getCause();
			if (t instanceof NullPointerException ||
					t instanceof Error ||
					tt instanceof NullPointerException ||
					tt instanceof Error) {
				BpmBase.instance.exception(t,
						"exit by exception {} {}->{}", new Object[]{trId, c.method, currentEntry.method});
			} else {
				BpmBase.instance.debug("exit by exception {} {} {} {}->{}", new Object[]{trId, t.getClass(),
						t.getMessage(), c.method, currentEntry.method});
			}
		}
	}

	/**
	 * Forwards each call to the current underlying response, records a content length from header
	 * calls made outside includes, and owns the flag that triggers the once-only first processing
	 * pass.
	 */
	private class HRW extends HttpServletResponseWrapper {
		HRW(HttpServletResponse orgRes, Entry entry) {
			super(orgRes);
			this.entry = entry;
			this.orgRes = orgRes;
		}

		@Override
		public void reset() {
			orgRes.reset();
			// Content length is not tracked inside an include.
			if (!noHeaderAllowed()) contentLength = 0;
			entry.outputter = null;
			firstProcessing = true;
		}

		@Override
		public void resetBuffer() {
			orgRes.resetBuffer();
			// Discards bytes or chars the outputter is still holding, matching the cleared
			// container buffer.
			if (entry.outputter != null) entry.outputter.resetBuffer();
			firstProcessing = true;
		}

		@Override
		public void setBufferSize(int size) { orgRes.setBufferSize(size); }

		@Override
		public void setContentLength(int len) {
			orgRes.setContentLength(len);
			if (noInject() || noHeaderAllowed()) return;
			contentLength = len;
		}

		/** Servlet 3.1 and later; as setContentLength. */
		public void setContentLengthLong(long len) {
			orgRes.setHeader("Content-Length", String.valueOf(len));
			if (noInject() || noHeaderAllowed()) return;
			// Lengths above the int range are clamped; for example 3000000000 becomes 2147483647,
			// which is still positive and so stops injection on the first pass.
			contentLength = len > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) len;
		}

		@Override
		public void setResponse(ServletResponse res) {
			// Output is redirected to the new response, so any outputter tied to the old one is
			// discarded; a non-HTTP response is only logged and the old orgRes stays in use.
			super.setResponse(res);
			if (res instanceof HttpServletResponse) {
				orgRes = (HttpServletResponse)res;
				entry.outputter = null;
				firstProcessing = true;
			} else {
				BpmBase.instance.error(
						"non-HttpServletResponse. {} {}", new Object[]{res, trId});
			}
		}

		@Override
		public void addHeader(String name, String value) {
			orgRes.addHeader(name, value);
			if (noInject() || noHeaderAllowed()) return;
			// Compared case-insensitively; a value that does not parse as an int is recorded as 0,
			// which the first pass treats as no known length.
			if ("content-length".equalsIgnoreCase(name)) {
				contentLength = parseInt(value, 0);
			}
		}

		@Override
		public void addIntHeader(String name, int value) {
			orgRes.addIntHeader(name, value);
			if (noInject() || noHeaderAllowed()) return;
			if ("content-length".equalsIgnoreCase(name)) {
				contentLength = value;
			}
		}

		@Override
		public void sendError(int sc) throws IOException {
			// Stops injection first, so the error body written by the container is not buffered or
			// modified.
			setDone();
			orgRes.sendError(sc);
		}

		@Override
		public void sendError(int sc, String msg) throws IOException {
			setDone();
			orgRes.sendError(sc, msg);
		}

		@Override
		public void sendRedirect(String location) throws IOException {
			setDone();
			orgRes.sendRedirect(location);
		}

		@Override
		public void setHeader(String name, String value) {
			orgRes.setHeader(name, value);
			if (noInject() || noHeaderAllowed()) return;
			if ("content-length".equalsIgnoreCase(name)) {
				contentLength = parseInt(value, 0);
			}
		}

		@Override
		public void setIntHeader(String name, int value) {
			orgRes.setIntHeader(name, value);
			if (noInject() || noHeaderAllowed()) return;
			if ("content-length".equalsIgnoreCase(name)) {
				contentLength = value;
			}
		}

		@Override
		public void flushBuffer() throws IOException {
			// While injecting, flushing goes through the outputter so buffered data is processed
			// before it reaches the container.
			if (!noInject() && (entry.outputter != null)) {
				entry.outputter.flush();
			} else {
				orgRes.flushBuffer();
			}
		}

		@Override
		public ServletOutputStream getOutputStream() throws IOException {
			// Once done, the container's own stream is returned and buffering is bypassed
			// entirely.
			if (noInject()) {
				return orgRes.getOutputStream();
			}

			if (entry.outputter instanceof MyPrintWriter) {
				BpmBase.instance.error("should not happen. " +
						"WAS did not throw exception. {} {}", new Object[]{trId});
				return null;
			}

			// Repeated calls return the same instance, so all writes for this entry share one
			// buffer.
			if (entry.outputter == null) {
				entry.outputter = new MyServletOutputStream(this);
			}
			return (MyServletOutputStream)entry.outputter;
		}

		@Override
		public PrintWriter getWriter() throws IOException {
			if (noInject()) {
				return orgRes.getWriter();
			}

			if (entry.outputter instanceof MyServletOutputStream) {
				BpmBase.instance.error("should not happen. " +
						"WAS did not throw exception. {} {}", new Object[]{trId});
				return null;
			}

			if (entry.outputter == null) {
				entry.outputter = new MyPrintWriter(this);
			}
			return (MyPrintWriter)entry.outputter;
		}

		int getOrgBufferSize() { return orgRes.getBufferSize(); }
		int getContentLength() { return contentLength; }

		IsHtml isHtml() {
			// Uses the content type currently set on the response; null yields notSet, which does
			// not stop injection.
			return _isHtml(getContentType());
		}

		private int contentLength = 0;
		private boolean firstProcessing = true;
		/**
		 * Returns true only once until reset, resetBuffer or setResponse rearms it. It adds the
		 * trace id and original request URI headers when enabled, then stops injection if a
		 * positive content length was set or the content type is known and not HTML. For example,
		 * "text/html; charset=UTF-8" keeps injection on, while "application/json" stops it.
		 */
		boolean firstProcessing() {
			if (!firstProcessing) return false;

			if (insertTrInfoHeader) {
				orgRes.setHeader("Zenius-APM-TrId",
						Long.toString(trId));
				orgRes.setHeader("Zenius-APM-FMReportUrl",
						orgReqUri);
			}

			firstProcessing = false;

			if (getContentLength() > 0 || isHtml() == IsHtml.no) {
				setDone();
			}
			return true;
		}

		private final Entry entry;
		private HttpServletResponse orgRes;
	}

	/**
	 * Buffers raw bytes in bbIn, decodes them with dec into cbDecoded, gives each char chunk to
	 * E2EInjector, and re-encodes what the injector emits back to bytes in output().
	 */
	private class MyServletOutputStream extends ServletOutputStream
				implements Outputter, E2EInjector.Outputter {
		MyServletOutputStream(HRW wrappedRes) {
			this.wrappedRes = wrappedRes;
		}

		private final HRW wrappedRes;

		public void write(int b) throws IOException {
			oneByte[0] = (byte)b;
			this.write(oneByte, 0, 1);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			// The container stream is fetched on each call so a response swapped by setResponse is
			// used.
			ServletOutputStream orgSos =
					wrappedRes.getResponse().getOutputStream();
			if (noInject()) {
				orgSos.write(b, off, len);
				return;
			}

			ByteBuffer newBb = ensureCapacity(bbIn, len);
			// If the buffer cannot grow, injection stops and the held bytes are written before the
			// new ones, so order is preserved.
			if (newBb == null) {
				setDone();
				orgSos.write(bbIn.array(), 0, bbIn.position());
				bbIn.clear();
				orgSos.write(b, off, len);
				return;
			}
			bbIn = newBb;

			bbIn.put(b, off, len);
			// Processing starts only after the buffer exceeds the container's buffer size; with an
			// 8192-byte buffer, a total of 8193 buffered bytes triggers it.
			if (bbIn.position() > wrappedRes.getOrgBufferSize()) {
				process(orgSos, true);
			}
		}

		public void flush() throws IOException {
			ServletOutputStream orgSos =
					wrappedRes.getResponse().getOutputStream();
			if (noInject()) {
				orgSos.flush();
				return;
			}
			process(orgSos, true);
		}

		public void close() throws IOException {
			ServletOutputStream orgSos =
					wrappedRes.getResponse().getOutputStream();
			if (noInject()) {
				orgSos.close();
				return;
			}
			// Sets done after closing so any later write goes straight to the container.
			process(orgSos, true);
			orgSos.close();

			setDone();
		}

		public void resetBuffer() {
			if (bbIn != null) bbIn.clear();
		}

		public void writeBuffer() throws IOException {
			ServletOutputStream orgSos =
					wrappedRes.getResponse().getOutputStream();
			if (noInject()) {
				orgSos.write(bbIn.array(), 0, bbIn.position());
				bbIn.clear();
				return;
			}
			// Passes flush as false, so the remaining data is processed without flushing the
			// container stream.
			process(orgSos, false);
		}

		public void set(String charset, Charset chs, CharsetDecoder dec,
										CharsetEncoder enc) {
			this.charset = charset;
			this.chs = chs;
			this.dec = dec;
			this.enc = enc;
		}

		/**
		 * Called back by the injector. It encodes cb into bbOut one buffer-full at a time;
		 * OVERFLOW means more remains and loops, UNDERFLOW means all was encoded. Any other result
		 * stops injection and returns false.
		 */
		public boolean output(CharBuffer cb) throws IOException {
			ServletOutputStream orgSos =
					wrappedRes.getResponse().getOutputStream();

			CoderResult cr;
			for (;;) {
				bbOut.clear();
				cr = enc.encode(cb, bbOut, false);

				if (cr == CoderResult.UNDERFLOW ||
								cr == CoderResult.OVERFLOW) {
					bbOut.flip();
					orgSos.write(bbOut.array(), 0, bbOut.limit());
					if (cr == CoderResult.UNDERFLOW) break;
				} else {
					BpmBase.instance.error("error while encoding. {} {}. {} {}",
							new Object[]{cr, chs, trId, currentEntry.reqUri});
					setDone();
					return false;
				}
			}

			return true;
		}

		private byte[] oneByte = new byte[1];
		private ByteBuffer bbIn = ByteBuffer.allocate(4096);
		private String charset = null;
		private Charset chs = null;
		private CharsetDecoder dec = null;
		private CharsetEncoder enc = null;
		private E2EInjector inj = null;
		private CharBuffer cbDecoded = null;
		private ByteBuffer bbOut = null;

		private void process(ServletOutputStream orgSos, boolean flush)
										throws IOException {
			// The first pass resolves the charset, then either dumps the raw bytes when injection
			// was stopped or lazily creates the injector and its 4096-unit work buffers.
			if (wrappedRes.firstProcessing()) {
				if (charset == null) ResponseState2.this.setChs(null, this);
				if (noInject()) {
					orgSos.write(bbIn.array(), 0, bbIn.position());
					bbIn.clear();
					if (flush) orgSos.flush();
					return;
				}

				if (inj == null) {
					inj = new E2EInjector(ResponseState2.this);
					cbDecoded = CharBuffer.allocate(4096);
					bbOut = ByteBuffer.allocate(4096);
				}
			}

			bbIn.flip();
			CoderResult cr;
			for (;;) {
				cbDecoded.clear();
				int startPos = bbIn.position();
				// Each round decodes up to cbDecoded's capacity; OVERFLOW means undecoded bytes
				// remain, so the loop continues with the next chunk.
				cr = dec.decode(bbIn, cbDecoded, false);

				if (cr == CoderResult.UNDERFLOW ||
								cr == CoderResult.OVERFLOW) {
					cbDecoded.flip();
					if (!inj.process(cbDecoded, this)) {
						setDone();
						// If the injector declines, the undecoded rest of the buffer, from this
						// chunk's start, is written raw.
						bbIn.position(startPos);
						orgSos.write(bbIn.array(), bbIn.position(),
								bbIn.remaining());
						bbIn.clear();
						if (flush) orgSos.flush();
						return;
					}

					if (cr == CoderResult.UNDERFLOW) break;
				} else {
					setDone();
					BpmBase.instance.error("error while decoding. {} {}. {} {}",
							new Object[]{cr, chs, trId, currentEntry.reqUri});
					// A malformed or unmappable sequence is reported by the decoder; the bytes
					// from this chunk onward are written raw and injection stops.
					bbIn.position(startPos);
					orgSos.write(bbIn.array(), bbIn.position(),
							bbIn.remaining());
					bbIn.clear();
					if (flush) orgSos.flush();
					return;
				}
			}
			// Keeps trailing bytes the decoder left unread, such as the first byte of a two-byte
			// UTF-8 character split across writes, for the next pass.
			bbIn.compact();
			if (flush) orgSos.flush();
		}
	}

	/**
	 * Collects chars in cbIn and encodes them into bbEncoded only to measure their byte size; when
	 * the encoded bytes fill bbEncoded, all collected chars go to the injector, whose output is
	 * written as strings to the container writer.
	 */
	private class MyPrintWriter extends PrintWriter
										implements Outputter, E2EInjector.Outputter {
		/**
		 * The charset must be resolved here because enc is needed by the first write, before any
		 * processing pass.
		 */
		MyPrintWriter(HRW wrappedRes) throws IOException {
			super(wrappedRes.getResponse().getWriter());
			this.wrappedRes = wrappedRes;

			if (inj == null) inj = new E2EInjector(ResponseState2.this);
			if (charset == null) ResponseState2.this.setChs(null, this);
		}

		private final HRW wrappedRes;

		@Override public void write(char[] cbuf, int off, int len) {
			PrintWriter orgSpw = getOrg();
			if (orgSpw == null) return;
			
			if (noInject()) {
				orgSpw.write(cbuf, off, len);
				return;
			}

			// The byte buffer is grown to a capacity of at least the container buffer size; for
			// example, with 8192 the initial 4096 becomes 8192, so overflow marks one container
			// buffer of encoded output.
			CharBuffer newCb = ensureCapacity(cbIn, len);
			ByteBuffer newBb = ensureCapacity(bbEncoded,
					wrappedRes.getOrgBufferSize() - bbEncoded.position());
			if (newCb == null || newBb == null) {
				giveUp(orgSpw);
				orgSpw.write(cbuf, off, len);
				return;
			}
			cbIn = newCb;
			bbEncoded = newBb;

			// Mark, put, limit and reset leave position at the start of the new chars and limit at
			// their end, so processWrite encodes only what was just added.
			cbIn.mark();
			cbIn.put(cbuf, off, len);
			int endPos = cbIn.position();
			cbIn.limit(endPos);
			cbIn.reset();

			processWrite(orgSpw);
		}

		@Override public void write(int c) {
			PrintWriter orgSpw = getOrg();
			if (orgSpw == null) return;
			
			if (noInject()) {
				orgSpw.write(c);
				return;
			}

				CharBuffer newCb = ensureCapacity(cbIn, 1);
				ByteBuffer newBb = ensureCapacity(bbEncoded,
						wrappedRes.getOrgBufferSize() - bbEncoded.position());
			if (newCb == null || newBb == null) {
				giveUp(orgSpw);
				orgSpw.write(c);
				return;
			}
			cbIn = newCb;
			bbEncoded = newBb;

			cbIn.mark();
			cbIn.put((char)c);
			int endPos = cbIn.position();
			cbIn.limit(endPos);
			cbIn.reset();

			processWrite(orgSpw);
		}

		@Override public void write(String s, int off, int len) {
			PrintWriter orgSpw = getOrg();
			if (orgSpw == null) return;
			
			if (noInject()) {
				orgSpw.write(s, off, len);
				return;
			}

			CharBuffer newCb = ensureCapacity(cbIn, len);
			ByteBuffer newBb = ensureCapacity(bbEncoded,
					wrappedRes.getOrgBufferSize() - bbEncoded.position());
			if (newCb == null || newBb == null) {
				giveUp(orgSpw);
				orgSpw.write(s, off, len);
				return;
			}
			cbIn = newCb;
			bbEncoded = newBb;

			cbIn.mark();
			cbIn.put(s, off, len);
			int endPos = cbIn.position();
			cbIn.limit(endPos);
			cbIn.reset();

			processWrite(orgSpw);
		}

		@Override public void println() {
			write(lineSeparator);
		}

		/**
		 * If the underlying writer cannot be obtained, the error flag is set for checkError and
		 * callers return without writing.
		 */
		private PrintWriter getOrg() {
			try {
				return wrappedRes.getResponse().getWriter();
			} catch (Exception e) {
				setError();
				return null;
			}
		}

		private void giveUp(PrintWriter orgSpw) {
			setDone();
			// Writes everything collected so far; callers then write the pending chars after it,
			// keeping the order.
			orgSpw.write(cbIn.array(), 0, cbIn.position());
			cbIn.clear();
		}

		private void processWrite(PrintWriter orgSpw) {
			CoderResult cr = enc.encode(cbIn, bbEncoded, false);
			if (cr == CoderResult.UNDERFLOW ||
							cr == CoderResult.OVERFLOW) {
				if (cr == CoderResult.UNDERFLOW) {
					if (cbIn.position() != cbIn.limit()) {
						BpmBase.instance.error(
								"should not happen. {} {} {}",
								new Object[]{cbIn.position(), cbIn.limit(), trId});
					}
					// All new chars were encoded; restoring the limit leaves position at the end
					// of the collected chars, ready for the next put.
					cbIn.limit(cbIn.capacity());
				} else {
					// bbEncoded is full: every collected char is treated as pending and process
					// hands them all to the injector.
					cbIn.position(cbIn.limit());
					process(orgSpw, true);
				}
			} else {
				setDone();
				BpmBase.instance.error("error while encoding. {} {}. {} {}",
						new Object[]{cr, chs, trId, currentEntry.reqUri});
				if (orgSpw != null) {
					orgSpw.write(cbIn.array(), 0, cbIn.limit());
					cbIn.clear();
				}
			}
		}

		@Override public void flush() {
			PrintWriter orgSpw = getOrg();
			if (orgSpw == null) return;
			
			if (noInject()) {
				orgSpw.flush();
				return;
			}

			process(orgSpw, true);
		}

		@Override public void close() {
			PrintWriter orgSpw = getOrg();
			if (orgSpw == null) return;
			
			if (noInject()) {
				orgSpw.flush();
				orgSpw.close();
				return;
			}

			// Injection is stopped before the last pass, so later writes on this response pass
			// through.
			setDone();
			process(orgSpw, true);
			orgSpw.close();
		}

		public void resetBuffer() {
			cbIn.clear();
			bbEncoded.clear();
		}

		public void writeBuffer() {
			PrintWriter orgSpw = getOrg();
			if (orgSpw == null) return;
			
			if (noInject()) {
				orgSpw.write(cbIn.array(), 0, cbIn.position());
				cbIn.clear();
				return;
			}
			process(orgSpw, false);
		}

		public void set(String charset, Charset chs, CharsetDecoder dec,
										CharsetEncoder enc) {
			this.charset = charset;
			this.chs = chs;
			this.dec = dec;
			this.enc = enc;
		}

		public boolean output(CharBuffer cb) throws IOException {
			PrintWriter orgSpw = getOrg();
			if (orgSpw == null) return false;
			
			String s = cb.toString();
			orgSpw.write(s);
			return true;
		}

		private CharBuffer cbIn = CharBuffer.allocate(4096);
		private ByteBuffer bbEncoded = ByteBuffer.allocate(4096);
		private String charset = null;
		private Charset chs = null;
		private CharsetDecoder dec = null;
		private CharsetEncoder enc = null;
		private E2EInjector inj = null;

		/**
		 * Unlike the stream, no decoding is needed; the collected chars are flipped and handed
		 * whole to the injector, and both buffers are cleared afterwards.
		 */
		private void process(PrintWriter orgSpw, boolean flush) {
			if (wrappedRes.firstProcessing()) { 
				if (noInject()) {
					orgSpw.write(cbIn.array(), 0, cbIn.position());
					cbIn.clear();
					if (flush) orgSpw.flush();
					return;
				}
			}

			cbIn.flip();
			try {
				if (!inj.process(cbIn, this)) {
					setDone();
					// When the injector declines, every collected char is written as is.
					orgSpw.write(cbIn.array(), 0, cbIn.limit());
					cbIn.clear();
					if (flush) orgSpw.flush();
					return;
				}
			} catch (IOException e) {
				// An injector I/O failure sets the writer's error flag and leaves the buffers
				// untouched.
				setError();
				return;
			}
			cbIn.clear();
			bbEncoded.clear();

			if (flush) orgSpw.flush();
		}
	}

	/**
	 * Lets HRW and exitService drive either outputter kind without knowing which one the entry
	 * holds.
	 */
	private interface Outputter {
		void resetBuffer();
		void writeBuffer() throws IOException;
		void flush() throws IOException;
		void set(String charset, Charset chs, CharsetDecoder dec,
											CharsetEncoder enc);
	}

	private static final String lineSeparator;
	static {
		String ls;
		// Reading a system property can throw a SecurityException; a newline is used then.
		try {
			ls = System.getProperty("line.separator");
		} catch (Exception e) {
			ls = "\n";
		}
		lineSeparator = ls;
	}

	/**
	 * Returns the same buffer when its remaining space already fits c. Otherwise the capacity
	 * doubles from the current one, or from 4096, until capacity minus position fits c, and the
	 * written data is copied so position carries over. Example: capacity 4096, position 4000, c
	 * 200 gives 8192. The old buffer is flipped, so callers must switch to the result, and a null
	 * result means give up.
	 */
	private ByteBuffer ensureCapacity(ByteBuffer bb, int c) {
		int rem = bb == null ? 0 : bb.remaining();
		if (rem >= c) return bb;

		// Growth requests of 536870911 or more are refused, which also keeps the doubling below
		// the int range.
		if (c < 0 || c >= 536870911) {
			BpmBase.instance.error("invalid byte buffer size. {}. {} {}", new Object[]{c, trId,
					currentEntry.reqUri});
			return null;
		}

		int pos = bb == null ? 0 : bb.position();
		int nextCap = bb == null ? 4096 : bb.capacity();
		while (nextCap - pos < c) nextCap *= 2;

		ByteBuffer newB = ByteBuffer.allocate(nextCap);
		if (bb != null) {
			bb.flip();
			newB.put(bb);
		}

		return newB;
	}

	private CharBuffer ensureCapacity(CharBuffer cb, int c) {
		int rem = cb == null ? 0 : cb.remaining();
		if (rem >= c) return cb;

		if (c < 0 || c >= 536870911) {
			BpmBase.instance.error("invalid byte buffer size. {}. {} {}", new Object[]{c, trId,
					currentEntry.reqUri});
			return null;
		}

		int pos = cb == null ? 0 : cb.position();
		int nextCap = cb == null ? 4096 : cb.capacity();
		while (nextCap - pos < c) nextCap *= 2;

		CharBuffer newB = CharBuffer.allocate(nextCap);
		if (cb != null) {
			cb.flip();
			newB.put(cb);
		}

		return newB;
	}

	private void setChs(String prevCharset, Outputter outputter) {
		// Reads the encoding from the current entry's response, wrapper first; a null or empty
		// value falls back to ISO-8859-1.
		String charset = currentEntry.getRes().getCharacterEncoding();
		if (charset == null || charset.length() == 0) {
			charset = "ISO-8859-1"; // default that WAS server uses
		}
		if (charset.equals(prevCharset)) return;

		if (prevCharset != null) {
			BpmBase.instance.error("char set changing. {}->{} {}",
										new Object[]{prevCharset, charset, trId});
		}

		Charset chs = null;
		try {
			chs = Charset.forName(charset);
		} catch (Exception e) {
			BpmBase.instance.exception(e, "cannot get Charset: {}. {} {}",
					new Object[]{charset, trId, currentEntry.reqUri});
			// Without a Charset, injection stops and the outputter gets null codecs along with the
			// name, so it is not looked up again.
			setDone();
			outputter.set(charset, null, null, null);
			return;
		}

		// REPORT makes bad input produce an error result, which the processing paths answer by
		// writing raw data and stopping injection instead of substituting characters.
		try {
			CharsetDecoder dec = chs.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT);
			CharsetEncoder enc = chs.newEncoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT);

			outputter.set(charset, chs, dec, enc);
		} catch (Exception e) {
			BpmBase.instance.exception(e, "cannot get dec/enc. {}. {} {}",
					new Object[]{charset, trId, currentEntry.reqUri});
			setDone();
			outputter.set(charset, null, null, null);
		}
	}

	private enum IsHtml { notSet, yes, no }
	/**
	 * Case-insensitive prefix test, so parameters after the media type are ignored.
	 */
	private static IsHtml _isHtml(String contentType) {
		if (contentType == null) return IsHtml.notSet;
		String s = contentType.toLowerCase();
		if (s.startsWith("text/html")) return IsHtml.yes;
		return IsHtml.no;
	}

	/**
	 * Null or non-numeric input, such as "12a", yields errorValue instead of throwing.
	 */
	private static int parseInt(String s, int errorValue) {
		int result;
		try {
			result = Integer.parseInt(s);
		} catch (Exception e) {
			result = errorValue;
		}
		return result;
	}
}
