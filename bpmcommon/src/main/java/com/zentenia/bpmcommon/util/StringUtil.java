package com.zentenia.bpmcommon.util;

/**
 * Text helpers for values that go into protobuf setters and logs. Nothing here returns null
 * where a setter takes the result, and this class uses no other bpmcommon class, as onhost.jar
 * carries a copy of it into the servlet class loader.
 */
public class StringUtil {

	/** o as text; "null" for null, and "<toString error: X>" when o.toString() throws. */
	public static String getString(Object o) {
		if (o == null)
			return "null";
		try {
			String s = o.toString();
			return s == null ? "null" : s;
		} catch (Throwable t) {
			return "<toString error: " + t.getClass().getName() + ">";
		}
	}

	/** def when o is null, else o as text. */
	public static String getString(Object o, String def) {
		return o == null ? def : getString(o);
	}

	public static String toString(Object o, String def) {
		return getString(o, def);
	}

	public static String getFilteredStack(Throwable t, String prefix, int depth) {
		return getFilteredStack(t == null ? null : t.getStackTrace(), prefix, depth);
	}

	/**
	 * The frames one per line, without the leading frames whose class starts with prefix. With
	 * depth above 0 at most depth frames are kept and "..." marks the cut. Null gives "".
	 */
	public static String getFilteredStack(StackTraceElement[] st, String prefix, int depth) {
		if (st == null)
			return "";
		int start = 0;
		if (prefix != null) {
			while (start < st.length && st[start].getClassName().startsWith(prefix))
				start++;
			// every frame is the agent's own: keep the last one
			if (start == st.length && start > 0)
				start--;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < st.length; i++) {
			if (depth > 0 && i - start >= depth) {
				sb.append("...\n");
				break;
			}
			sb.append(st[i]).append('\n');
		}
		return sb.toString();
	}

	/** A method argument or return value as text, cut to limit characters (0 or less: no limit). */
	public static String param2String(Object o, int limit) {
		return cut(getString(o), limit);
	}

	/** A bound SQL parameter: strings quoted as in SQL text, null stays null. */
	public static String sqlParam2String(Object o, int limit) {
		if (o == null)
			return null;
		String s = (o instanceof String) ? "'" + o + "'" : getString(o);
		return cut(s, limit);
	}

	private static String cut(String s, int limit) {
		if (limit > 0 && s.length() > limit)
			return s.substring(0, limit) + "... more";
		return s;
	}

	/**
	 * The idx-th group of digits in s (0 = the first), e.g. 125 from "$Revision: 125 $"; -1 when
	 * there is none or it does not fit an int.
	 */
	public static int exportNumber(String s, int idx) {
		if (s == null)
			return -1;
		int group = -1;
		int i = 0;
		while (i < s.length()) {
			if (Character.isDigit(s.charAt(i))) {
				int j = i;
				while (j < s.length() && Character.isDigit(s.charAt(j)))
					j++;
				if (++group == idx) {
					try {
						return Integer.parseInt(s.substring(i, j));
					} catch (NumberFormatException e) {
						return -1;
					}
				}
				i = j;
			} else {
				i++;
			}
		}
		return -1;
	}
}
