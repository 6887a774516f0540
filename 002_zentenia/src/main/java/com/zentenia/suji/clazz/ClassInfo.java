/*
 * Records, for one class name and loader, the internal names of its superclass and interfaces, the
 * library its class file came from, and a status bitmask that spans transform passes. One
 * constructor builds it from class-file header data and the other from a loaded Class. Both copy
 * the ancestor sets of super types already known to the shared handler, so ancestry checks become
 * set lookups. resolve relies on setResolved(false) having saved the status bits when a pass
 * began, and it moves traced methods gathered during the pass into the live map. Traced-method
 * maps are guarded by locking on the instance.
 */
package com.zentenia.suji.clazz;

import ch.qos.logback.classic.Logger;

import com.zentenia.java.util.HashMap;
import com.zentenia.java.util.HashSet;
import com.zentenia.suji.AgentClassLoader;
import com.zentenia.suji.Consts;
import com.zentenia.suji.LogUtil;
import com.zentenia.suji.NameAndLoader;
import com.zentenia.suji.SujiMain;
import com.zentenia.suji.SujiUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;

public class ClassInfo extends NameAndLoader {
	/* static variables */
	private static final String PREFIX_FILE = "file:";
	private static final String CLASS_EXT = ".class";
	private static final String RESOURCE_SEPARATOR = "!";
	private static final String OBJ_INTER_NAME = "java/lang/Object";
	private static final String URL_SPACE_CHAR = "%20";
	private static final String PROTOCOL_JRT = "jrt";
	/**
	 * Every instance shares this handler to look up super type infos, register metadata and get
	 * the logger.
	 */
	private static ClassInfoHandler cih = ClassInfoHandler.getHandler();

	/* constructor variables */
	public final boolean isInterface;
	public final boolean isAbstract;

	/* instance variables */
	/* ClassName */
	// - Internal SujiUtil.toInternalName()
	private HashSet<String> allSuperClassNames = null;
	private String directSuperClassName = null;
	private HashSet<String> allInterfaceNames = null;
	/**
	 * A subset of allInterfaceNames, because addDirectInterface always writes to both sets.
	 */
	private HashSet<String> directIfNames = null;

	private HashMap<String, String> annotations = null;

	/**
	 * Live map from signature (name plus descriptor) to traced method. getTracedMethod reads it
	 * without a lock, so resolve replaces the whole reference instead of changing the map in
	 * place.
	 */
	private HashMap<String, MethodInfo> dynamicTrMethods = null;
	/**
	 * Pending map filled by addTracedMethod during a pass. It is invisible to lookups until
	 * resolve swaps it in, and resolve resets it to null.
	 */
	private HashMap<String, MethodInfo> newDynmTrMethods = null;
	/**
	 * Counts methods injected in the current pass; resolve reads it to decide the injected bit and
	 * then resets it to 0.
	 */
	private short injectingMethodCnt = 0;

	private byte status = 0;
	/**
	 * Snapshot of status taken by setResolved(false), restored by resolve when the pass did not
	 * transform the class.
	 */
	private byte statusBak = 0;

	/**
	 * Major class-file version passed in by the visitor; stays -1 for instances built from a
	 * Class.
	 */
	private int classVer = -1;

