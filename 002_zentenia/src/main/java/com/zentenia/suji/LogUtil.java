/*
 * Builds logback logger contexts, either from Joran XML or in code with a size-capped rolling file
 * and an optional console, and formats messages with slf4j-style {} placeholders. The private log
 * overload assembles one multi-line text. That text holds the formatted message, then either the
 * current call stack or the first caller outside this class, then the exception cause chain with
 * the innermost cause first. It goes to the given logger, or to standard output when the logger is
 * null. Stack frames are read through two strategy objects chosen once in the static initializer.
 * A single static depth limit bounds every trace produced.
 */
package com.zentenia.suji;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.RollingPolicy;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import com.zentenia.java.util.ArrayList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Date;

import org.slf4j.helpers.MessageFormatter;

public class LogUtil {
	
	// use the best function available by the java version running.
	static {
		// Probes once for Throwable's private getStackTraceElement(int) and getStackTraceDepth().
		// When reflection can reach them, frames are read one at a time; otherwise the
		// getStackTrace() array is used, and the wrappers also fall back on any call whose invoke
		// throws. The fields assigned here are declared further down without initializers, because
		// an initializer would run after this block and overwrite the chosen strategy.
		Method m = null;
		try {
			m = Throwable.class.getDeclaredMethod("getStackTraceElement", new Class[] {int.class});
			m.setAccessible(true);
		} catch (Exception e) {
			m = null;
		}
		final Method method = m;
		if (method != null) {
			getStackTraceElementObject = new GseBase() {
				@Override
				public StackTraceElement getStackElement(final Throwable t, final int i) {
					try {
						final StackTraceElement ste = (StackTraceElement) method.invoke(t, new Object[] {Integer.valueOf(i)});
						return ste;
					} catch(Exception e) {
						return super.getStackElement(t, i);
					}
				}
			};
			hasGetStackTraceElement = true;
		} else {
			getStackTraceElementObject = new GseBase();
			hasGetStackTraceElement = false;
		}
		
		try {
			m = Throwable.class.getDeclaredMethod("getStackTraceDepth");
			m.setAccessible(true);
		} catch (Exception e) {
			m = null;
		}
		if (m != null) {
			final Method m2 = m;
			getStackDepthObject = new GsdcBase() {
				@Override
				public int getStackDepth(Throwable t) {
					try {
						Integer i = (Integer) m2.invoke(t);
						return i;
					} catch(Exception e) {
						return super.getStackDepth(t);
					}
				}
			};
			hasGetStackDepth = true;
		} else {
			getStackDepthObject = new GsdcBase();
			hasGetStackDepth = false;
		}
	}
	
	public static final Level TRACE = Level.TRACE; 
	public static final Level DEBUG = Level.DEBUG; 
	public static final Level INFO = Level.INFO; 
	public static final Level WARN = Level.WARN; 
	public static final Level ERROR = Level.ERROR;
	
	/**
	 * Matches case-insensitively against literals, so a null name is accepted. Null or any unknown
	 * name gives DEBUG: "warn" gives WARN, while "verbose" gives DEBUG.
	 */
	public static Level getLogLevel(String ll) {
		if ("TRACE".equalsIgnoreCase(ll))
			return TRACE;
		else if ("DEBUG".equalsIgnoreCase(ll))
			return DEBUG;
		else if ("INFO".equalsIgnoreCase(ll))
			return INFO;
		else if ("WARN".equalsIgnoreCase(ll))
			return WARN;
		else if ("ERROR".equalsIgnoreCase(ll))
			return ERROR;
		else
			return DEBUG;
	}

	public static void setStackTraceMaxDepth(final int n) {
		_maxStackTraceDepth = n;
	}

	/** returns LoggerContext if no problem. returns Throwable in case of exception */
	public static Object setupLogger(final InputStream inputStream) {
		// The stream is closed on both success and failure. Any failure, Errors included, is
		// returned rather than thrown, so callers must test whether the result is a LoggerContext.
		final LoggerContext lc = new LoggerContext();
		JoranConfigurator cfg;
		try {
			cfg = new JoranConfigurator();
			cfg.setContext(lc);
			lc.reset();
			cfg.doConfigure(inputStream);
			inputStream.close();
			return lc;
		} catch (Throwable e) {
			try { inputStream.close(); } catch (Exception e2) { }
			return e;
		}
	}
	
