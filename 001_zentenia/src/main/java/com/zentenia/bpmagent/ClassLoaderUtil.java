/*
 * Injects a jar's classes into a running class loader in three ways, mostly logging failures
 * through BpmBase.instance and returning false or null instead of throwing. addJarToClasspath
 * widens the loader's search path by reflection and chooses the route by loader kind.
 * addClassToClassLoader reads every .class entry into memory and defines each one through
 * ClassHandler, retrying classes whose dependencies are not yet defined. loadToClassLoader only
 * asks the loader to load each class the jar names, so the jar must already be reachable from that
 * loader, for example after addJarToClasspath.
 */
package com.zentenia.bpmagent;

import com.zentenia.bpmcommon.jar.JarFile;
import com.zentenia.java.util.ArrayList;
import com.zentenia.java.util.HashMap;
import com.zentenia.suji.SujiUtil;
import com.zentenia.suji.clazz.ClassHandler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.Map;

public class ClassLoaderUtil {
	private ClassLoaderUtil() {
	}

	/**
	 * Returns true only when the jar was attached to the loader; every other outcome is logged,
	 * except the JBoss case at info level, and returns false.
	 */
	public static boolean addJarToClasspath(ClassLoader classLoader, String jarName) {
		Class<?> loaderClazz = classLoader.getClass();

		if (classLoader instanceof URLClassLoader) {
			try {
				// addURL is protected on URLClassLoader, so it is looked up on that class and
				// opened with setAccessible; a runtime that denies this access throws, and the
				// catch turns that into false.
				final Method m = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
				m.setAccessible(true);
				// File.toURI resolves a relative jarName against the current working directory.
				m.invoke(classLoader, new File(jarName).toURI().toURL());
				return true;
			} catch (Throwable t) {
				BpmBase.instance.error("exception while adding to classpath. {}", t);
				return false;
			}
		} else if (loaderClazz.getName().equals("org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader")) {
			try {
				Method getManagerMethod = loaderClazz.getMethod("getClasspathManager", new Class<?>[0]);
				Class<?> managerClazz = getManagerMethod.getReturnType();
				Object servletLoaderManager = getManagerMethod.invoke(classLoader, new Object[0]);

				Method getDomainMethod = loaderClazz.getMethod("getDomain", new Class<?>[0]);
				Class<?> domainClazz = getDomainMethod.getReturnType();
				Object domain = getDomainMethod.invoke(classLoader, new Object[0]);

				ClassLoader osgiLoader = loaderClazz.getClassLoader();
				Class<?> bundleFileClazz = osgiLoader.loadClass("org.eclipse.osgi.baseadaptor.bundlefile.BundleFile");

				Class<?> zipBundleClazz = osgiLoader.loadClass("org.eclipse.osgi.baseadaptor.bundlefile.ZipBundleFile");
				Class<?> baseData = osgiLoader.loadClass("org.eclipse.osgi.baseadaptor.BaseData");

				Field entriesFd = managerClazz.getDeclaredField("entries");
				// The entry class comes from the array's component type, and its constructor is
				// matched by the bundle-file and domain types.
				Class<?> entryClazz = entriesFd.getType().getComponentType();

				entriesFd.setAccessible(true);
				Object[] oldEntries = (Object[]) entriesFd.get(servletLoaderManager);

				Constructor<?> zipBudleInit = zipBundleClazz.getConstructor(new Class[] { File.class, baseData });
				Object zipBundle = zipBudleInit.newInstance(new Object[] { new File(jarName), null });

				Constructor<?> entryInit = entryClazz.getConstructor(new Class[] { bundleFileClazz, domainClazz });
				Object newEntry = entryInit.newInstance(new Object[] { zipBundle, domain });

				// Arrays cannot grow, so a copy one longer is built; with 3 existing entries,
				// indexes 0 to 2 are copied and the jar's entry goes at index 3.
				Object newEntries = Array.newInstance(entryClazz, oldEntries.length + 1);

				System.arraycopy(oldEntries, 0, newEntries, 0, oldEntries.length);

				Array.set(newEntries, oldEntries.length, newEntry);

				// The field is replaced only after the new array is complete, so a failure in any
				// earlier step leaves the manager's entries as they were.
				entriesFd.set(servletLoaderManager, newEntries);
				return true;
			} catch (Throwable tt) {
				BpmBase.instance.error("error while preparing osgi. {}", tt);
				return false;
			}
		}
		else if (loaderClazz.getName().equals("org.jboss.modules.ModuleClassLoader")) {
			BpmBase.instance.info("initialization skipped. {}", SujiUtil.objShortInfo(classLoader));
			return false;
		}
		BpmBase.instance.warn("unexpected classloader type. does not support adding libraries. {}", SujiUtil.objShortInfo(classLoader));
		return false;
	}