	/* constructor */
	ClassInfo(String resourceName, ClassLoader loader, boolean isInterface, boolean isAbstract, String superNm, String[] ifNames, boolean register, int version) {
		// Super types are found only in the handler's cache here. When one is missing, this is
		// traced and its ancestors are left out, so later containment checks can return false for
		// them.
		super(resourceName, loader);
		this.classVer = version;
		final Logger logger = cih.logger;
		this.isInterface = isInterface;
		this.isAbstract = isAbstract;

		// An interface lists itself, so isAssignableFrom called with the same interface returns
		// true.
		if (isInterface)
			addInterface(this.name);

		if (superNm != null) {
			String superInterNm = SujiUtil.toInternalName(superNm);
			if (!superInterNm.equals(OBJ_INTER_NAME)) {
				setDirectSuperClass(superInterNm);
				ClassInfo superClsInfo = cih.takeClassInfo(superInterNm, loader);
				if (superClsInfo == null) {
					LogUtil.logTrace(logger, null, "[SUJI][ClassInfo] super class info not found. super: {}, class: {}",
								     superInterNm, this);
				}
				else {
					// The superclass info already holds its full ancestry, so one level of copying
					// gives the transitive closure.
					addSuperClasses(superClsInfo.getAllSuperClasses());
					addInterfaces(superClsInfo.getAllInterface());
				}
			}
		}

		if (ifNames != null && ifNames.length > 0) {
			for (int i = 0; i < ifNames.length; i++) {
				String ifInterNm = SujiUtil.toInternalName(ifNames[i]);
				addDirectInterface(ifInterNm);
				ClassInfo ifClsInfo = cih.takeClassInfo(ifInterNm, loader);
				if (ifClsInfo == null) {
					LogUtil.logTrace(logger, null, "[SUJI][ClassInfo] interface info not found. if: {}, class: {}",
								     ifInterNm, this);
				}
				else {
					// From an interface only its interface set is taken, since it adds no
					// superclasses.
					addInterfaces(ifClsInfo.getAllInterface());
				}
			}
		}

		if (register) {
			ResourceInfo libInfo = null;
			// A name ending in "]" gets no class-file lookup and is registered with a null
			// library.
			if (!this.name.endsWith("]")) {
				// For example, name "com/foo/Bar" gives resource "com/foo/Bar.class".
				String clazzResource = this.name + CLASS_EXT;
				libInfo = getLibInfo(clazzResource, loader);
			}
			cih.addMeta(this, libInfo);
			LogUtil.logTrace(logger, null, "[SUJI][ClassInfo] created from bytes: {} lib: {}", this, libInfo);
		}
	}

	/**
	 * The instance starts resolved. addIfAbsent creates missing super type infos recursively, so
	 * this path gets complete ancestor sets, unlike the bytes path.
	 */
	ClassInfo(Class<?> c, boolean redefine) {
		super(c.getName(), c.getClassLoader());
		setStatus(STATUS.resolved);

		isInterface = c.isInterface();
		isAbstract = Modifier.isAbstract(c.getModifiers());
		if (isInterface)
			addInterface(name);

		Class<?> superCls = c.getSuperclass();
		Class<?>[] ifClasses = c.getInterfaces();
		if (superCls != null) {
			String superInterNm = SujiUtil.toInternalName(superCls.getName());
			if (superInterNm.equals(OBJ_INTER_NAME) == false) {
				setDirectSuperClass(superInterNm);
				ClassInfo superInfo = cih.addIfAbsent(superCls, redefine);
				addSuperClasses(superInfo.getAllSuperClasses());
				addInterfaces(superInfo.getAllInterface());
			}
		}

		if (ifClasses != null && ifClasses.length > 0) {
			for (int i = 0; i < ifClasses.length; i++) {
				String ifInterNm = SujiUtil.toInternalName(ifClasses[i].getName());
				addDirectInterface(ifInterNm);
				ClassInfo directIfsInfo = cih.addIfAbsent(ifClasses[i], redefine);
				if (directIfsInfo != null)
					addInterfaces(directIfsInfo.getAllInterface());
			}
		}

		ResourceInfo libInfo = null;
		// Array classes get no library lookup.
		if (!c.isArray())
			libInfo = getLibInfo(this.name + CLASS_EXT, getLoader());
		cih.addMeta(this, libInfo);
		LogUtil.logTrace(cih.logger, null, "[SUJI][ClassInfo] created from class: {} lib: {}", this, libInfo);
		// The class is retransformed only after registration, so the transform can find this info
		// through the handler.
		if (redefine)
			SujiMain.instance.reTransform(this, "CIH");
	}

