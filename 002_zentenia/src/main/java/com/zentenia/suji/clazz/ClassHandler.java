/*
 * Defines classes into a chosen class loader by calling ClassLoader's protected defineClass and
 * resolveClass through reflection; both methods are looked up once in the static block.
 * createWrapperClass first defines a template class in the original class's loader.
 * toDefine(Class, ClassLoader) defines the template's superclasses before the template itself.
 * createWrapperClass then generates wrapper bytes with WrapperCreator and defines them in that
 * same loader. toDefine(String, byte[], ClassLoader) returns a class the loader can already load
 * instead of defining it again. It returns null when the loader, either reflective method or the
 * bytes are missing.
 */
package com.zentenia.suji.clazz;

import ch.qos.logback.classic.Logger;

import com.zentenia.suji.Config;
import com.zentenia.suji.LogUtil;
import com.zentenia.suji.NameAndLoader;
import com.zentenia.suji.SujiMainBase;
import com.zentenia.suji.SujiUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class ClassHandler implements Opcodes {

	private static Logger logger = (Logger) SujiMainBase.instance.getLogger();

	/*
	 * public Statics
	 */
	static Method defineClassMethod;
	static Method resolveClassMethod;

	static {
		try {
			defineClassMethod = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class,
					int.class);
			resolveClassMethod = ClassLoader.class.getDeclaredMethod("resolveClass", Class.class);
			// Both methods are protected on ClassLoader, so without setAccessible each invoke
			// below would fail with IllegalAccessException.
			defineClassMethod.setAccessible(true);
			resolveClassMethod.setAccessible(true);
		} catch (NoSuchMethodException | SecurityException e) {
			// left null; toDefine then returns null
		}

	}

	public static Class<?> createWrapperClass(Class<?> templetWrapper, Class<?> orgClazz) {
		try {
			ClassLoader orgClazzCL = orgClazz.getClassLoader();
			// define templet
			Class<?> definedTemplet = toDefine(templetWrapper, orgClazzCL);
			if (definedTemplet == null) {
				// can't define templet wrapper
				logger.error("failed to create wrapper. class: {} templet: {}", orgClazz.getName(),
						templetWrapper.getName());
				return null;
			}

			// The internal name uses slashes, e.g. com/x/Foo gives com/x/Foo_BpmWrapper; toDefine
			// passes it through SujiUtil.toClassName before loading or defining it.
			String wpClssNm = Type.getInternalName(orgClazz) + "_BpmWrapper";
			WrapperCreator wc = new WrapperCreator(templetWrapper, orgClazz, wpClssNm);
			byte[] bytes = null;
			try {
				// If the first attempt throws and frames are not computed, create is run once more
				// with the same flags. With computed frames the error goes to the outer catch,
				// which logs it and returns null.
				bytes = wc.create(Config.asmWriterFlags);
			} catch (Exception e) {
				// retry once unless frames are computed
				if (Config.asmComputeFrames) {
					throw e;
				} else
					bytes = wc.create(Config.asmWriterFlags);
			}
			return toDefine(wpClssNm, bytes, orgClazzCL);
		} catch (Exception e) {
			LogUtil.shouldNotHappenException(logger, e, "failed to create wrapper. class: {} templet: {}",
					orgClazz.getName(), templetWrapper.getName());
			return null;
		}
	}

	public static Class<?> toDefine(Class<?> src, ClassLoader inLoader) throws ClassNotFoundException, Exception {
		Class<?> superCls = src.getSuperclass();
		// The method recurses up to Object so that parents are defined before children. A null at
		// any level makes the whole call return null.
		if(!superCls.getName().equals("java.lang.Object")) {
			Class<?> definedCls = toDefine(superCls, inLoader);
			if(definedCls==null) {
				return  null;
			}
		} 
		
		String srcNm = src.getName();
		// The bytes are read through the source class's own loader but are defined in inLoader.
		byte[] bytes = SujiUtil.getBytes(srcNm, src.getClassLoader());
		return toDefine(srcNm, bytes, inLoader);
	}

	/**
	 * call private method via reflection
	 * 
	 * @param name
	 * @param bytes
	 * @param cl
	 * @return
	 */
	public static Class<?> toDefine(String name, byte[] bytes, ClassLoader cl)
			throws ClassNotFoundException,Exception {
		if (cl == null || defineClassMethod == null || resolveClassMethod == null || bytes == null)
			return null;

		String className = SujiUtil.toClassName(name);
		try {
			// already loaded by cl
			Class<?> clazz = cl.loadClass(className);
			if(clazz!=null) return clazz;
		} catch (ClassNotFoundException e) {}
		try {
			logger.debug("[SUJI] define class {}", className);
			Class<?> definedCls = (Class<?>) defineClassMethod.invoke(cl, className, bytes, 0, bytes.length);
			if (definedCls == null)
				return null;

			// The class is linked straight after it is defined.
			resolveClassMethod.invoke(cl, definedCls);
			logger.debug("[SUJI] class {} is defined {}", NameAndLoader.toString(definedCls));
			return definedCls;
		} catch (InvocationTargetException e) {
			/* Cause Type */
			Throwable root = e.getCause();
			// Linking failures from missing dependencies are turned into ClassNotFoundException
			// for the caller. Any other cause is logged and rethrown wrapped in a plain Exception.
			if (root instanceof ClassNotFoundException) {
				// rethrow
				throw (ClassNotFoundException) root;
			} else if (root instanceof NoClassDefFoundError) { 
				// rethrow alternatively
				throw new ClassNotFoundException(root.getMessage(), root);
			}
			/* Cause is other type to report */			
			Logger logger = (Logger) SujiMainBase.instance.getLogger();
			LogUtil.shouldNotHappenException(logger, e, "Class definition error. class: {} loader: {} bytes: {}",
					className, cl, bytes.length);
			throw new Exception(root);
		} catch (Exception e) {
			Logger logger = (Logger) SujiMainBase.instance.getLogger();
			LogUtil.shouldNotHappenException(logger, e, "Class definition error. class: {} loader: {} bytes: {}",
					className, cl, bytes.length);
			throw e;
		}

	}

}
