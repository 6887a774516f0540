package com.zentenia.bpmcommon.util;

import java.io.File;
import java.net.URL;

/** Where a class comes from. */
public class ClassUtil {

	/**
	 * The canonical directory that holds the jar (or classes root) of c. As AgentEntryPoint's
	 * location lookup: the code source first, then the class resource URL.
	 */
	public static String getLocation(Class<?> c) throws Exception {
		URL codeSourceLocation = c.getProtectionDomain().getCodeSource() == null ? null
				: c.getProtectionDomain().getCodeSource().getLocation();
		if (codeSourceLocation != null)
			return new File(codeSourceLocation.toURI()).getParentFile().getCanonicalPath();

		ClassLoader loader = c.getClassLoader();
		if (loader == null)
			loader = ClassLoader.getSystemClassLoader();
		String classFileName = c.getName().replace(".", "/").concat(".class");
		URL classResource = loader.getResource(classFileName);
		if (classResource == null)
			throw new Exception("class resource not found: " + classFileName);
		String url = classResource.toString();
		String base = url.substring(0, url.length() - classFileName.length());
		// "jar:file:/x/a.jar!/" gives file:/x/a.jar
		if (base.startsWith("jar:"))
			base = base.substring("jar:".length(), base.length() - 2);
		return new File(new URL(base).toURI()).getParentFile().getCanonicalPath();
	}
}