	/**
	 * Tries the given loader first, then the system loader, and returns null if neither finds the
	 * resource or parsing fails. A "jar:file:/app/lib/a.jar!/com/foo/Bar.class" URL has file part
	 * "file:/app/lib/a.jar!/com/foo/Bar.class". The "file:" prefix is skipped, the part up to "!"
	 * gives "/app/lib/a.jar", and the type becomes "jar" with that file's mtime and size.
	 */
	private ResourceInfo getLibInfo(String classFileName, ClassLoader loader) {
		URL url = null;
		if (loader != null) {
			try {
				url = loader.getResource(classFileName);
			} catch (Throwable t) {
				LogUtil.logWarn(cih.logger, null, "Failed to find resource[1]. loader: {} class: {}",
								SujiUtil.objShortInfo(loader), classFileName);
			}
		}
		if (url == null) {
			try {
				url = ClassLoader.getSystemResource(classFileName);
			} catch (Throwable t) {
				LogUtil.logWarn(cih.logger, null, "Failed to find resource[2]. loader: {} class: {}",
								SujiUtil.objShortInfo(loader), classFileName);
			}
		}
		if (url == null)
			return null;

		try {
			File lib = null;
			long modified = 0L;
			int size = 0;

			String rsFilePath = url.getFile();
			String type = url.getProtocol();

			// A jrt URL such as path "/java.base/java/lang/String.class" yields module
			// "/java.base/" with zero mtime and size, and no file checks.
			if (type != null && type.toLowerCase().equals(PROTOCOL_JRT)) {
				String path = url.getPath();
				String module;
				if (path.endsWith(classFileName)) {
					module = path.substring(0, path.length() - classFileName.length());
				} else {
					module = path;
				}
				return new ResourceInfo(module, type, 0, 0);
			}

			if (rsFilePath == null)
				return null;

			int begin = 0;
			if (rsFilePath.startsWith(PREFIX_FILE))
				begin = PREFIX_FILE.length();

			int spIdx = rsFilePath.indexOf(RESOURCE_SEPARATOR);
			if (spIdx > -1) {
				// Only "%20" is decoded; other percent escapes stay in the path.
				lib = new File(rsFilePath.substring(begin, spIdx).replace(URL_SPACE_CHAR, " "));
			}
			else if (rsFilePath.endsWith(CLASS_EXT)) {
				if (!rsFilePath.endsWith(classFileName)) {
					LogUtil.logWarn(cih.logger, null, "Unexpected resource. url: {} class: {}",
							url, classFileName);
					return null;
				}

				// In a class directory the mtime comes from the class file itself. It is kept when
				// lib turns out to be a directory, while size stays 0.
				File classFile = new File(rsFilePath);
				if (classFile.exists() && classFile.isFile()) {
					modified = classFile.lastModified();
				}

				// For example, "/app/classes/com/foo/Bar.class" gives lib "/app/classes/", which
				// then gets type "directory".
				lib = new File(rsFilePath.substring(begin, rsFilePath.length() - classFileName.length()).replace(URL_SPACE_CHAR, " "));
			}
			else {
				lib = new File(rsFilePath.replace(URL_SPACE_CHAR, " "));
			}

			if (lib == null || !lib.exists()) {
				LogUtil.logWarn(cih.logger, null, "Unknown lib. url: {} host: {} protocol: {} path: {} file: {} class: {}",
						url.toString(), url.getHost(), url.getProtocol(), url.getPath(), rsFilePath , classFileName);
				return null;
			}

			if (lib.isFile())
			{
				String name = lib.getName();
				int extIdx = name.lastIndexOf(".");
				if (extIdx > -1)
					type = name.substring(extIdx + 1).toLowerCase();
				modified = lib.lastModified();
				// The cast truncates lengths above the int range.
				size = (int)lib.length();
			}
			else if (lib.isDirectory())
			{
				type = "directory";
			}

			return new ResourceInfo(lib.getAbsolutePath(), type, modified, size);
		}
		catch (Throwable t) {
			LogUtil.logError(cih.logger, t, "Failed to find resource[3]. loader: {} class: {}",
					SujiUtil.objShortInfo(loader),  classFileName);
			return null;
		}
	}

	/* standard method */
	public String toString() {
		// With no status bits set, the plain name form is returned without the braces.
		if (status == 0)
			return super.toString();
		else
			return new StringBuilder(super.toString()).append("{ ")
												.append(isResolved() ? "resolved " : "")
												.append(isTransformed() ? "transformed ":"")
												.append(isInjected() ? "injected ":"")
												.append("}")
												.toString();
	}

	/* member method */
	public Method[] getMethods() {
		Class<?> clazz = getClassInstance();
		if (clazz == null)
			return null;
		return clazz.getMethods();
	}

	public Method[] getDeclaredMethods() {
		Class<?> clazz = getClassInstance();
		if (clazz == null)
			return null;
		return clazz.getDeclaredMethods();
	}

	/**
	 * Both parts are trimmed before they are joined, so the key matches MethodInfo.getSignature
	 * only if that value is built the same way.
	 */
	public MethodInfo getTracedMethod(String name, String desc) {
		return getTracedMethod(name.trim() + desc.trim());
	}

	public MethodInfo getTracedMethod(String signature) {
		if (dynamicTrMethods == null)
			return null;
		return dynamicTrMethods.get(signature);
	}