	public static Object setupLogger(String cfgString) {
		// The configuration text is encoded as UTF-8 before parsing.
		return setupLogger(new ByteArrayInputStream(cfgString.getBytes(utf8)));
	}
	
	public static Logger setUpLogger(final String loggerName,
			final Level logLevel, final int logMaxFileSize, final int logTotalSize, final int logMaxHistory,
			final boolean consoleAppender) {
		// Each call builds a separate context, so loggers from different calls share no appenders.
		// ROOT is made non-additive and gets the file appender, sized in megabytes, plus the
		// optional console. The returned named logger reaches them through its own additivity.
		// Null is returned when the file appender cannot be set.
		final LoggerContext lc = new LoggerContext();
		lc.reset();
		lc.getLogger("ROOT").setAdditive(false); 
		setLogLevel(lc, logLevel);
		if (setFileAppenderTotalSize(lc, logMaxFileSize, logTotalSize, logMaxHistory) == false)
			return null;
		if (consoleAppender) {
			final ConsoleAppender<ILoggingEvent> ca = new ConsoleAppender<ILoggingEvent>();
			ca.setWithJansi(true);
			ca.setEncoder(getPatternLayoutEncoder(lc));
			ca.setContext(lc);
			ca.start();
			lc.getLogger("ROOT").addAppender(ca);
		}
		return lc.getLogger(loggerName);
	}
	
	public static void setLogLevel(final LoggerContext lc, final Level logLevel) {
		final Logger rootLogger = lc.getLogger("ROOT");
		setLogLevel(rootLogger, logLevel);
	}
	
	public static boolean setFileAppenderTotalSize(final LoggerContext lc, final int logMaxFileSize, final int logTotalSize, final int logMaxHistory) {
		final Logger rootLogger = lc.getLogger("ROOT");
		return setFileAppenderTotalSize(rootLogger, "file_appender", logMaxFileSize, logTotalSize, logMaxHistory);
	}
	
	public static void shouldNotHappenException(final Logger logger, final Throwable t) {
		// These exception variants add the first frame outside this class. The variants without an
		// exception print the whole filtered call stack instead.
		log(logger, ERROR, false, true, null, t, shouldNotHappenMsg, new Object[] {});
	}
	
	public static void shouldNotHappenException(final Logger logger, final Throwable t,
			final String format, final Object... args) {
		log(logger, ERROR, false, true, null, t, shouldNotHappenMsg + " " + format, args);
	}

	public static void shouldNotHappen(final Logger logger) {
		log(logger, ERROR, true, false, null, null, shouldNotHappenMsg, new Object[] {});
	}
	
	public static void shouldNotHappen(final Logger logger, final String format, final Object... args) {
		log(logger, ERROR, true, false, null, null, shouldNotHappenMsg + " " + format, args);
	}
	
	public static void logException(final Logger logger, final Throwable t) {
		log(logger, ERROR, false, true, null, t, "", new Object[] {});
	}
	
	public static void logException(final Logger logger, final Throwable t, final String format, final Object... args) {
		log(logger, ERROR, false, true, null, t, format, args);
	}

	public static void logWithCallstack(final Logger logger, final Object level, final String format, final Object... args) {
		log(logger, level, true, false, null, null, format, args);
	}
	
	/**
	 * Frames are skipped while their class starts with leadingFilterPrefix or with this class's
	 * name. A helper that wraps this call can therefore report its own caller.
	 */
	public static void logWithCaller(final Logger logger, final Object level, final String leadingFilterPrefix, final String format, final Object... args) {
		log(logger, level, false, true, leadingFilterPrefix, null, format, args);
	}