	/**
	 * Returns the defined classes keyed by dotted name, or null when the jar is missing or
	 * unreadable, a definition fails, or a missing class is not among the jar's own classes.
	 */
	public static Map<String, Class<?>> addClassToClassLoader(ClassLoader classLoader, String jarName) {
		File jarFile = new File(jarName);

		if (!jarFile.exists()) {
			return null;
		}

		JarFile.Extractor extractor;
		try {
			extractor = (new JarFile(new File(jarName))).getExtractor();
		}
		catch (IOException e) {
			BpmBase.instance.error("exception while adding to classpath. {}", e);
			return null;
		}

		Map<String, byte[]> byteCodeMap = new HashMap<String, byte[]>();
		while (extractor.next()) {
			String name = extractor.getEntryName();

			if (name != null && name.endsWith(".class")) {
				// Drops the 6-character .class suffix and turns path separators into dots, so
				// com/x/Foo.class becomes com.x.Foo.
				name = name.substring(0, name.length() - 6).replace("/", ".").replace("\\", ".");
				try {
					byte[] bytes = extractor.extra();
					if (bytes == null) {
						throw new IOException("null bytes. class: " + name);
					}
					byteCodeMap.put(name, bytes);
				}
				catch (IOException e) {
					BpmBase.instance.error("exception while adding to classloader. {}", e);
					extractor.close();
					return null;
				}
			}
		}

		// Caps the passes at the class count; any class still undefined after that many passes is
		// left out of the returned map.
		int maxLoop = byteCodeMap.size();
		int loopCnt = 0;

		String className = null;
		byte[] bytes = null;

		Map<String, Class<?>> classMap = new HashMap<String, Class<?>>();
		// Each pass removes the classes it defines. Example: A needs B and comes first, so pass 1
		// fails A for B, keeps A and defines B, and pass 2 defines A.
		while ((byteCodeMap.size() > 0) && (++loopCnt <= maxLoop)) {
			Iterator<Map.Entry<String, byte[]>> binItor = byteCodeMap.entrySet().iterator();
			while (binItor.hasNext()) {
				Map.Entry<String, byte[]> source = binItor.next();

				className = source.getKey();
				bytes = source.getValue();
				try {
					Class<?> clazz = ClassHandler.toDefine(className, bytes,  classLoader);
					if (clazz != null) {
						classMap.put(className, clazz);
						binItor.remove();
					} else {
						// Classes already defined stay in the loader, but the caller gets null
						// instead of a map.
						return null;
					}
				} catch (ClassNotFoundException e) {
					// The message is taken as the missing class's name, with slashes turned into
					// dots to match the map keys.
					String nfcName = e.getMessage().replace("/", ".");

					// a dependency still waiting in the map is retried on the next pass
					if (!byteCodeMap.containsKey(nfcName)) {
						BpmBase.instance.error("exception while adding to classloader. class not found. {}", nfcName);
						return null;
					}
				} catch (Throwable t) {
					BpmBase.instance.error("exception while adding to classloader. {}", t.getMessage());
					return null;
				}
			}
		}
		return classMap;
	}


	/**
	 * Returns the dotted names the loader could load, in jar order; null when the jar is missing
	 * or cannot be opened, and an empty list when it holds no classes.
	 */
	public static ArrayList<String> loadToClassLoader(ClassLoader classLoader, String jarName) {
		File jarFile = new File(jarName);

		if (!jarFile.exists()) {
			return null;
		}

		JarFile.Extractor extractor;
		try {
			extractor = (new JarFile(new File(jarName))).getExtractor();
		}
		catch (IOException e) {
			BpmBase.instance.error("exception while adding to classpath. {}", e);
			return null;
		}

		ArrayList<String> classList = new ArrayList<String>();

		while (extractor.next()) {
			String name = extractor.getEntryName();

			if (name != null && name.endsWith(".class")) {
				name = name.substring(0, name.length() - 6).replace("/", ".").replace("\\", ".");
				classList.add(name);
			}
		}

		ArrayList<String> loadedList = new ArrayList<String>();

		if (classList.size() > 0) {
			Iterator<String> itor = classList.iterator();
			while (itor.hasNext()) {
				String name = itor.next();

				try {
					// Only ClassNotFoundException is absorbed; linkage errors such as
					// NoClassDefFoundError reach the caller.
					classLoader.loadClass(name);
					loadedList.add(name);
				} catch (ClassNotFoundException e) {
					// classes that cannot be loaded are left out of the result
				}
			}
		}

		return loadedList;
	}
}
