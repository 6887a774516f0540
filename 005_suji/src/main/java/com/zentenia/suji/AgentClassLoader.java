/*
 * Builds a class loader over jar files kept under a library home directory and can load every
 * class in chosen jars ahead of use. The constructor resolves the home directory and adds the jars
 * found in its "ext" subdirectory. add() then registers further jars or directories of jars,
 * resolving relative paths against the home. The preLoad methods walk the URLs registered so far,
 * filter them by jar-name suffix, and load each class entry listed by AgentUtil.getEntryList.
 * Class lookups prefer these jars over the parent loader.
 */
package com.zentenia.suji;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AgentClassLoader extends URLClassLoader {

	private boolean verbose = false;
	/**
	 * Matches a leading drive letter and colon followed by a slash or backslash, as in "C:\" or
	 * "c:/", or a leading "/". Any path that does not match is treated as relative to libHomePath.
	 */
	private Pattern absolutePattern;

	/**
	 * Null when the home directory is missing or unreadable; the constructor then passes a null
	 * ext path to add, which returns at once.
	 */
	private final String libHomePath;

	public AgentClassLoader(String libHome, boolean verbose) {
		super(new URL[0]);
		// A null home falls back to the current directory ".".
		libHome = libHome == null ? "." : libHome;

		File libDir = new File(libHome);

		if (libDir.exists() && libDir.canRead()) {
			this.libHomePath = libDir.getAbsolutePath();
		} else {
			AgentEntryPoint.initialLog("[ACL] error: %s path: %s", "The path does not exist or do not have permission", libHome);
			this.libHomePath = null;
		}

		this.verbose = verbose;
		absolutePattern = Pattern.compile("^([a-zA-Z]+:[\\/\\\\]|\\/)");

		// For example, a home of "/opt/lib" gives "/opt/lib/ext", and every jar directly inside it
		// joins the search path.
		String extPath = libHomePath == null ? null : libHomePath.concat("/ext");
		try {
			add(extPath);
		} catch (IOException e) {
			AgentEntryPoint.initialLog("[ACL] error: %s path: %s", e.getMessage(), extPath);
		}
	}

	public void add(String path) throws IOException {

		if (path == null) {
			return;
		}
		String _path = path.trim();
		Matcher abMatcher = this.absolutePattern.matcher(_path);

		if (!abMatcher.find()) {
			// For example, "asm/5.2/asm-5.2.jar" with home "/opt/lib" becomes
			// "/opt/lib/asm/5.2/asm-5.2.jar".
			_path = this.libHomePath.concat("/").concat(_path);
		}

		try {
			File resource = new File(_path);
			// A path that does not exist is skipped without error, so a listed jar that is absent
			// costs nothing.
			if (!resource.exists()) {
				return;
			}

			if (!resource.canRead()) {
				throw new IOException("The file does not exist or do not have permission.");
			}

			// Only direct children whose path ends in ".jar" (case-sensitive) are added;
			// subdirectories and other files are ignored.
			if (resource.isDirectory()) {
				File[] libs = resource.listFiles();
				if (libs != null && libs.length > 0) {

					for (File lib : libs) {
						if (lib.isFile() && lib.getAbsolutePath().endsWith(".jar")) {
							addURL(lib.toURI().toURL());
						}
					}
				}
			} else {
				if (resource.getAbsolutePath().endsWith(".jar")) {
					addURL(resource.toURI().toURL());
				}
			}
		} catch (Exception e) {
			AgentEntryPoint.initialLog("[ACL] error: %s path: %s", e.getMessage(), path);
			throw new IOException(e.getMessage() + " " + path);
		}
	}

	public void preLoadAll() {
		URL[] jarUrls = super.getURLs();
		for (int idx = -1; ++idx < jarUrls.length;) {
			String jarPath = jarUrls[idx].getPath();
			preLoad(jarPath);
		}
	}

	/**
	 * Preloads every registered jar except those whose URL path ends with one of the excluded
	 * names; a null array excludes nothing.
	 */
	public void preLoadWithOut(String[] excludeJarNames) {
		URL[] jarUrls = super.getURLs();
		for (int idx = -1; ++idx < jarUrls.length;) {
			String jarPath = jarUrls[idx].getPath();
			if (excludeJarNames != null) {
				boolean isLoad = true;
				for (String jarName : excludeJarNames) {
					if (jarPath.endsWith(jarName)) {
						isLoad = false;
						break;
					}
				}
				if (!isLoad) {
					continue;
				}
			}

			this.preLoad(jarPath);
		}
	}

	/**
	 * The inverse filter: only jars whose URL path ends with a listed name are preloaded, and a
	 * null array preloads all of them.
	 */
	public void preLoad(String[] jarNames) {

		URL[] jarUrls = super.getURLs();
		for (int idx = -1; ++idx < jarUrls.length;) {
			String jarPath = jarUrls[idx].getPath();
			if (jarNames != null) {
				boolean isLoad = false;
				for (String jarName : jarNames) {
					if (jarPath.endsWith(jarName)) {
						isLoad = true;
						break;
					}
				}
				if (!isLoad) {
					continue;
				}
			}

			this.preLoad(jarPath);
		}
	}

	private void preLoad(String jarPath) {
		AgentEntryPoint.initialLog("[ACL][Preload] load : %s", jarPath);
		String[] classList = AgentUtil.getEntryList(jarPath);
		if (classList == null) {
			AgentEntryPoint.initialLog("[ACL][Preload] aborted. no entry : %s", jarPath);
			return;
		}

		for (int idx = -1; ++idx < classList.length;) {
			// Turns an entry name into a binary class name, e.g. "com/x/Foo.class" becomes
			// "com.x.Foo". Non-class entries and module-info.class are skipped.
			if (classList[idx].endsWith(".class") && !classList[idx].equals("module-info.class")) {
				String className = classList[idx].substring(0, classList[idx].length() - ".class".length()).replaceAll("/", ".");

				if (this.verbose) {
					AgentEntryPoint.initialLog("[ACL][Preload] %s (%s)", className, jarPath);
				}

				// Each failure is confined to its own class and logged only when verbose, so one
				// bad class does not stop the rest of the jar.
				try {
					this.loadClass(className);
				} catch (ClassNotFoundException cnfe) {
					if (this.verbose) {
						AgentEntryPoint.initialLog("[ACL][Preload] not found : %s (%s)", className, jarPath);
					}
				} catch (NoClassDefFoundError ncdfe) {
					if (this.verbose) {
						AgentEntryPoint.initialLog("[ACL][Preload] not found : %s (%s)", className, jarPath);
					}
				} catch (UnsupportedClassVersionError e) {
					if (this.verbose) {
						AgentEntryPoint.initialLog("[ACL][Preload] unsupported class version : %s (%s)", className, jarPath);
					}
				} catch (Throwable t) {
					if (this.verbose) {
						AgentEntryPoint.initialLog("[ACL][Preload] internal error : %s (%s)", className, jarPath);
					}
				}
			}
		}

		AgentEntryPoint.initialLog("[ACL][Preload] loaded: %s", jarPath);
	}

	/**
	 * Synchronized on the loader, and findLoadedClass returns a class defined earlier, so repeated
	 * requests never define the same name twice.
	 */
	@Override
	public synchronized Class<?> loadClass(String name) throws ClassNotFoundException {
		Class<?> loadedClass = findLoadedClass(name);

		if (loadedClass == null) {
			// look in this loader's own jars first, then delegate to the parent
			try {
				loadedClass = findClass(name);
			} catch (ClassNotFoundException e) {
			}

			if (loadedClass == null) {
				loadedClass = super.loadClass(name);
			}
		}

		return loadedClass;

	}
}
