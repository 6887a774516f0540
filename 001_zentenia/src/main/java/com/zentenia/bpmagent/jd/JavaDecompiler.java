package com.zentenia.bpmagent.jd;

import com.zentenia.bpmcommon.util.FileUtil;
import com.zentenia.suji.SujiUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JavaDecompiler {
	
	public static String getCLISource(String clazzPath) {
		String source = JDCliHelper.decompile(clazzPath);
	    	
	    if(source == null) {
	    	return null;
	    }
	
	    return source;
	}
	
	public static String getCLISource (ClassLoader classLoader, String className, String classGenDir) throws Exception {
		// Both the resource name and the on-disk path are built from this internal name plus
		// .class.
		String internalName = SujiUtil.toInternalName(className);

		// print file from classLoader.
		InputStream resource = null;
		OutputStream clazz = null;
		try {
			String resourceName = internalName + ".class";

			if (classLoader != null) {
				resource = classLoader.getResourceAsStream(resourceName);
			}

			// When the given class loader doesn't return the resource, fall back to the system class loader.
			if (resource == null) {
				resource = ClassLoader.getSystemResourceAsStream(resourceName);
				// Failing both the given loader and the system loader raises a plain Exception
				// naming the class, the resource and the loader.
				if (resource == null) {
					throw new Exception(String.format("resource not found. class: %s, resouce: %s, loader: %s", className, resourceName, String.valueOf(classLoader)));
				}
			}

			// write file
			File classFile = null;
			// Exactly one slash goes between classGenDir and the internal name, so "/tmp/gen" and
			// "/tmp/gen/" produce the same file.
			if (!classGenDir.endsWith("/")) {
				classFile = new File(classGenDir + "/" + internalName + ".class");
			} else {
				classFile = new File(classGenDir + internalName + ".class");
			}

			File pDir = classFile.getParentFile();
			if(pDir != null && !pDir.exists()) {
				if(!pDir.mkdirs()) {
					if(!pDir.canWrite()) {
						throw new Exception("Cannot create directory. write permission required. " + pDir.getAbsolutePath());
					}
					
					throw new Exception("Cannot create directory. " + pDir.getAbsolutePath());
				}
			}

			// The file is opened with append set to false, so an earlier copy of the same class is
			// overwritten.
			clazz = new FileOutputStream(classFile, false);
			FileUtil.transfer(resource, clazz);

			// collect decompiled data
			if(classFile.exists()) {
				return getCLISource(classFile.getAbsolutePath());
			}
			
			throw new Exception(String.format("failed to create class. class: %s, classfile: %s", className, classFile.getAbsolutePath()));
		} catch (IOException e) {
			// IOExceptions are wrapped in a plain Exception; both streams are closed in finally,
			// and errors from close are ignored.
			throw new Exception(e);
		} finally {
			try {
				if (clazz != null) {
					clazz.close();
				}
			} catch (IOException e) {
			}

			try {
				if (resource != null) {
					resource.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public static String getJADSource(ClassLoader classLoader, String className) {
		return JADCoreHelper.decompile(classLoader, className);
	}
}