	public static void logDev(final Logger logger, final Throwable t, final String format, final Object... args) {
		// Neither the stack nor the caller is added, but a non-null throwable still gets its cause
		// chain appended.
		log(logger, DEBUG, false, false, null, t, "[DEV] " + format, args);
	}

	public static void logInfo(final Logger logger, final Throwable t, final String format, final Object... args) {
		log(logger, INFO, t, format, args);
	}
	
	public static void logDebug(final Logger logger, final Throwable t, final String format, final Object... args) {
		log(logger, DEBUG, t, format, args);
	}
	
	public static void logWarn(final Logger logger, final Throwable t, final String format, final Object... args) {
		log(logger, WARN, t, format, args);
	}
	
	public static void logError(final Logger logger, final Throwable t, final String format, final Object... args) {
		log(logger, ERROR, t, format, args);
	}

	public static void logTrace(final Logger logger, final Throwable t, final String format, final Object... args) {
		log(logger, TRACE, t, format, args);
	}

	public static void log(final Logger logger, final Object level, final Throwable t, final String format, final Object... args) {
		// Unlike the private overload, this one hands the throwable to the logger to render.
		// Levels are compared by identity with the logback constants, so a level passed as a
		// String such as "INFO" takes the unknown-level branch and is logged at ERROR.
		final String message = MessageFormatter.arrayFormat(format, args).getMessage();
		if (logger == null) {
			System.out.println("[" + level +"] " + message);
			if (t != null) {	t.printStackTrace();	}
		} else {
			if (TRACE == level) {	logger.trace(message, t);
			} else if (DEBUG == level) {	logger.debug(message, t);
			} else if (INFO == level) {	logger.info(message, t);
			} else if (WARN == level) {	logger.warn(message, t);
			} else if (ERROR == level) {	logger.error(message, t);
			} else {
				logger.error("internal error, at log. unknown level: {}, original message: {}", level, message);
			}
		}
	}
	
	private static void log(final Logger logger, final Object level,
			final boolean traceStack,
			final boolean showCaller, // effective when traceStack == false
			final String filter, // for showing caller/stack
			final Throwable t,
			final String format, final Object... args) {
		final StringBuilder sb = new StringBuilder();
		sb.append(MessageFormatter.arrayFormat(format, args).getMessage());
		if (traceStack) {
			sb.append("\n+   ").append("stacktrace").append("\n+   +   ");
			// A fresh Throwable captures the current stack. Frames whose class starts with this
			// class's name or with filter are skipped, and at most _maxStackTraceDepth frames are
			// shown.
			addFilteredStackTrace(sb, new Throwable(), _maxStackTraceDepth, thisClassName, filter, "\n+   +   ", "...");
		} else if (showCaller) {
			sb.append("\n+   at ");	addTopCaller(sb, filter);
		}
		if (t != null) {
			sb.append("\n+   ").append("exception details:");
			final ArrayList<Throwable> throwables = new ArrayList<Throwable>();
			Throwable tt = t;
			int i;
			// Walks the cause chain from t and keeps at most maxThrowableCount entries, which also
			// bounds a chain whose causes loop back.
			for (i = 1; tt != null && i <= maxThrowableCount; tt = tt.getCause(), i++) {
				throwables.add(tt);
			}
			// A non-null tt means the limit was reached before the chain ended.
			if (tt != null) {
				sb.append("\n").append(CONTINUE_PREFIX).append("(too deep exception causes skipped...)");
			}
			// Prints from the deepest cause outward and keeps the collection indices. For t caused
			// by c, c is printed first as "innermost exception 1", then t as "causing exception
			// 0".
			for (int j = throwables.size() - 1; j >= 0; j--) {
				final Throwable tj = throwables.get(j);
				sb.append("\n").append(CONTINUE_PREFIX);
				if (j == (throwables.size() - 1))
					sb.append("innermost ");
				else
					sb.append("causing ");
				sb.append("exception ").append(j).append(": ").append(tj.toString());
				final String msg = tj.getMessage();
				if (msg != null && msg.length() > 0) {
					sb.append("\n").append(CONTINUE_PREFIX);
					sb.append("message: ").append(msg);
				}
				sb.append(" at").append(CONTINUE_PREFIX2);
				addStackTrace(sb, tj, _maxStackTraceDepth, CONTINUE_PREFIX2, HAS_MORE_MARKER);
			}
		}
		final String message = sb.toString();
		if (logger == null) {
			// With no logger the level is not shown, only the current date and the assembled text.
			System.out.println((new Date()) + " " + message);
		} else {
			if (TRACE == level) {	logger.trace(message);
			} else if (DEBUG == level) {	logger.debug(message);
			} else if (INFO == level) {	logger.info(message);
			} else if (WARN == level) {	logger.warn(message);
			} else if (ERROR == level) {	logger.error(message);
			} else {
				logger.error("internal error, at log. unknown level: {}, original message: {}", level, message);
			}
		}
		
	}
	
