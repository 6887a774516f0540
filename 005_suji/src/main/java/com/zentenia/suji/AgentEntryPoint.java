/*
 * Starts the Java agent. premain resolves the library and agent directories, parses the agent
 * options into Properties and passes them to init. The static block runs first and picks the ASM
 * jar set from the JVM version. init requires retransform and redefine support, appends
 * sujiboot.jar to the bootstrap search path, builds an AgentClassLoader holding the common and ASM
 * jars, and loads SujiMain through it to call its static create(Object[]) reflectively. initialLog
 * writes timestamped lines to standard output, and panic logs before throwing.
 */
package com.zentenia.suji;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AgentEntryPoint {
	/**
	 * Prefix for the system properties read here, as in "com.zentenia.libDir".
	 */
	public static final String SYS_PROP_PREFIX = "com.zentenia.";

	@SuppressWarnings("unused")
	public static void premain(String options, Instrumentation ins) {

		// The system property com.zentenia.libDir overrides the directory that holds this
		// class's jar.
		String libPath = AgentUtil.JVM.getProperty(SYS_PROP_PREFIX.concat("libDir"), getLocation(AgentEntryPoint.class));
		if (libPath == null) {
			initialLog("PANIC. agent path is unknown");
			return;
		}
		File libDir = new File(libPath);
		if (!libDir.exists()) {
			initialLog("PANIC. agent path does not exist");
			return;
		}

		String agentPath = null;
		Properties props = new Properties();
		if (options != null && libPath.length() > 0) {
			// ';' and ':' both act as separators, except the ':' inside the verbose:acl key. For
			// example, "a=1;b=2,/opt/agent" gives props a=1, b=2 and agentPath "/opt/agent".
			options = options.replace(";", ",").replaceAll("(?<!verbose):|:(?!acl)", ",");
			StringTokenizer token = new StringTokenizer(options, ",");
			while (token.hasMoreTokens()) {
				String option = token.nextToken();
				// A token containing '=' is split at its first '=', so "a=b=c" gives key "a" and
				// value "b=c". A token without '=' becomes the agent path, and the last such token
				// wins.
				int eqIdx = option.indexOf("=");

				if (eqIdx > -1) {
					props.setProperty(option.substring(0, eqIdx), option.substring(eqIdx + 1));
				} else {
					agentPath = option;
				}
			}
		}

		// The system property com.zentenia.agentDir overrides any path given in the options.
		agentPath = AgentUtil.JVM.getProperty(AgentEntryPoint.SYS_PROP_PREFIX.concat("agentDir"), agentPath);

		File agentDir;
		if (agentPath == null) {
			// With no agent path, the library directory doubles as the agent directory.
			agentDir = libDir;
		} else {
			agentDir = new File(agentPath);
			if (!agentDir.exists()) {
				initialLog("PANIC. profile path does not exist. %s", agentPath);
				return;
			}
		}

		// Replaces any "agentDir" option with the resolved absolute path before the properties
		// reach SujiMain.
		props.setProperty("agentDir", agentDir.getAbsolutePath());
		initialLog("Lib Home. [%s]", libDir);
		initialLog("Agent Home. [%s]", agentDir);

		init(ins, libDir.getAbsolutePath(), agentDir.getAbsolutePath(), props);
	}

	/**
	 * Never returns normally. With a throwable, it prints the stack trace of each link in the
	 * cause chain and throws a RuntimeException wrapping the root cause; without one, it throws a
	 * bare RuntimeException. init relies on this, e.g. bootJar is never used while null.
	 */
	public static void panic(Throwable t, String format, Object... args) {
		initialLog(format, args);
		if (t != null) {
			initialLog("PANIC because of %s", t);
			for (int i = 0; true; i++) {
				initialLog("exception %d", i);
				t.printStackTrace();

				Throwable cause = t.getCause();
				if (cause == null) {
					throw new RuntimeException(t);
				}
				t = cause;
			}
		} else {
			initialLog("PANIC " + new Date().toString());
			throw new RuntimeException();
		}
	}

	public static void initialLog(String format, Object... args) {
		System.out.println(new Date() + " [SUJI] " + formatWithoutException(format, args));
	}

	private final static String sujiBootJarFilename = "sujiboot.jar";

	private final static String sujiJarFilename = "suji.jar";

	/**
	 * Names are relative to libDir and are added in this order; a name missing on disk is skipped
	 * by AgentClassLoader.add.
	 */
	private final static String[] commonJarsUsedBySUJI = { sujiJarFilename, "slf4j-api-1.7.21.jar", "logback-core-1.2.9.jar", "logback-classic-1.2.9.jar", "logback-core-1.1.7.jar",
			"logback-classic-1.1.7.jar", "snakeyaml-1.18.jar" };

	// dependent on java version. See static{...}
	private static String[] asmJarsUsedBySUJI;

	/**
	 * SujiMain is reached only by name through the agent loader, so it and its dependencies
	 * resolve from that loader's jars.
	 */
	private final static String sujiMainImplClassnameCL = "com.zentenia.suji.SujiMain";
	private final static String sujiMainImplFactoryMethodName = "create";

	static {
		int jvmVer = 0;
		try {
			jvmVer = AgentUtil.JVM.getVersionNo();
		} catch (Exception e) {
			// If the version cannot be read, Java 6 is assumed, which selects ASM 5.2.
			jvmVer = 6;
			initialLog("Unknown version no. %s", e.getMessage());
		}

		// ASM 7.3.1 is used above Java 8 and 5.2 otherwise. com.zentenia.asmVersion overrides
		// this choice.
		final String defAsmVer = jvmVer > 8 ? "7.3.1" : "5.2";
		initialLog("ASM library default version : %s", defAsmVer);

		String asmVer = AgentUtil.JVM.getProperty(SYS_PROP_PREFIX + "asmVersion", defAsmVer);
		initialLog("ASM library version : %s", asmVer);

		// For example, "7.3.1" yields "asm/7.3.1/asm-7.3.1.jar", "asm/7.3.1/asm-commons-7.3.1.jar"
		// and "asm/7.3.1/asm-util-7.3.1.jar".
		asmJarsUsedBySUJI = new String[] { "asm/" + asmVer + "/" + "asm-" + asmVer + ".jar", "asm/" + asmVer + "/" + "asm-commons-" + asmVer + ".jar",
				"asm/" + asmVer + "/" + "asm-util-" + asmVer + ".jar" };

		// The leading digits become com.zentenia.defAsmApiVersion, e.g. "7.3.1" gives "7". A
		// version without leading digits sets nothing.
		Matcher verMatcher = Pattern.compile("^\\d+").matcher(asmVer);
		if (verMatcher.find()) {
			String defApiVer = verMatcher.group(0);
			System.setProperty(SYS_PROP_PREFIX + "defAsmApiVersion", defApiVer);
			initialLog("ASM API default version : %s", defApiVer);
		}

	}

	private static void init(Instrumentation inst, String libDir, String agentDir, Properties props) {
		initialLog("HELLO. " + new Date());

		if (!inst.isRetransformClassesSupported()) {
			panic(null, "retransform class is not supported!!!");
		}

		if (!inst.isRedefineClassesSupported()) {
			panic(null, "redefine class is not supported.");
		}

		final String sbjf = new File(libDir).getAbsolutePath().concat("/").concat(sujiBootJarFilename);
		JarFile bootJar = null;
		try {
			bootJar = new JarFile(new File(sbjf));
		} catch (IOException e) {
			panic(e, "cannot load suji boot jar. filename: %s", sbjf);
		}
		// Classes in this jar then resolve from the bootstrap loader, which other loaders reach
		// through parent delegation.
		inst.appendToBootstrapClassLoaderSearch(bootJar);
		initialLog("Added bootclasspath : %s", sbjf);

		// Read from an option such as "verbose:acl=true"; the option parsing keeps the ':' in that
		// key.
		boolean verboseAcl = Boolean.parseBoolean(props.getProperty("verbose:acl"));
		AgentClassLoader acl = new AgentClassLoader(libDir, verboseAcl);

		for (String jarName : commonJarsUsedBySUJI) {
			try {
				acl.add(jarName);
			} catch (IOException e) {
				panic(null, "error while adding jar: %s", jarName);
			}
		}

		for (String jarName : asmJarsUsedBySUJI) {
			try {
				acl.add(jarName);
			} catch (IOException e) {
				panic(null, "error while adding jar: %s", jarName);
			}
		}

		Object sujiMain = null;

		try {
			final Class<?> sujiMainImplClass = acl.loadClass(sujiMainImplClassnameCL);
			initialLog("loaded suji main class");

			final Method createMethod = sujiMainImplClass.getMethod(sujiMainImplFactoryMethodName, Object[].class);

			// The argument order is instrumentation, loader, libDir, agentDir, props. Wrapping it
			// in another Object[] at invoke makes it arrive as the single Object[] parameter
			// instead of being spread over parameters.
			final Object[] argUnion = new Object[5];
			argUnion[0] = inst;
			argUnion[1] = acl;
			argUnion[2] = libDir;
			argUnion[3] = agentDir;
			argUnion[4] = props;

			sujiMain = createMethod.invoke(null, new Object[] { argUnion });
		} catch (final Throwable e) {
			panic(e, "error while creating suji main object: %s", e);
		}

		String initMsg;
		// Any failure in create has already panicked, so null here means create returned null.
		if (sujiMain != null) {
			initMsg = "LET'S GO";
		} else {
			initMsg = "CANNOT GO";
		}

		initialLog(initMsg + ". " + new Date());
	}

	/**
	 * A bad format or an argument mismatch yields a fallback text listing the format, each
	 * argument by index and the exception, instead of throwing.
	 */
	private static String formatWithoutException(String format, Object... args) {
		String s = null;

		try {
			s = String.format(format, args);
		} catch (Throwable t) {
			StringBuilder sb = new StringBuilder("error in format. ");
			sb.append(format);
			sb.append(' ');
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					sb.append(i);
					sb.append(": ");
					sb.append(args[i]);
				}
			}
			sb.append(" exception: ");
			sb.append(t);

			s = sb.toString();
		}
		return s;
	}

	/**
	 * Returns the canonical path of the directory that holds the class's jar or class root. It
	 * tries the protection domain's code source first and falls back to the class file's resource
	 * URL; it returns null when both fail.
	 */
	private static String getLocation(Class<?> c) {
		if (c == null)
			return null;

		try {
			URL codeSourceLocation = c.getProtectionDomain().getCodeSource().getLocation();
			if (codeSourceLocation != null) {
				return new File(codeSourceLocation.toURI()).getParentFile().getCanonicalPath();
			}
		} catch (Throwable e) {
			initialLog("location error. eception: %s error: %s", e.getClass().getName(), e.getMessage());
		}

		ClassLoader loader = c.getClassLoader();
		if (loader == null) {
			loader = ClassLoader.getSystemClassLoader();
		}
		if (loader == null) {
			return null;
		}
		String classFileName = c.getCanonicalName().replace(".", "/").concat(".class");
		URL classResource = loader.getResource(classFileName);

		if (classResource == null) {
			return null;
		}
		String url = classResource.toString();
		if (!url.endsWith(classFileName)) {
			return null;
		}

		String base = url.substring(0, url.length() - classFileName.length());
		String path;
		if (base.startsWith("jar:")) {
			// For example, "jar:file:/opt/lib/suji.jar!/" loses "jar:" and the trailing "!/",
			// leaving "file:/opt/lib/suji.jar", whose parent directory is "/opt/lib".
			path = base.substring("jar:".length(), base.length() - 2);
		} else {
			path = base;
		}

		try {
			return new File(new URL(path).toURI()).getParentFile().getCanonicalPath();
		} catch (Throwable e) {
			initialLog("location error. eception: %s error: %s", e.getClass().getName(), e.getMessage());
		}

		return null;
	}
}
