/*
 * Builds and caches wrapper objects around arbitrary targets, and flattens class hierarchies. wrap
 * asks ClassHandler for one generated wrapper class per target class, keeps that class's
 * constructor in a synchronized map shared by all callers, and hands back the unwrapped target
 * whenever generation, constructor lookup or instantiation fails. getAllInterface and
 * getAllSuperClass walk the hierarchy recursively.
 */
package com.zentenia.bpmagent.util;

import com.zentenia.bpmagent.Bpm;
import com.zentenia.java.util.HashMap;
import com.zentenia.java.util.HashSet;
import com.zentenia.suji.clazz.ClassHandler;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.Map;

public class BpmClassHelper {
	private static final Bpm bpm = Bpm.instance;
	/**
	 * Maps a target class to the wrapper constructor that takes the template's single constructor
	 * parameter; a null value marks a target class for which no wrapper was made.
	 */
	private static final Map<Class<?>, Constructor<?>> wpConstructorMap = Collections.synchronizedMap(new HashMap<>());
	
	public static Object wrap(Class<?> templet, Object targetObj) {
		if(targetObj == null) return null;
		Class<?> targetClzz = targetObj.getClass();
		// An object whose class name ends in _BpmWrapper is returned as is, so wrapping an already
		// wrapped object never nests wrappers.
		if(targetClzz.getName().endsWith("_BpmWrapper")) return targetObj;
		Constructor<?> wpConstructor = wpConstructorMap.get(targetClzz);
		if(wpConstructor == null) {
			// The second lookup under the lock means two threads that miss the cache together
			// generate the wrapper class only once.
			synchronized (wpConstructorMap) {
				wpConstructor = wpConstructorMap.get(targetClzz);
				if(wpConstructor == null) {
					try {
						Class<?> wrapperClazz = ClassHandler.createWrapperClass(templet, targetClzz);
						if(wrapperClazz != null) {
							Constructor<?>[] srcConstructors = templet.getConstructors();
							
							if(srcConstructors == null || srcConstructors.length ==0) {
								wpConstructorMap.put(targetClzz, null);
								bpm.error("can not create a wrapper class. no constructor in source. templet: {}", templet.getName());
								return targetObj;
							}
							
							// Only the first public constructor of the template is used, and it
							// must take exactly one parameter; the wrapper constructor with the
							// same parameter types is the one later invoked with the target.
							Class<?>[] initParamTypes = srcConstructors[0].getParameterTypes();
							if(initParamTypes == null || initParamTypes.length != 1) {
								wpConstructorMap.put(targetClzz, null);
								bpm.error("can not create a wrapper class. invalid constructor. templet: {}", templet.getName());
								return targetObj;
							}
							wpConstructor = wrapperClazz.getConstructor(initParamTypes);
							wpConstructorMap.put(targetClzz, wpConstructor);
							bpm.info("generated wrapper class. target: {} wrapper: {} templetc: {}", targetObj.getClass().getName(), wrapperClazz.getName(), templet.getName());
						}
					}catch(Throwable t) {
						wpConstructorMap.put(targetClzz, null);
						bpm.exception(t, "can not create a wrapper class. target: {} templet: {}", targetObj.getClass().getName(), templet.getName());
						return targetObj;					
					}
				} 
			}
		}
		// Still null here when ClassHandler returned no wrapper class.
		if(wpConstructor == null) return targetObj;
		try {
			return wpConstructor.newInstance(targetObj);
		}catch(Throwable t) {
			bpm.exception(t, "cannot create wrapper object. {}", wpConstructor.getDeclaringClass());
		}
		return targetObj;
	}
	/**
	 * Collects the interfaces of the superclasses, the class's own interfaces and their
	 * superinterfaces, plus the class itself if it is an interface. For class A extends Object
	 * implements Runnable, the Object call yields an empty array and the Runnable call yields
	 * {Runnable}, so the result is {Runnable}, in no fixed order.
	 */
	public static Class<?>[] getAllInterface(Class<?> clazz) {
		HashSet<Class<?>> ifsList = null;
		Class<?> supers = clazz.getSuperclass();
		if(supers != null) {
			ifsList = new HashSet<>();
			Class<?>[] superIfs = getAllInterface(supers);
			for(int i =0; i < superIfs.length; i++) {
				ifsList.add(superIfs[i]);
			}
		}
		
		Class<?>[] myIfs = clazz.getInterfaces();
		if(myIfs != null) {
			if(ifsList == null) {
				ifsList = new HashSet<>();
			} 
			for(int i =0; i < myIfs.length; i++) {
				ifsList.add(myIfs[i]);
				Class<?>[] superIfs = getAllInterface(myIfs[i]);
				for(int j =0; j < superIfs.length; j++) ifsList.add(superIfs[j]);
			}
		}
		if(ifsList != null) {
			// An interface is listed with the interfaces it extends.
			if(clazz.isInterface()) ifsList.add(clazz);
			return ifsList.toArray(new Class[ifsList.size()]);
		}
		return null;
	}

	/**
	 * Returns superclasses nearest first, ending with Object, or null when there is none (Object,
	 * interfaces, primitives); for ArrayList the result is {AbstractList, AbstractCollection,
	 * Object}.
	 */
	public static Class<?>[] getAllSuperClass(Class<?> clazz) {
		Class<?> directSuper = clazz.getSuperclass();
		if(directSuper == null) return null;
		Class<?>[] supers = getAllSuperClass(directSuper);
		if(supers == null) return new Class[] {directSuper};
		Class<?>[] allSupers = new Class[supers.length+1];
		allSupers[0] = directSuper;
		System.arraycopy(supers, 0, allSupers, 1, supers.length);
		return allSupers;
	}
}