	public static void logThreadStart(final Logger logger) {
		logger.info("thread {} starts.", Thread.currentThread().getName());
	}
	
	public static void logThreadEnd(final Logger logger, final String message) {
		if (message != null) {
			logger.info("thread {} ends. {}", Thread.currentThread().getName(), message);
		} else {
			logger.info("thread {} ends.", Thread.currentThread().getName());
		}
	}
	
	public static String getStackTrace() {
		StringBuilder sb = new StringBuilder();
		// Skips only this class's frames. Each frame after the first starts on a new line prefixed
		// with "+   ".
		addFilteredStackTrace(sb, new Throwable(), _maxStackTraceDepth, thisClassName, null, N_CONTINUE_PREFIX, HAS_MORE_MARKER);
		return sb.toString();
	}

	public static String getFilteredStackTrace(String filter) {
		StringBuilder sb = new StringBuilder();
		addFilteredStackTrace(sb, new Throwable(), _maxStackTraceDepth, thisClassName, filter, N_CONTINUE_PREFIX, HAS_MORE_MARKER);
		return sb.toString();
	}
	
	public static String getFilteredStackTrace(Throwable stack, String filter) {
		StringBuilder sb = new StringBuilder();
		addFilteredStackTrace(sb, stack, _maxStackTraceDepth, thisClassName, filter, N_CONTINUE_PREFIX, HAS_MORE_MARKER);
		return sb.toString();
	}
	
	// non-filtered stack trace
	public static void addStackTrace(
			final StringBuilder sb, final Throwable t,
			final int maxEntry,
			final String contMarker, final String hasMoreMarker 
			) {
		// Null filters make the start index 0, so the trace begins at t's innermost frame. A null
		// entry, returned for an index outside the trace, prints as hasMoreMarker.
		final StackTraceElement[] stea = filteredStackTrace(t, maxEntry, null, null);
		for (int i = 0; i < stea.length; i++) {
			if (i > 0)
				sb.append(contMarker);
			final StackTraceElement ste = stea[i];
			if (ste != null) {
				sb.append(stea[i]);
			} else {
				sb.append(hasMoreMarker);
			}
		}
	}
	
	public static void addFilteredStackTrace(
			final StringBuilder sb, final Throwable t,
			final int maxEntry,
			final String filter1, final String filter2,
			final String contMarker, final String hasMoreMarker 
			) {
		// filter1 and filter2 are class-name prefixes, and leading frames matching either one are
		// dropped.
		final StackTraceElement[] stea = filteredStackTrace(t, maxEntry, filter1, filter2);
		for (int i = 0; i < stea.length; i++) {
			if (i > 0)
				sb.append(contMarker);
			final StackTraceElement ste = stea[i];
			if (ste != null) {
				sb.append(stea[i]);
			} else {
				sb.append(hasMoreMarker);
			}
		}
	}

	public static String topCaller(final String filter) {
		final StringBuilder sb = new StringBuilder();
		addTopCaller(sb, new Throwable(), thisClassName, filter);
		return sb.toString();
	}
	
	public static void addTopCaller(final StringBuilder sb, final String filter) {
		addTopCaller(sb, new Throwable(), thisClassName, filter);
	}
	
