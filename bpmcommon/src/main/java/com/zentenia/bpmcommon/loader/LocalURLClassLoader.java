package com.zentenia.bpmcommon.loader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.zentenia.bpmcommon.util.ClassUtil;

/** A class loader over the jars of a directory and its subdirectories. */
public class LocalURLClassLoader extends URLClassLoader {

	public LocalURLClassLoader(ClassLoader parent, String libDir) throws MalformedURLException {
		super(jars(new File(libDir)), parent);
	}

	private static URL[] jars(File dir) throws MalformedURLException {
		List<URL> urls = new ArrayList<URL>();
		addJars(dir, urls);
		return urls.toArray(new URL[urls.size()]);
	}

	/** The jars of dir by name, then those of its subdirectories. */
	private static void addJars(File dir, List<URL> urls) throws MalformedURLException {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File f : files) {
			if (f.isFile() && f.getName().endsWith(".jar"))
				urls.add(f.toURI().toURL());
		}
		for (File f : files) {
			if (f.isDirectory())
				addJars(f, urls);
		}
	}

	/**
	 * A loader over the jars beside the jar of c (with its ext and other subdirectories), on
	 * the system loader's parent so that it does not find those classes there first; null
	 * when that directory can't be read.
	 */
	public static ClassLoader getClassLoader(Class<?> c) {
		try {
			return new LocalURLClassLoader(ClassLoader.getSystemClassLoader().getParent(), ClassUtil.getLocation(c));
		} catch (Exception e) {
			return null;
		}
	}
}
