/*
 * Loads classes by name through a NameAndLoader's loader, and writes class bytes as .class files.
 * The files go under a "clzz" directory inside Config.repoDir, which the static block creates once
 * when this class is initialized.
 */
package com.zentenia.suji.clazz;

import ch.qos.logback.classic.Logger;

import com.zentenia.suji.Config;
import com.zentenia.suji.NameAndLoader;
import com.zentenia.suji.SujiUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ClassHelper {

	private static final String dumpDirPath;

	static {
		String dumpPath = new File(Config.repoDir).getAbsolutePath().concat("/clzz");
		File dumpDir = new File(dumpPath);
		if (!dumpDir.exists()) {
			dumpDir.mkdirs();
		}
		dumpDirPath = dumpDir.getAbsolutePath();
	}

	public static Class<?> getClass(NameAndLoader nl) {
		ClassLoader loader = nl.getLoader();
		if (loader == null) {
			// A null loader, as used for bootstrap classes, falls back to the system loader.
			loader = ClassLoader.getSystemClassLoader();
		}
		if (loader == null) {
			// give up
			return null;
		}
		try {
			return loader.loadClass(SujiUtil.toClassName(nl.name));
		} catch (ClassNotFoundException e) {
			return null;
		}

	}

	/**
	 * Writes the class bytes as a .class file under the dump directory
	 */
	public static void dumpToClass(Logger logger, String classFuleName, byte[] bytes) {
		FileOutputStream fos = null;
		BufferedOutputStream bis = null;
		try {
			// Dots become directory separators, e.g. "a.b.C" is written to <dump dir>/a/b/C.class;
			// missing parent directories are created first.
			String dumpPath = dumpDirPath.concat("/").concat(classFuleName.replace(".", "/")).concat(".class");
			File dumpClazz = new File(dumpPath);
			File dumpClazzDir = dumpClazz.getParentFile();
			if (!dumpClazzDir.exists()) {
				dumpClazzDir.mkdirs();

			}

			logger.debug("Dump to {}", dumpPath);
			fos = new FileOutputStream(dumpClazz);
			bis = new BufferedOutputStream(fos);
			bis.write(bytes);
			bis.flush();
		} catch (Throwable t) {
			// Every failure, including Errors, is only logged as a warning, so a failed dump never
			// reaches the caller.
			logger.warn("an error occurred while creating the dump class. {}",t.getMessage());			
		} finally {
			// Closing the buffered stream also closes fos; closing fos again afterwards has no
			// further effect.
			if (bis != null)
				try {
					bis.close();
				} catch (IOException e) {
				}
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
				}
		}
	}

}