	public static void addTopCaller(final StringBuilder sb, final Throwable t, final String filter1, final String filter2) {
		final int[] ia = getStartIndex(t, filter1, filter2);
		// Appends the first frame whose class matches neither prefix.
		sb.append(getStackTraceElementObject.getStackElement(t, ia[0]));
	}
	
	public static StackTraceElement[] filteredStackTrace(final String filter1) {
		return filteredStackTrace(new Throwable(), _maxStackTraceDepth, thisClassName, filter1);
	}
	
	public static StackTraceElement getTopCaller(final String filter) {
		final Throwable t = new Throwable();
		final int[] ia = getStartIndex(t, thisClassName, filter);
		// ia[0] reaching ia[1] means every frame matched, so there is no caller to return.
		if (ia[0] >= ia[1])
			return null;
		else
			return getStackTraceElementObject.getStackElement(t, ia[0]);
	}
	
	public static StackTraceElement[] topOfStackTrace(final String filter1, final int skip) {
		final Throwable t = new Throwable();
		final int[] ia = getStartIndex(t, thisClassName, filter1);
		final int start = ia[0];
		// skip removes that many of the outermost frames. With start 2, depth 10 and skip 3 the
		// result holds frames 2 to 6, and a skip that reaches start yields the empty array.
		final int depth = ia[1] - skip;
		if (start >= depth) {
			return emptyStackTrace;
		} else {
			final StackTraceElement[] result = new StackTraceElement[depth - start];
			for (int i = 0; i < result.length; i++) {
				result[i] = getStackTraceElementObject.getStackElement(t, start + i);
			}
			return result;
		}
	}
	