	/**
	 * Stack data from the live entry with the same signature is carried over, so it survives a
	 * retransform. The new info waits in the pending map until resolve.
	 */
	public void addTracedMethod(MethodInfo info) {
		String sig = info.getSignature();
		synchronized (this) {
			if (newDynmTrMethods == null)
				newDynmTrMethods = new HashMap<>();
			if (dynamicTrMethods != null) {
				MethodInfo preInfo = dynamicTrMethods.get(sig);
				if (preInfo != null) {
					info.setStack(preInfo.getStack());
					info.setStackTime(preInfo.getStackTime());
				}
			}
			newDynmTrMethods.put(sig, info);
		}
	}

	/**
	 * Returns null rather than an empty array when nothing is traced.
	 */
	public MethodInfo[] getTracedMethods() {
		synchronized (this) {
			if (dynamicTrMethods == null || dynamicTrMethods.size() == 0)
				return null;
			MethodInfo[] traced = new MethodInfo[dynamicTrMethods.size()];
			dynamicTrMethods.values().toArray(traced);
			return traced;
		}
	}

	/**
	 * This counter is not synchronized and is held in a short.
	 */
	public void countInjectingMethod() {
		injectingMethodCnt++;
	}

	public int injectingMethodCount() {
		return injectingMethodCnt;
	}

	/**
	 * Ends a transform pass and does nothing while still resolved. Injected is set only if the
	 * pass counted injected methods, and then the pending traced methods replace the live ones.
	 * Without a transform, the bits saved by setResolved(false) come back, with resolved set.
	 */
	public void resolve(Consts.TransformLogTag mode) {
		if (isResolved())
			return;
		setResolved(true);
		if (isTransformed()) {
			// The pending map becomes live only when the pass counted injected methods; an empty
			// pending map leaves no live map.
			if (injectingMethodCnt > 0) {
				setInjected(true);
				synchronized (this) {
					if (newDynmTrMethods != null && newDynmTrMethods.size() > 0)
						dynamicTrMethods = newDynmTrMethods;
					else
						dynamicTrMethods = null;
				}
			} else {
				dynamicTrMethods = null;
				setInjected(false);
			}
		}
		else {
			// Restores the bits saved before the pass, including a previous injected bit, then
			// sets resolved again.
			status = statusBak;
			setResolved(true);
		}

		injectingMethodCnt = 0;
		newDynmTrMethods = null;
		// Takes a new snapshot so the next setResolved(false) starts from the resolved state.
		statusBak = status;
		if (isInjected())
			LogUtil.logDebug(cih.logger, null,
					"[SUJI][{}] resolved. {}", mode, this);
		else
			LogUtil.logTrace(cih.logger, null,
					"[SUJI][{}] resolved. {}", mode, this);
	}

	public String getDirectSuperClass() {
		if (directSuperClassName == null) return null;
		return directSuperClassName;
	}

	/**
	 * Returns a new array each call, or null when there are none.
	 */
	public String[] getDirectInterface() {
		if (directIfNames == null || directIfNames.size() == 0) return null;
		return directIfNames.toArray(new String[directIfNames.size()]);
	}

	public String getClassLoaderName() {
		ClassLoader loader = super.getLoader();
		if (loader == null)
			return null;
		return SujiUtil.objShortInfo(loader);
	}

	public Class<?> getClassInstance() {
		return ClassHelper.getClass(this);
	}

	/* private method */
	/* ClassName */
	// - Internal SujiUtil.toInternalName()
	private void addInterfaces(String[] names) {
		// Names are normalized with toInternalName on insert and on lookup, so dotted and slashed
		// forms of a name match.
		if (names == null) return;
		if (allInterfaceNames == null) allInterfaceNames = new HashSet<>();
		for (String name : names) {
			allInterfaceNames.add(SujiUtil.toInternalName(name));
		}
	}

	private void addInterface(String name) {
		if (name == null) return;
		if (allInterfaceNames == null) allInterfaceNames = new HashSet<>();
		allInterfaceNames.add(SujiUtil.toInternalName(name));
	}

	public boolean containInterface(String name) {
		if (allInterfaceNames == null) return false;
		if (name == null) return false;
		return allInterfaceNames.contains(SujiUtil.toInternalName(name));
	}

	public boolean containInterface(String[] names) {
		if (allInterfaceNames == null ||
			allInterfaceNames.size() == 0 ||
			names == null) return false;
		for (String name : names) {
			if (allInterfaceNames.contains(SujiUtil.toInternalName(name))) return true;
		}
		return false;
	}

	public boolean containDirectInterface(String[] names){
		if (directIfNames == null ||
			directIfNames.size() == 0 ||
			names == null) return false;
		for (String name : names) {
			if (directIfNames.contains(SujiUtil.toInternalName(name))) return true;
		}
		return false;
	}

