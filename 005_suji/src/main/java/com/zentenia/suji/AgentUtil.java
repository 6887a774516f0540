/*
 * Static helpers for reading jar contents, searching directory trees for archives that hold given
 * entries, and reading the JVM version and typed system properties. Both getEntryList overloads
 * that take paths funnel into the File[] version, on which containFile and, through it,
 * findLibrary are built. JVM.getVersionNo caches the major version in a static field; the
 * getProperty overloads return the caller's default instead of throwing.
 */
package com.zentenia.suji;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AgentUtil {
	private AgentUtil() {
	}

	static String[] getEntryList(String jar) {
		return getEntryList(new File[] { new File(jar) });
	}

	static String[] getEntryList(String[] jars) {
		if (jars == null) {
			return null;
		}

		File[] list = new File[jars.length];

		for (int cnt = 0; cnt < jars.length; cnt++) {
			list[cnt] = new File(jars[cnt]);
		}

		return getEntryList(list);
	}

	/**
	 * Merges the entry names of all given jars into one set, with backslashes normalized to '/'. A
	 * name found in several jars appears once, and the order is unspecified. Missing files are
	 * skipped, and a jar that fails to open prints its stack trace and is skipped. The result is
	 * null rather than empty when no entries were found, e.g. when every jar is missing.
	 */
	static String[] getEntryList(File[] jars) {
		String[] list = null;
		HashMap<String, String> entryMap = new HashMap<String, String>();

		for (int fileIdx = 0; fileIdx < jars.length; fileIdx++) {
			if (!jars[fileIdx].exists()) {
				continue;
			}

			JarFile jarFile = null;
			try {
				jarFile = new JarFile(jars[fileIdx]);
				Enumeration<JarEntry> entries = jarFile.entries();
				while (entries.hasMoreElements()) {
					JarEntry entry = entries.nextElement();
					String entryName = entry.getName().replace('\\', '/');
					if (!entryMap.containsKey(entryName)) {
						entryMap.put(entryName, null);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Closing in finally releases each jar even when reading its entries fails
				// partway.
				if (jarFile != null) {
					try {
						jarFile.close();
					} catch (IOException closeEx) {
					}
				}
			}
		}

		if (entryMap.size() > 0) {
			list = new String[entryMap.size()];
			entryMap.keySet().toArray(list);
		}

		return list;
	}

	/**
	 * Searches dir recursively for .jar or .zip files (case-insensitive suffix) that contain at
	 * least one of the given entry names, and returns their paths. It throws FileNotFoundException
	 * when dir is missing or nothing matches, and returns null when dir is a plain file.
	 */
	static String[] findLibrary(String dir, String[] clazz) throws FileNotFoundException {
		dir = dir.replace('\\', '/');
		String[] rtnList = null;

		File root = new File(dir);
		if (!root.exists()) {
			throw new FileNotFoundException("Directory not found [" + dir + "]");
		} else if (!root.isDirectory()) {
			return null;
		}

		ArrayList<String> fileList = new ArrayList<String>();
		String[] childs = root.list();

		for (int idx = 0; childs != null && idx < childs.length; idx++) {
			if ((new File(dir + "/" + childs[idx])).isDirectory()) {
				try {
					// A subdirectory with no match throws FileNotFoundException, which is
					// swallowed here, so it adds nothing.
					String[] files = findLibrary(dir + "/" + childs[idx], clazz);
					for (int i = 0; i < files.length; i++) {
						fileList.add(files[i]);
					}
				} catch (FileNotFoundException e2) {
				}
			} else if ((childs[idx].toUpperCase().endsWith(".JAR")) || (childs[idx].toUpperCase().endsWith(".ZIP"))) {
				try {
					// Stops at the first matching name so each archive is added once; each check
					// reopens and rereads the archive.
					for (int i = 0; i < clazz.length; i++) {
						if (containFile(dir + "/" + childs[idx], clazz[i])) {
							fileList.add(dir + "/" + childs[idx]);
							break;
						}
					}
				} catch (Exception e) {
				}
			}
		}

		if (fileList.size() > 0) {
			rtnList = new String[fileList.size()];
			fileList.toArray(rtnList);
			return rtnList;
		}
		StringBuffer cList = new StringBuffer();
		int cCount = 0;

		// The message concatenates the requested names in order, with no separator.
		while (true) {
			if (cCount >= clazz.length) {
				break;
			}
			cList.append(clazz[cCount]);
			cCount++;
		}

		throw new FileNotFoundException("Library not found [" + cList + "]");
	}

	/**
	 * Compares against normalized entry names exactly, e.g. "com/x/Foo.class"; returns false when
	 * the jar is missing or has no entries.
	 */
	static boolean containFile(String jar, String entryFile) {
		String[] list = getEntryList(jar);
		if (list == null)
			return false;
		for (int idx = 0; idx < list.length; idx++) {
			if (list[idx].equals(entryFile)) {
				return true;
			}
		}
		return false;
	}

	public static final class JVM {
		/**
		 * Zero means the version has not yet been determined.
		 */
		private static int jvmVersion = 0;

		/**
		 * 
		 * @return JDK Version From specification version
		 * @throws Exception
		 */
		public static int getVersionNo() throws Exception {

			// The result is cached after the first success. A failure leaves the value at 0, so
			// the next call tries again. Sources in order of precedence:
			// com.zentenia.jvm.version, then java.specification.version, then java.version.
			if (jvmVersion > 0) {
				return jvmVersion;
			}

			int[] vers = null;

			final String jvmVerProp = getProperty("com.zentenia.jvm.version");
			final String javaSpcVer = getProperty("java.specification.version");
			final String javaVer = getProperty("java.version");

			if (jvmVerProp != null) {
				vers = getVersionNo(jvmVerProp);
			}

			if (vers == null && javaSpcVer != null && javaSpcVer.trim().length() > 0) {
				vers = getVersionNo(javaSpcVer);
			}

			if (vers == null && javaVer != null && javaVer.trim().length() > 0) {
				vers = getVersionNo(javaVer);
			}

			if (vers == null) {
				jvmVersion = 0;
				throw new Exception("jdk version check error.  com.zentenia.jvm.version = " + jvmVerProp + " java.specification.version = " + javaSpcVer + " java.version = " + javaVer);
			}

			// Reduces the parsed parts to a major version. "11" gives [11], hence 11. "1.8.0_292"
			// gives [1,8,0], and the leading 1 selects 8. "17.0.2" gives 17.
			if (vers.length == 1) {
				jvmVersion = vers[0];
			} else if (vers[0] == 1) {
				jvmVersion = vers[1];
			} else {
				jvmVersion = vers[0];
			}
			return jvmVersion;
		}

		/**
		 * 
		 * @param verStr
		 * @return JDK Version Array
		 */
		private static int[] getVersionNo(String verStr) {

			if (verStr == null) {
				return null;
			}

			verStr = verStr.trim();

			// A bare integer such as "17" is handled before any dotted form.
			final Pattern numPt = Pattern.compile("^\\d+$");
			Matcher numMt = numPt.matcher(verStr);
			if (numMt.matches()) {
				return new int[] { Integer.parseInt(numMt.group()) };
			}

			// 1.5.0_01 Android 2.0.0 3.2.0
			String[] tokens = verStr.split(" ");

			if (tokens != null && tokens.length != 0) {
				final Pattern pt = Pattern.compile("^\\d+\\.\\d+(\\.\\d+)*");

				// The first space-separated token that starts with digits, a dot and digits wins;
				// the match is anchored only at the start, so "1.8.0_292" yields "1.8.0".
				for (String token : tokens) {
					if (token != null && token.trim().length() > 0) {
						Matcher m = pt.matcher(token.trim());
						if (m.find()) {
							String[] vers = m.group().split("\\.");
							int[] verNums = new int[vers.length];
							for (int i = -1; ++i < vers.length;) {
								verNums[i] = Integer.parseInt(vers[i]);
							}
							return verNums;
						}
					}
				}
			} else {
				return null;
			}
			return null;
		}

		/**
		 * Returns null when the property is unset or reading it throws, e.g. with a
		 * SecurityException.
		 */
		public static String getProperty(String propName) {
			try {
				return System.getProperty(propName);
			} catch (Exception ex) {
				return null;
			}
		}

		public static String getProperty(String propName, String def) {
			try {
				final String prop = System.getProperty(propName);
				if (prop != null)
					return prop;
				return def;
			} catch (Exception ex) {
				return def;
			}
		}

		public static Integer getProperty(String propName, Integer def) {
			try {
				// Integer.getInteger decodes the value with Integer.decode, so "0x10" reads as 16.
				// It returns def when the property is unset or cannot be decoded.
				return Integer.getInteger(propName, def);
			} catch (Exception ex) {
				return def;
			}
		}

		public static Long getProperty(String propName, Long def) {
			try {
				return Long.getLong(propName, def);
			} catch (Exception ex) {
				return def;
			}
		}

		public static Float getProperty(String propName, Float def) {
			try {
				final String prop = System.getProperty(propName);
				if (prop == null)
					return def;
				// An unparsable value throws NumberFormatException, which is caught and turned
				// into def.
				return Float.valueOf(prop);
			} catch (Exception ex) {
				return def;
			}
		}

		public static Double getProperty(String propName, Double def) {
			try {
				final String prop = System.getProperty(propName);
				if (prop == null)
					return def;
				return Double.valueOf(prop);
			} catch (Exception ex) {
				return def;
			}
		}

		public static Boolean getProperty(String propName, Boolean def) {
			try {
				final String prop = System.getProperty(propName);
				if (prop == null)
					return def;
				// A value other than "true" (ignoring case) gives false, not def.
				return Boolean.valueOf(prop);
			} catch (Exception ex) {
				return def;
			}
		}
	}

}
