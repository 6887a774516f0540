package com.zentenia.bpmcommon;

import java.net.InetAddress;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small helpers: addresses, numbers, packet text, and facts about the OS and the JVM. */
public class Util {

	private static final Random RANDOM = new Random();

	/** The address of host, or null when it cannot be resolved. */
	public static InetAddress getAddress(String host) {
		try {
			return InetAddress.getByName(host);
		} catch (Exception e) {
			return null;
		}
	}

	/** A random id from 0 to max. */
	public static int getRandomId(int max) {
		return RANDOM.nextInt(max + 1);
	}

	public static long parseLong(String s, long def) {
		try {
			return s == null ? def : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static int parseInt(String s, int def) {
		try {
			return s == null ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Hex of b[off..off+len), at most max bytes, with "..." when cut. */
	public static String bytes2String(byte[] b, int off, int len, int max) {
		int n = Math.min(len, max);
		StringBuilder sb = new StringBuilder(n * 3 + 4);
		for (int i = 0; i < n; i++) {
			if (i > 0)
				sb.append(' ');
			sb.append(String.format("%02X", b[off + i] & 0xff));
		}
		if (n < len)
			sb.append(" ...");
		return sb.toString();
	}

	public static final class OS {
		public static boolean isLinux() {
			return JVM.getProperty("os.name", "").toLowerCase().contains("linux");
		}
	}

	public static final class Reflection {
		/**
		 * The class name at depth frames above the method that calls this one (0 = that
		 * method), or null when the stack is not that deep.
		 */
		public static String getCallerClass(int depth) {
			StackTraceElement[] st = new Throwable().getStackTrace();
			int i = depth + 1;
			return i < st.length ? st[i].getClassName() : null;
		}
	}

	/** As AgentUtil.JVM of sujiboot, which is not visible from here. */
	public static final class JVM {
		private static int jvmVersion = 0;

		/**
		 * The major version (6, 7, 8, 11, ...) from com.zentenia.jvm.version, then
		 * java.specification.version, then java.version. Cached after the first success.
		 */
		public static int getVersionNo() throws Exception {
			if (jvmVersion > 0)
				return jvmVersion;
			final String jvmVerProp = getProperty("com.zentenia.jvm.version");
			final String javaSpcVer = getProperty("java.specification.version");
			final String javaVer = getProperty("java.version");
			int[] vers = getVersionNo(jvmVerProp);
			if (vers == null)
				vers = getVersionNo(javaSpcVer);
			if (vers == null)
				vers = getVersionNo(javaVer);
			if (vers == null)
				throw new Exception("jdk version check error.  com.zentenia.jvm.version = " + jvmVerProp + " java.specification.version = " + javaSpcVer + " java.version = " + javaVer);
			jvmVersion = (vers.length > 1 && vers[0] == 1) ? vers[1] : vers[0];
			return jvmVersion;
		}

		/** The numbers of the first space-separated token that starts with digits, or null. */
		private static int[] getVersionNo(String verStr) {
			if (verStr == null)
				return null;
			Pattern pt = Pattern.compile("^\\d+(\\.\\d+)*");
			for (String token : verStr.trim().split(" ")) {
				Matcher m = pt.matcher(token.trim());
				if (m.find()) {
					String[] parts = m.group().split("\\.");
					int[] nums = new int[parts.length];
					for (int i = 0; i < parts.length; i++)
						nums[i] = Integer.parseInt(parts[i]);
					return nums;
				}
			}
			return null;
		}

		/** 32 or 64. */
		public static int getBitMode() {
			String model = getProperty("sun.arch.data.model", getProperty("com.ibm.vm.bitmode", ""));
			if ("32".equals(model))
				return 32;
			if ("64".equals(model))
				return 64;
			return getProperty("os.arch", "").contains("64") ? 64 : 32;
		}

		public static String getVendor() {
			return getProperty("java.vendor", "");
		}

		/**
		 * Compares the dotted numeric prefixes of a and b ("8.0.5.5 - pxa64..." reads 8.0.5.5);
		 * a missing number counts as 0 and a null or numberless text is lowest.
		 */
		public static int compareVersion(String a, String b) {
			int[] va = getVersionNo(a);
			int[] vb = getVersionNo(b);
			if (va == null || vb == null)
				return (va == null ? 0 : 1) - (vb == null ? 0 : 1);
			for (int i = 0; i < Math.max(va.length, vb.length); i++) {
				int x = i < va.length ? va[i] : 0;
				int y = i < vb.length ? vb[i] : 0;
				if (x != y)
					return x < y ? -1 : 1;
			}
			return 0;
		}

		public static String getProperty(String propName) {
			try {
				return System.getProperty(propName);
			} catch (Exception ex) {
				return null;
			}
		}

		public static String getProperty(String propName, String def) {
			String prop = getProperty(propName);
			return prop != null ? prop : def;
		}

		public static Integer getProperty(String propName, Integer def) {
			try {
				return Integer.getInteger(propName, def);
			} catch (Exception ex) {
				return def;
			}
		}
	}
}