	public String[] getAllInterface() {
		if (allInterfaceNames == null || allInterfaceNames.size() == 0) return null;
		return allInterfaceNames.toArray(new String[allInterfaceNames.size()]);
	}

	private void addDirectInterface(String name) {
		if (name == null) return;
		String interNm = SujiUtil.toInternalName(name);
		if (directIfNames == null) directIfNames = new HashSet<>();
		directIfNames.add(interNm);
		if (allInterfaceNames == null) allInterfaceNames = new HashSet<>();
		allInterfaceNames.add(interNm);
	}

	private void addSuperClasses(String[] names) {
		if (names == null) return;
		if (allSuperClassNames == null) allSuperClassNames = new HashSet<>();
		for (String name : names) {
			allSuperClassNames.add(SujiUtil.toInternalName(name));
		}
	}

	/**
	 * Despite the parameter name, this checks a single class name.
	 */
	public boolean containSuperClass(String names) {
		if (allSuperClassNames == null) return false;
		if (names== null) return false;
		return allSuperClassNames.contains(SujiUtil.toInternalName(names));
	}

	/**
	 * Returns true as soon as any given name is a recorded superclass.
	 */
	public boolean containSuperClass(String[] names) {
		if (allSuperClassNames == null ||
			allSuperClassNames.size() == 0 ||
			names == null) return false;
		for (String name : names) {
			if (allSuperClassNames.contains(SujiUtil.toInternalName(name))) return true;
		}
		return false;
	}

	public String[] getAllSuperClasses() {
		if (allSuperClassNames == null || allSuperClassNames.size() == 0) return null;
		return allSuperClassNames.toArray(new String[allSuperClassNames.size()]);
	}

	private void setDirectSuperClass(String name) {
		if (name == null) return;
		directSuperClassName = SujiUtil.toInternalName(name);
		if (allSuperClassNames == null) allSuperClassNames = new HashSet<>();
		allSuperClassNames.add(directSuperClassName);
	}

	public boolean isDestroyed() {
		return !isValid();
	}

	public boolean isBootClass() {
		return isBootClassLoader;
	}

	/**
	 * A class counts as internal only when the agent's own loader loaded it; boot classes never
	 * do.
	 */
	public boolean isInternalClass() {
		if (isBootClass()) return false;
		return getLoader() instanceof AgentClassLoader;
	}

	/**
	 * Independent bits combined in status. For example, 0x05 means resolved and injected.
	 */
	public interface STATUS {
		byte resolved	= 0x01;
		byte transformed= 0x02;
		byte injected	= 0x04;
	}

	public boolean isResolved() { return isStatus(STATUS.resolved); }
	public void setResolved(boolean resolved) {
		if (resolved) {
			setStatus(STATUS.resolved);
		} else {
			// The snapshot is taken before resolved and transformed are cleared; the injected bit
			// is left as it was.
			statusBak = status;
			unSetStatus(STATUS.resolved);
			unSetStatus(STATUS.transformed);
		}
	}
	public boolean isTransformed() { return isStatus(STATUS.transformed); }
	public void setTransformed(boolean transformed) {
		if (transformed) {
			setStatus(STATUS.transformed);
		} else {
			unSetStatus(STATUS.transformed);
		}
	}
	public boolean isInjected() { return isStatus(STATUS.injected); }
	public void setInjected(boolean injected) {
		if (injected)
			setStatus(STATUS.injected);
		else
			unSetStatus(STATUS.injected);
	}
	private boolean isStatus(byte option) { return (status & option) != 0; }
	private void setStatus(byte option) { status |= option; }
	/**
	 * XOR runs only when the bit is set, so this clears the bit and never turns it on.
	 */
	private void unSetStatus(byte option) { if (isStatus(option)) status ^= option; }

	public HashMap<String, String> getAnnotations() {
		return this.annotations;
	}

	public void setAnnotations(HashMap<String, String> annotations) {
		this.annotations = annotations;
	}

	public int getClassVersion() {
		return this.classVer;
	}

	public void setClassVersion(int ver) {
		this.classVer = ver;
	}

	/**
	 * For example, when this is interface java/util/List and the argument's interface set holds
	 * java/util/List, the result is true. For a class it checks the argument's superclass set, so
	 * the same class passed as argument returns false.
	 */
	public boolean isAssignableFrom(ClassInfo clazz) {
		if (this.isInterface) {
			if (clazz.containInterface(this.name))
				return true;
		} else {
			if (clazz.containSuperClass(this.name))
				return true;
		}
		return false;
	}
}