	public static String toString(final StackTraceElement[] stea) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < stea.length; i++) {
			if (i > 0)
				sb.append(N_CONTINUE_PREFIX);
			final StackTraceElement ste = stea[i];
			if (ste != null) {
				sb.append(stea[i]);
			} else {
				sb.append(HAS_MORE_MARKER);
			}
		}
		return sb.toString();
	}
	
	public static void setMaxStackTraceDepth(final int l) { _maxStackTraceDepth = l; }
	
	public static int maxStackTraceDepth() { return _maxStackTraceDepth; }
	
	public static String getHex(final byte[] bytes) {
		if (bytes == null )	return "<null bytes>";
		final StringBuilder result = new StringBuilder();
		for (byte b : bytes) {
			// A negative byte is formatted as unsigned, so {0x0A, -1} gives "0AFF".
			result.append(String.format("%02X", b));
		}
		return result.toString();
	}

	private LogUtil() {
		
	}
	
	private static void setLogLevel(final Logger logger, final Level logLevel) {
		// The confirmation goes through the same logger after the new level applies, so it is
		// dropped when that level is above INFO.
		logger.setLevel(logLevel);
		logger.info("logger {} setLevel {}", logger.getName(), logLevel);
	}

	private static boolean setFileAppenderTotalSize(final Logger logger, final String appenderName,
			final int logMaxFileSize, final int logTotalSize, final int logMaxHistory) {
		final LoggerContext lc = logger.getLoggerContext();
		@SuppressWarnings("rawtypes")
		Appender appender = logger.getAppender(appenderName);
		// A missing appender is created. An existing rolling appender with a time-based policy
		// only has its total size cap replaced, and the policy is restarted so the new cap
		// applies. Any other appender or policy returns false.
		if (appender == null) {
			logger.addAppender(getRollingFileAppender(lc, appenderName, logMaxFileSize, logTotalSize, logMaxHistory));
			logger.info("added new rolling file appender {} to {} with logTotalSize = {} MB", appenderName, logger.getName(), logTotalSize);
			return true;
		} else if (appender instanceof RollingFileAppender<?>) {
			@SuppressWarnings("unchecked")
			final RollingFileAppender<ILoggingEvent> rfa = (RollingFileAppender<ILoggingEvent>) appender;
			final RollingPolicy rp = rfa.getRollingPolicy();
			if (rp instanceof TimeBasedRollingPolicy<?>) {
				@SuppressWarnings("unchecked")
				final TimeBasedRollingPolicy<ILoggingEvent> tbrp = (TimeBasedRollingPolicy<ILoggingEvent>) rp;
				// Converts megabytes to bytes in long arithmetic, so 100 gives 104857600 and
				// totals above 2047 MB do not overflow int.
				tbrp.setTotalSizeCap(new FileSize(1048576L * logTotalSize));
				tbrp.stop();
				tbrp.start();
				logger.info("set {}'s logTotalSize {} MB", appenderName, logTotalSize);
				return true;
			} else {
				logger.error("internal error. {} is {}", appenderName, rp == null ? "<null>" : rp.getClass().toString());
				return false;
			}
		} else {
			logger.error("internal error. {} is {}", appenderName, appender == null ? "<null>" : appender.getClass().toString());
			return false;
		}
	}
	
	private static PatternLayoutEncoder getPatternLayoutEncoder(final LoggerContext lc) {
		PatternLayoutEncoder ple = new PatternLayoutEncoder();
		ple.setCharset(utf8);
		// Each line holds a timestamp, the logger name cut to 4 characters, the thread name padded
		// or cut to 10, the colour-highlighted level, then the message.
		ple.setPattern("%d{yyyyMMdd'T'HHmmss.SSSZ} %-4.-4logger %-10.10t %highlight(%-5level) %m%n");
		ple.setContext(lc);
		ple.start();
		return ple;
	}
	
	private static RollingFileAppender<ILoggingEvent> getRollingFileAppender(final LoggerContext lc, final String appenderName,
			final int maxFileSize, final int totalSizeCap, final int maxHistory) { 
		final SizeAndTimeBasedFNATP<ILoggingEvent> satbfnatp = new SizeAndTimeBasedFNATP<ILoggingEvent>();
		try {
			// Uses the FileSize setter. A logback whose class lacks it raises NoSuchMethodError,
			// and the String setter is then tried by reflection; if that also fails, the original
			// error is rethrown.
			satbfnatp.setMaxFileSize(FileSize.valueOf(maxFileSize + "mb"));
		} catch (java.lang.NoSuchMethodError e) {
			try {
				// for backward compatibility.
				Method oldMethod = satbfnatp.getClass().getMethod("setMaxFileSize", String.class);
				oldMethod.invoke(satbfnatp, maxFileSize + "MB");
			} catch (Exception e2) {
				throw e;
			}
		}
		
		// resolve log path
		final File logDir = new File(Config.logDir);
		if(!logDir.exists()) {
			logDir.mkdirs();
		}
		final String logPath = logDir.getAbsolutePath();
		
		final TimeBasedRollingPolicy<ILoggingEvent> tbrp = new TimeBasedRollingPolicy<ILoggingEvent>();
		// %d{yyyyMMdd} rolls files daily, and %i numbers them within a day each time maxFileSize
		// is reached.
		tbrp.setFileNamePattern(logPath + "/suji.%d{yyyyMMdd}.%i.log");
		tbrp.setTimeBasedFileNamingAndTriggeringPolicy(satbfnatp);
		tbrp.setTotalSizeCap(new FileSize(1048576L * totalSizeCap));
		tbrp.setMaxHistory(maxHistory);
		tbrp.setCleanHistoryOnStart(true);
		tbrp.setContext(lc);

		final RollingFileAppender<ILoggingEvent> rfa = new RollingFileAppender<ILoggingEvent>();
		rfa.setName(appenderName);
		rfa.setFile(logPath + "/suji.log");
		rfa.setEncoder(getPatternLayoutEncoder(lc));
		rfa.setRollingPolicy(tbrp);
		rfa.setContext(lc);

		// The policy gets its parent appender before it starts, and it is started before the
		// appender that depends on it.
		tbrp.setParent(rfa);
		tbrp.start();
		rfa.start();
		return rfa;
	}
	
	private final static Charset utf8 = Charset.forName("UTF-8");
	/**
	 * Static and unsynchronised, and changed by either setter. Every trace built after a change
	 * uses the new limit.
	 */
	private static int _maxStackTraceDepth = 800;
	private static final int maxThrowableCount = 100;
	
	private final static String shouldNotHappenMsg = "SHOULD NOT HAPPEN.";
	private final static String CONTINUE_PREFIX = "+   ";
	private final static String N_CONTINUE_PREFIX = "\n+   ";
	private final static String CONTINUE_PREFIX2 = "\n+   +   ";
	private final static String HAS_MORE_MARKER = "...";
	private final static String CALLER_PREFIX = "\n+   at ";
	
	public static boolean hasGetStackTraceElement;
	public static boolean hasGetStackDepth;

	/**
	 * Used as a prefix to skip this class's own frames. Nested and anonymous classes here, such as
	 * LogUtil$1, match it too.
	 */
	private static String thisClassName = LogUtil.class.getName();
	private final static StackTraceElement[] emptyStackTrace = new StackTraceElement[0];
	private static class GseBase {
		/**
		 * Default frame reader: it copies the whole trace on each call and returns null for an
		 * index outside it.
		 */
		public StackTraceElement getStackElement(Throwable t, int i) {
			StackTraceElement[] e = t.getStackTrace();
			if (i < 0 || i >= e.length)
				return null;
			else
				return e[i];
		}
	}
	private static GseBase getStackTraceElementObject;
	private static class GsdcBase {
		/**
		 * Default depth, taken as the length of the getStackTrace() copy.
		 */
		public int getStackDepth(Throwable t) {
			StackTraceElement[] e = t.getStackTrace();
			return e.length;
		}
	}
	private static GsdcBase getStackDepthObject;
	
	private static StackTraceElement[] filteredStackTrace(Throwable t, int maxEntry, String filter1, String filter2) {
		// When every frame matches the filters, only the outermost frame (depth - 1) is returned.
		// Otherwise up to maxEntry + 1 frames are returned from start. With start 2, maxEntry 3
		// and depth 10, last is 4, below 9, so frames 2 to 5 come back; with depth 5, last is not
		// below 4, so frames 2 to 4 come back.
		final int[] ia = getStartIndex(t, filter1, filter2);
		final int start = ia[0];
		final int depth = ia[1];
		if (start >= depth)
			return new StackTraceElement[] {getStackTraceElementObject.getStackElement(t, depth - 1)};
		int last = start + maxEntry - 1;
		StackTraceElement[] result;
		if (last < (depth - 1)) {
			result = new StackTraceElement[maxEntry + 1];
		} else {
			result = new StackTraceElement[depth - start];
		}
		for (int j = 0; j < result.length; j++) {
			result[j] = getStackTraceElementObject.getStackElement(t, start + j);
		}
		return result;
	}

	private static int[] getStartIndex(Throwable t, String filter1, String filter2) {
		// Returns {index of the first frame whose class starts with no non-null prefix, total
		// depth}. With both prefixes null the index is 0, and it equals depth when every frame
		// matches.
		final int depth = getStackDepthObject.getStackDepth(t);
		int i = 0;
		if (filter1 != null) {
			if (filter2 != null) {
				for (; i < depth; i++) {
					StackTraceElement ste = getStackTraceElementObject.getStackElement(t, i);
					String cn = ste.getClassName();
					if (cn.startsWith(filter1) == false && cn.startsWith(filter2) == false)
						break;
				}
				return new int[] {i, depth};
			} else {
				for (; i < depth; i++) {
					StackTraceElement ste = getStackTraceElementObject.getStackElement(t, i);
					String cn = ste.getClassName();
					if (cn.startsWith(filter1) == false)
						break;
				}
			}
		} else if (filter2 != null) {
			for (; i < depth; i++) {
				StackTraceElement ste = getStackTraceElementObject.getStackElement(t, i);
				String cn = ste.getClassName();
				if (cn.startsWith(filter2) == false)
					break;
			}
		}
		return new int[] {i, depth};
	}

	public static String genErrorMsg(final String format, final Object... args) {
		// Fills the {} placeholders with args and returns the text without logging it.
		final String message = MessageFormatter.arrayFormat(format, args).getMessage();
		return message;
	}
}
