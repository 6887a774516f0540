package com.zentenia.bpmcommon.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Date-time text for dumps, logs and file names. */
public class DateUtil {

	public static final String TRACE_FORMATTER = "yyyy-MM-dd HH:mm:ss.SSS";

	/** Safe in a file name: no ':' or '/'. */
	private static final String FILE_FORMATTER = "yyyyMMddHHmmss";

	public static String changeMilli2Format(long millis) {
		return new SimpleDateFormat(TRACE_FORMATTER).format(new Date(millis));
	}

	public static String getCurrentTime(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	public static String getCurrentTime() {
		return getCurrentTime(FILE_FORMATTER);
	}
}
