/*
 * Sets up a Java instrumentation agent and acts as its class-file transformer. Each create method
 * loads configuration and the logger, records the public instance methods and public static fields
 * of a configured user main class as ASM descriptors, and builds the instance with its rules. The
 * Instrumentation variant also extends the boot class path, creates the user main object by
 * reflection, registers the transformer and can retransform classes that are already loaded.
 * transform and inject apply the matching enabled rules through RuleCV, and relay rules for
 * non-final methods to superclasses, redefining or retransforming those already loaded. Relayed
 * rules wait, keyed by class name, until that class is next injected.
 */
package com.zentenia.suji;

import ch.qos.logback.classic.Logger;

import com.zentenia.java.util.ArrayList;
import com.zentenia.java.util.HashMap;
import com.zentenia.java.util.HashSet;
import com.zentenia.java.util.concurrent.ConcurrentHashMap;
import com.zentenia.suji.Consts.ReTransformMode;
import com.zentenia.suji.Consts.ReTransformSync;
import com.zentenia.suji.Consts.TransformLogTag;
import com.zentenia.suji.clazz.ClassInfo;
import com.zentenia.suji.clazz.ClassInfoCV;
import com.zentenia.suji.clazz.ClassInfoHandler;
import com.zentenia.suji.clazz.ResourceInfo;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;

public class SujiMain extends SujiMainBase {

	/**
	 * The constructor assigns this field. SujiMainBase.instance, which both create methods check,
	 * is a separate field that this one hides.
	 */
	public static SujiMain instance = null;
	
	/**
	 * Lighter setup without Instrumentation. It merges YAML from conf with the system YAML,
	 * initializes Config and the logger, inspects the user main class through Class.forName, and
	 * reads rules from the rule argument. It returns null on any failure, or when
	 * SujiMainBase.instance is already set.
	 */
	public static SujiMainBase create(String conf, String rule) {
		Logger logger = null;
		try {
			if(SujiMainBase.instance != null) {
				AgentEntryPoint.initialLog("%s.instance already created.", SujiMainBase.class.getName());
				return null;
			}
			
			Map<String, Object> yamlMap = YamlHelper.getYaml(conf);
			Map<String, Object> sysYamlMap = YamlHelper.getSystemYaml();
			if(sysYamlMap != null) {
				// putAll lets system YAML values replace conf values that have the same key.
				yamlMap.putAll(sysYamlMap);
			}
			
			Config.init(yamlMap);
			AgentEntryPoint.initialLog("finished loading config.");			
			
			logger = LogUtil.setUpLogger("suji", LogUtil.getLogLevel(Config.logLevel),  
					Config.logMaxFileSize, Config.logTotalSize, Config.logMaxHistory, false);
			logger.info("suji logger initialized.");
			
			ClassInfoHandler cih = ClassInfoHandler.getHandler();
			cih.setLogger(logger);
			
			Class<?> userMainClass = null;
			// Keys are bare method names. Overloaded public instance methods would collide on a
			// key, so they abort setup at the duplicate check below.
			HashMap<String, String> userMainClassMethods = new HashMap<>();
			HashMap<String, String> userMainClassStaticFields = new HashMap<>();
			
			try {
				userMainClass = Class.forName(Config.userMainClassnameCL);
				
				Method[] methods = userMainClass.getDeclaredMethods(); 
				
				for(Method m : methods) {
					int modifiers = m.getModifiers();
					// Only public, non-static methods are recorded; static methods and non-public
					// ones are ignored.
					if((modifiers & Modifier.PUBLIC) != 0 && (modifiers & Modifier.STATIC) == 0) {
						String name = m.getName();						
						if(userMainClassMethods.containsKey(name)) {
							logger.error("duplicate method name not allowed in user main. {}", name);
							return null;
						}						
						// The descriptor records parameter and return types. For example, a method
						// void log(String s) yields "(Ljava/lang/String;)V".
						org.objectweb.asm.commons.Method asmMethod = org.objectweb.asm.commons.Method.getMethod(m);						
						userMainClassMethods.put(name, asmMethod.getDescriptor());
					}					
				}
				
				Field[] fields = userMainClass.getDeclaredFields();
				for(Field f : fields) {
					int modifiers = f.getModifiers();
					// Only fields that are both public and static are kept. An int field maps to
					// "I" and a String field to "Ljava/lang/String;".
					if((modifiers & Modifier.PUBLIC) != 0 && (modifiers & Modifier.STATIC) != 0) {
						userMainClassStaticFields.put(f.getName(), Type.getDescriptor(f.getType()));
					}
				}				
				
				logger.info("user main class's method/field info constructed. class: {},"
						+ " {} methods, {} static fields.", 
						userMainClass.getName(), userMainClassMethods.size(), userMainClassStaticFields.size());			
			} catch (Throwable t) {				
				AgentEntryPoint.panic(t, "unexpected error while preparing user main object of type %s, exception: %s", 
						Config.userMainClassnameCL, t);				
				return null;
			}
			
			// No Instrumentation is passed here, so inst stays null for this instance.
			SujiMain sm = new SujiMain(logger, null, null, cih, userMainClassMethods, userMainClassStaticFields);
		    
		    // A null result from readRules means the rules could not be read. The instance has
		    // already been constructed and assigned to the static field at that point.
		    Rule[] r = Rule.readRules(logger, rule);
		    if(r == null) {
		    	return null;
		    }
		    sm.setSystemRules(r);		    
		    
			logger.info("suji init complete");
			return sm;
		} catch(Throwable t) {
			if(logger != null) {
				LogUtil.shouldNotHappenException(logger, t);
			} else {
				t.printStackTrace();
				AgentEntryPoint.initialLog("unexpected error %s", t);
			}
			return null;
		}
	}
	
	/**
	 * Expects exactly this argument order: Instrumentation, AgentClassLoader, library directory,
	 * agent directory and agent Properties; any further arguments are ignored. It returns the
	 * instance on success and null otherwise. The finally block reports that the agent is starting
	 * without instrumentation unless ok was set, which happens only after the shutdown hook is
	 * installed.
	 */
	public static SujiMainBase create(Object... args) {
		AgentEntryPoint.initialLog("suji init..");
		boolean ok = false;
		Logger logger = null;
		try {
			if(SujiMainBase.instance != null) {
				AgentEntryPoint.initialLog("%s.instance already created.", SujiMainBase.class.getName());
				return null;
			}
			
			if(args == null || args.length < 5 || !(args[0] instanceof Instrumentation)
					|| !(args[1] instanceof AgentClassLoader) || !(args[2] instanceof String)
					|| !(args[3] instanceof String) || !(args[4] instanceof Properties)) {
				AgentEntryPoint.initialLog("invalid params for %s.create", SujiMain.class.getName());
				return null;
			}
			
			Instrumentation inst = (Instrumentation) args[0];
			AgentClassLoader acl = (AgentClassLoader) args[1];
			String libDir = new File((String) args[2]).getAbsolutePath();
			AgentEntryPoint.initialLog("bpm dir: %s", libDir);
			String agentDir = new File((String) args[3]).getAbsolutePath();
			AgentEntryPoint.initialLog("bpm agent dir: %s", agentDir);
			Properties agentProps = (Properties) args[4];
			
			// The "config" agent property overrides the default path, agentDir + "/config.yaml". A
			// missing file aborts setup through panic.
			String configPath = SujiUtil.getProperty(agentProps, "config", agentDir + "/config.yaml");
			File configFile = new File(configPath);
			if(!configFile.exists()) {
				AgentEntryPoint.panic(null, "invalid path. the config file does not exist. %s", configPath);
				return null;
			}
			
			Map<String, Object> config = YamlHelper.getYaml(configFile);
			AgentEntryPoint.initialLog("finished loading config file. config file: %s", configPath);
			// These entries are added before the agent properties are copied in, so a property
			// with the same key replaces them as well.
			config.put("libDir", libDir);
			config.put("agentDir", agentDir);
			config.put("config", configFile.getAbsolutePath());
			
			// agent properties override the values of the config file
			if(agentProps != null && agentProps.size() > 0) {
				Iterator<Map.Entry<Object, Object>> propItr = agentProps.entrySet().iterator();
				while(propItr.hasNext()) {
					Map.Entry<Object, Object> propEty = propItr.next();
					config.put((String) propEty.getKey(), propEty.getValue());
					AgentEntryPoint.initialLog("agent prop. %s = %s", propEty.getKey(), propEty.getValue());
				}
			}
			
			Config.init(config);
			AgentEntryPoint.initialLog("finished suji setup.", configPath);
			
			logger = LogUtil.setUpLogger("suji", LogUtil.getLogLevel(Config.logLevel),  
					Config.logMaxFileSize, Config.logTotalSize, Config.logMaxHistory, false);
			logger.info("\n\n\nHELLO.\n\n");
			AgentEntryPoint.initialLog("suji logger initialized.");
			logger.info("[SUJI][init] Logger init. for preload");
			LogUtil.logWithCallstack(logger, LogUtil.TRACE, "for preload.");
			
			// Each user jar is added to the agent class loader before the user main class is
			// loaded from it below.
			for(int i = 0; i < Config.userJars.length; i++) {
				String jarName = Config.userJars[i];
				acl.add(jarName);
			}
			
			ClassInfoHandler cih = ClassInfoHandler.getHandler();
			cih.setLogger(logger);
			
			JarFile userBootJar = null;
			try {
				userBootJar = new JarFile(new File(Config.userBootJarFilename));
			} catch(IOException e) {
				LogUtil.logException(logger, e, "cannot load boot instrumentation jarFile: {},", 
						Config.userBootJarFilename);
				return null;
			}
			// Lets classes loaded by the bootstrap class loader resolve classes from this jar. If
			// the jar cannot be opened, setup returns null before this point.
			inst.appendToBootstrapClassLoaderSearch(userBootJar);
			AgentEntryPoint.initialLog("Added bootclasspath : %s", Config.userBootJarFilename);
			
			Class<?> userMainClass = null;
			Class<?> userMainImplClass = null;
			HashMap<String, String> userMainClassMethods = new HashMap<>();
			HashMap<String, String> userMainClassStaticFields = new HashMap<>();
			
			try {
				userMainClass = acl.loadClass(Config.userMainClassnameCL);
				
				Method[] methods = userMainClass.getDeclaredMethods(); 
				
				for(Method m : methods) {
					int modifiers = m.getModifiers();
					if((modifiers & Modifier.PUBLIC) != 0 && (modifiers & Modifier.STATIC) == 0) {
						String name = m.getName();						
						if(userMainClassMethods.containsKey(name)) {
							logger.error("[SUJI][init] duplicate method name not allowed in user main. {}", name);
							return null;
						}						
						org.objectweb.asm.commons.Method asmMethod = org.objectweb.asm.commons.Method.getMethod(m);						
						userMainClassMethods.put(name, asmMethod.getDescriptor());
					}					
				}
				
				Field[] fields = userMainClass.getDeclaredFields();
				for(Field f : fields) {
					int modifiers = f.getModifiers();
					if((modifiers & Modifier.PUBLIC) != 0 && (modifiers & Modifier.STATIC) != 0) {
						userMainClassStaticFields.put(f.getName(), Type.getDescriptor(f.getType()));
					}
				}				
				
				logger.info("[SUJI][init] user main class's method/field info constructed. class: {},"
						+ " {} methods, {} static fields.", 
						userMainClass.getName(), userMainClassMethods.size(), userMainClassStaticFields.size());			
			} catch (Throwable t) {				
				AgentEntryPoint.panic(t, "unexpected error while preparing user main object of type %s, exception: %s", 
						Config.userMainImplClassnameCL, t);				
				return null;
			}
			
			// The instance exists before the user main object is created. sm.rules therefore
			// reflects whatever rules that object set through this instance during its create or
			// constructor.
			SujiMain sm = new SujiMain(logger, inst, acl, cih, userMainClassMethods, userMainClassStaticFields);
			
			Object userMainImplObj = null;
			try {
				userMainImplClass = Class.forName(Config.userMainImplClassnameCL, true, acl);
				Method m = userMainImplClass.getMethod("create", Object[].class);
				// Casting the array to Object passes it as the single Object[] argument of create,
				// instead of spreading its two elements as separate arguments.
				userMainImplObj = m.invoke(null, (Object) new Object[] { logger.getLoggerContext(), config });
				if(userMainImplObj == null) {
					logger.error("[SUJI][init] error while creating user main object.");
					return null;
				}
				logger.info("[SUJI][init] created successfully user main object of class {}", userMainImplClass);
			} catch (Throwable t) {
				LogUtil.shouldNotHappenException(logger, t, 
						"unexpected error while preparing user main object of type {}", 
						Config.userMainImplClassnameCL);
				return null;
			}
			
			// Rules are read from Config.ruleFilename only when no rules were set by the user main
			// object; a failure to read them aborts setup.
			if(sm.rules == null) {
				Rule[] r = Rule.readRules(logger, new File(Config.ruleFilename));
				if(r == null) {
					return null;
				}
				logger.info("[SUJI][init] user main object didn't set rules. so instead, read {} rules from: {} successfully.", 
						r.length, Config.ruleFilename);
				sm.setSystemRules(r);
			}
			
			// postInit is optional. A missing method is only logged, while a result other than
			// Boolean.TRUE aborts setup. An exception is rethrown to the outer catch, which then
			// returns null.
			try {
				Method m = userMainImplClass.getMethod("postInit");
				Object result = m.invoke(userMainImplObj);
				if(!Boolean.TRUE.equals(result)) {
					logger.error("[SUJI][init] {} failed. return {}", "postInit", SujiUtil.objShortInfo(result));
					return null;
				}
				logger.info("[SUJI][init] {} completed.", "postInit");
			} catch(NoSuchMethodException e) {
				logger.info("[SUJI][init] The method is not implemented. {}", "postInit");
			} catch(Throwable t) {
				LogUtil.shouldNotHappenException(logger, t);
				throw t;
			}
			
			// The system property takes precedence over the agent property "preload", and the
			// default is true.
			boolean preload = Boolean.parseBoolean(System.getProperty("com.zentenia." + "preload", 
					agentProps.getProperty("preload", "true")));
			if(preload) {
				acl.preLoadAll();
			}
			
			// The transformer is registered before the initial retransform pass, so the
			// retransformClasses calls made in that pass reach transform.
			sm.addTransformer();
			
			if(Config.initReTransform) {
				Class<?>[] loadedClass = inst.getAllLoadedClasses();
				// With no retransform patterns, every loaded class is considered. Otherwise each
				// class must pass the pattern list below.
				boolean onCheckList = sm.retransform != null && sm.retransform.length > 0;
				for(Class<?> clazz : loadedClass) {
					try {
						NameAndLoader nl = new NameAndLoader(clazz);
						if(onCheckList) {
							boolean isExcluded = false;
							boolean match = false;
							for(String pattern : sm.retransform) {
								// a "(-)" prefix marks an exclusion pattern, a trailing "*" matches by prefix
								isExcluded = pattern.startsWith("(-)");
								if(isExcluded) {
									pattern = pattern.substring(3).trim();
								}
								if(pattern.endsWith("*")) {
									pattern = pattern.substring(0, pattern.length() - 1);
									match = nl.name.startsWith(pattern);
								} else {
									match = nl.name.equals(pattern);
								}
								if(match) {
									break;
								}
							}
							// Equivalent to !match || isExcluded. A class goes on only when a
							// pattern matched and that first matching pattern is an inclusion.
							if((isExcluded && match) || !match) {
								continue;
							}
						}
						
						// A class unknown to cih is only registered here. A known class that is
						// not yet transformed is retransformed with the tag "INIT". Already
						// transformed classes are left alone.
						ClassInfo classInfo = cih.getClassInfo(nl);
						if(classInfo == null) {
							classInfo = cih.addIfAbsent(clazz, true);
						} else if(!classInfo.isTransformed()) {
							sm.reTransform(classInfo, "INIT");
						}
					} catch(NoClassDefFoundError e) {
						logger.warn("[SUJI][init][retransform] no class. {}", clazz);
					} catch(Throwable t) {
						LogUtil.shouldNotHappenException(logger, t, "[SUJI][init][retransform] internal error. {}", clazz);
					}
				}
				logger.info("[SUJI][init] retransform completed");
			}
			
			// The hook is installed before ok is set. A later failure of start therefore returns
			// null while the transformer and hook stay in place, and the finally block prints no
			// warning.
			sm.initShutdownHook();
			ok = true;
			logger.info("[SUJI][init] completed");
			AgentEntryPoint.initialLog("suji initialized. " + new Date());
			
			// start is optional in the same way as postInit: a missing method is only logged, and
			// a result other than Boolean.TRUE makes create return null.
			try {
				Method m = userMainImplClass.getMethod("start");
				Object result = m.invoke(userMainImplObj);
				if(!Boolean.TRUE.equals(result)) {
					logger.error("[SUJI][init] {} failed. return {}", "start", SujiUtil.objShortInfo(result));
					return null;
				}
				logger.info("[SUJI][init] {} completed.", "start");
			} catch(NoSuchMethodException e) {
				logger.info("[SUJI][init] The method is not implemented. {}", "start");
			} catch(Throwable t) {
				LogUtil.shouldNotHappenException(logger, t);
				throw t;
			}
			
			return sm;
		} catch(Throwable t) {
			// Without a logger, the only output is the initial log and the stack trace on stderr.
			if(logger != null) {
				LogUtil.shouldNotHappenException(logger, t);
				return null;
			}
			AgentEntryPoint.initialLog("[SUJI][init] unexpected error %s", t);
			t.printStackTrace();
			return null;
		} finally {
			if(!ok) {
				if(logger != null) {
					logger.info("[SUJI][init] starting without instrumentation due to error");
				}
				AgentEntryPoint.initialLog("[SUJI][init] starting without instrumentation due to error");
			}
		}
	}
	
	/**
	 * Called by the JVM on class loading, retransformation and redefinition. Returning null means
	 * the class keeps its current bytes, and a non-null array replaces them.
	 */
	@Override
	public byte[] transform(final ClassLoader loader, final String classNm,
			final Class<?> classBeingRedefined,
			final ProtectionDomain protectionDomain, final byte[] classfileBuffer)
			throws IllegalClassFormatException {

		if(classNm == null || classfileBuffer == null) {
			return null;
		}		
		
		NameAndLoader nl = new NameAndLoader(classNm, loader);
		// cih decides which class and loader pairs are never looked at.
		if(cih.skip(nl)) {
			return null;
		}		
		
		// At trace level, loading either of these two classes logs the call stack that triggered
		// it.
		if(logger != null && logger.isTraceEnabled()) {
			String interName = nl.name;
			if(interName.equals("java/util/IdentityHashMap$KeySet") ||
					interName.equals("java/lang/ExceptionInInitializerError")) {
				LogUtil.logWithCallstack(logger, LogUtil.INFO, "loading class: {}", nl);
			}
		}		
				
		TransformLogTag mode;
		// A null classBeingRedefined means a first load. Otherwise the class is being
		// retransformed or redefined.
		if(classBeingRedefined == null) {
			mode = TransformLogTag.TRANS;
		} else {
			mode = TransformLogTag.RETRANS;
		}
		
		ClassInfo classInfo = null;
		try {
			// reTransform reads this thread-local flag. In AUTO mode, requests made while this
			// thread is inside transform are forwarded to cih instead of running inline.
			transforming.set(Boolean.TRUE);
			
			classInfo = cih.getClassInfo(nl);
			if(classInfo == null) {
				// A class not seen before is parsed from the incoming bytes to build its
				// ClassInfo. If that also yields nothing, the class is left unchanged.
				ClassInfoCV classInfoCV = new ClassInfoCV(logger, loader, cih, true, new ClassReader(classfileBuffer));
				classInfo = classInfoCV.getClassInfo();
				if(classInfo == null) {
					logger.error("[SUJI][{}] class info is not available. class: {}"
							, mode, nl);	
					return null;
				}
			}
			
			// The class counts as unresolved while it is processed. The finally block resolves it
			// again with the final mode, including on the early returns below.
			classInfo.setResolved(false);			
			
			if(mode == TransformLogTag.RETRANS) {							
				if(classInfo.injectingMethodCount() > 0) {
					// the class is being redefined; keep the original bytecode
					mode = TransformLogTag.REDEFINE;
					
					classInfo.setTransformed(true);
					logger.trace("[SUJI][{}] Skipped. because it is redefining. class: {}"
							, mode, classInfo);
					return classfileBuffer;
					
				} else if(Config.reTransformMode != ReTransformMode.RETRANS) {					
					classInfo.setTransformed(true);
					logger.trace("[SUJI][{}] Skipped. retransform is disabled. class: {}"
							, mode, classInfo);
					return null;
				} 				
			}
			
			byte[] newBytes = inject(classInfo, classfileBuffer, mode);
			
			classInfo.setTransformed(true);
			
			// Set only once, on the first transform that produced new bytes; isInitialized reports
			// it.
			if(!initialized && newBytes != null) {
				initialized = true;
				logger.info("[SUJI][{}] transform initialized. at {}"
						, mode, classInfo);
			}
			
			return newBytes;
		} catch (Throwable e) {			
			// Any failure leaves the class unchanged, because null is returned instead of letting
			// the exception escape to the JVM.
			LogUtil.logException(logger, e, 
					"[SUJI][{}] unexpected exception in Transformer. class: {},"
					, mode, classInfo);
			return null;
		} finally {
			transforming.set(Boolean.FALSE);
			if(classInfo != null) {
				classInfo.resolve(mode);
			}
		} 				
	}
	
	/**
	 * Returns the rewritten bytes, or null when the class should stay as it is. doRedefine passes
	 * a null classfileBuffer, and the bytes are then fetched through SujiUtil.getBytes after rule
	 * selection.
	 */
	private byte[] inject(ClassInfo classInfo, byte[] classfileBuffer, final TransformLogTag mode) throws IllegalClassFormatException {			
		if(classInfo == null) {
			return null;
		}
		
		try {
			// Interfaces and excluded classes are never rewritten.
			if(classInfo.isInterface) {
				logger.trace("[SUJI][{}] interface is skipped. class: {}"
						, mode, classInfo);
				return null;
			}
			
			if(isExcluded(classInfo)) {
				logger.trace("[SUJI][{}] excluded. class: {}", mode, classInfo);				
				return null;
			}

			Rule[] applyRules = null;	
			ArrayList<Rule> classCheckPassed = null;
			ArrayList<Rule> clsChkPassUndeclared = null;
			Rule[] rules = getRules(classInfo.name);
			if(rules != null) {
				// Common rules act as a gate: one enabled common rule that fails ends injection
				// for the class, even if earlier rules passed. Passing non-common rules are
				// collected. Those whose methodChecker.chkModifer lacks the FINAL bit are also
				// kept for relaying. For example, with A passing with FINAL and B passing without
				// it, the result is classCheckPassed [A, B] and clsChkPassUndeclared [B].
				for(Rule rule : rules) {
					if(!rule.isEnabled) {
						continue;
					}
					boolean passed  = rule.checkClass(classInfo, cih);					
					if(!passed) {
						if(rule.isCommon) {
							return null;
						}
					} else {
						if(!rule.isCommon) {
							if(classCheckPassed == null) {
								classCheckPassed = new ArrayList<>();
							}
							classCheckPassed.add(rule);
							if((rule.methodChecker.chkModifer & Modifier.FINAL) == 0) {
								if(clsChkPassUndeclared == null) {
									clsChkPassUndeclared = new ArrayList<>();
								}
								clsChkPassUndeclared.add(rule);
							}
						}
					}
				}
			} 
			
			// Relayed rules are removed here, so each set is applied only once. Merging into the
			// HashSet drops duplicates, and the array order follows the set's iteration order.
			// Relayed rules apply even when no rule passed checkClass for this class.
			HashSet<Rule> relayedRules = removeRelayedRules(classInfo.name);
			if(relayedRules != null) {
				if(classCheckPassed != null) {
					for(Rule r : classCheckPassed) {
						relayedRules.add(r);
					}
				}
				applyRules = new Rule[relayedRules.size()];
				relayedRules.toArray(applyRules);
			} else {									
				if(classCheckPassed != null) {			
					applyRules = new Rule[classCheckPassed.size()];
					classCheckPassed.toArray(applyRules);
				}				
			}				
			
			if(applyRules == null) {
				logger.trace("[SUJI][{}] no matching rule. skip. class: {}"
						, mode, classInfo);
				return null;
			}			
					
			// Rules for non-final methods are relayed to every superclass except java/lang/Object.
			// An already injected superclass is skipped. A resolved superclass that is not
			// injected gets the rules and a reTransform request. A superclass not yet resolved or
			// unknown only stores the rules until it is injected.
			if(clsChkPassUndeclared != null) {
				Rule[] undeclaredRules = clsChkPassUndeclared.toArray(new Rule[clsChkPassUndeclared.size()]);
				
				String[] allSuperClsNms = classInfo.getAllSuperClasses();
				if(allSuperClsNms != null) {
					for(String sClsNm : allSuperClsNms) {
						if(sClsNm.equals("java/lang/Object")) {
							continue;
						}						
						ClassInfo sClsInfo = cih.findClassInfo(sClsNm, classInfo.getLoader());						
						if(sClsInfo != null && sClsInfo.isResolved()) {
							if(!sClsInfo.isInjected()) {
								logger.debug("rule relay. try to redefine. super: {} <- class: {}"
										, sClsInfo, classInfo);
								addRelayedRules(sClsNm, undeclaredRules);
								reTransform(sClsInfo, "MAIN");
							} else {
								logger.debug("rule relay. already injected. super: {} <- class: {}"
										, sClsInfo, classInfo);
							}
						} else {
							logger.debug("rule relay. the super class has not been loaded yet. super: {} <- class: {}"
									, sClsNm, classInfo);
							addRelayedRules(sClsNm, undeclaredRules);							
						}
					}				
				}		
			}			
			
			if(classfileBuffer == null) {
				classfileBuffer = SujiUtil.getBytes(classInfo.name, classInfo.getLoader());
				if(classfileBuffer == null) {
					return null;
				}
			}
			
			ClassReader cr = new ClassReader(classfileBuffer);
			
			// The class version is computed once and cached on classInfo. Major versions below 50,
			// before Java 6, are skipped, so a version of 49 returns null and 52 proceeds. A
			// negative version means unknown and is not skipped.
			if(Config.asmSkipOldClass) {
				int classVersion = classInfo.getClassVersion();
				if(classVersion < 0) {
					classVersion = SujiUtil.exportClassVersion(cr);
					classInfo.setClassVersion(classVersion);
				}
				if(classVersion > -1 && classVersion < 50) {
					return null;
				}
			}
			
			RuleCV rcv;
			
			int readOptions = Config.asmReaderOptions;
			int writeFlags = Config.asmWriterFlags;
			
			// RuleCV does the rewriting as it is constructed, and isInjected and toByteArray read
			// its result. If construction fails and asmComputeFrames is off, it retries once, with
			// frames skipped on read and recomputed by ASM's COMPUTE_FRAMES on write. If
			// asmComputeFrames is on, the exception is rethrown and ends in the catch below with a
			// null result.
			try {	
				rcv = new RuleCV(logger, classInfo, cih, applyRules, catchThrowable,
					cr, readOptions, writeFlags, Config.useNewInjectorMV, mode);
			} catch(Throwable e) {
				if(Config.asmComputeFrames) {
					throw e;
				}else {
					LogUtil.logException(logger, e, 
							"[SUJI][{}] transformation error. trying again with COMPUTE_FRAMES as the last resort. class: {}", mode, classInfo);
					rcv = new RuleCV(logger, classInfo, cih, applyRules, catchThrowable,
						cr, readOptions | ClassReader.SKIP_FRAMES, writeFlags | ClassWriter.COMPUTE_FRAMES, Config.useNewInjectorMV, mode);
				}
			}
			
			// When no rule actually injected anything, null keeps the original bytes.
			if(!rcv.isInjected()) {
				return null;
			}
			
			return rcv.toByteArray();
					
		} catch (Throwable e) {			
			LogUtil.logException(logger, e, 
					"[SUJI][{}] unexpected exception in Transformer. class: {}"
					, mode, classInfo);
			return null;
		}	
	}		
			
	public void showTestMessage() {
		logger.debug("suji test");
	}
	
	public void showError(Throwable t) {
		// Writes to standard output and standard error rather than to the logger.
		System.out.println("error in injected code!");
		t.printStackTrace();
	}
		
	@Override
	public Object getLogger() {
		return logger;
	}
	
	/**
	 * Returns the descriptor recorded by create, or null for a name that was not a public instance
	 * method.
	 */
	public String getMethodDesc(String methodName) {
		return userMainClassMethods.get(methodName);
	}
	
	public String getStaticFieldDesc(String fieldName) {
		return userMainClassStaticFields.get(fieldName);
	}
	
	/**
	 * Both setters rebuild the merged array, with system rules first and user-defined rules after
	 * them.
	 */
	public void setSystemRules(Rule[] r) {
		this.systemRules = r;
		this.rules = toMergedRules(systemRules, userDefRules);
	}
	
	public void setUserDefRules(Rule[] r) {
		this.userDefRules = r;
		this.rules = toMergedRules(systemRules, userDefRules);
	}
	
	/**
	 * Temporary rules for a class replace the user-defined rules for that class only; system rules
	 * still come first. A null name returns the shared merged rules.
	 */
	public Rule[] getRules(String name) {
		if(name == null) {
			return rules;
		}
		
		Rule[] tmpClassRules = getTemporaryRules(name);
		if(tmpClassRules != null) {
			return toMergedRules(systemRules, tmpClassRules);
		}
		
		return rules;
	}
	
	public Rule[] getRules() {
		return rules;
	}
	
	/**
	 * When one side is null, the other array is returned as is rather than copied. When both are
	 * null, the result is null.
	 */
	private Rule[] toMergedRules(Rule[] first, Rule[] second) {
		if(first == null) {
			return second; 
		} else if(second == null) {
			return first;
		}
		
		Rule[] mergedRules = new Rule[first.length + second.length];
    	System.arraycopy(first, 0, mergedRules, 0, first.length);    	
    	System.arraycopy(second, 0, mergedRules, first.length, second.length);
    	return mergedRules;
	}
	
	public void setInclusion(ClassChecker[] checkers) {
		inclusionClassCheckers = checkers;
	}
	
	public void setExclusion(ClassChecker[] checkers) {
		exclusionClassCheckers = checkers;
	}
	
	public void addTemporaryRules(String name, Rule[] r) {		
		// Add, get and remove all key by SujiUtil.toInternalName, so any name that normalizes to
		// the same key shares one entry.
		temporaryRules.put(SujiUtil.toInternalName(name), r);
	}
	
	public Rule[] getTemporaryRules(String name) {
		return temporaryRules.get(SujiUtil.toInternalName(name));
	}
	
	public Rule[] removeTemporaryRules(String name) {
		return temporaryRules.remove(SujiUtil.toInternalName(name));
	}
	
	public void clearTemporaryRules() {
		temporaryRules.clear();
	}
	
	public void addRelayedRules(String clsName, Rule[] rulesToAdd) {
		String interNm = SujiUtil.toInternalName(clsName);
		// The lookup, the creation and the additions all run under the lock, so at most one set
		// is created per class name and no rule is added to a set after it has been removed.
		synchronized(relayedRulesLock) {
			HashSet<Rule> ruleSet = relayedRules.get(interNm);
			if(ruleSet == null) {
				ruleSet = new HashSet<Rule>();
				relayedRules.put(interNm, ruleSet);
			}
			// Adding a rule that is already in the set has no effect.
			for(Rule r : rulesToAdd) {
				ruleSet.add(r);
			}
		}
	}
	
	public HashSet<Rule> removeRelayedRules(String clsName) {
		// Taking the set out of the map hands the caller ownership of it. inject calls this once
		// per injection to consume the pending rules.
		synchronized(relayedRulesLock) {
			return relayedRules.remove(SujiUtil.toInternalName(clsName));
		}
	}
	
	@Deprecated
	public HashSet<Rule> getRelayedRules(String clsName) {
		return relayedRules.get(SujiUtil.toInternalName(clsName));
	}
	
	/**
	 * This check takes no lock. isTransformable uses it to let a class with pending relayed rules
	 * skip rule verification.
	 */
	public boolean existRelayedRules(String clsName) {
		return relayedRules.containsKey(SujiUtil.toInternalName(clsName));
	}	
	
	/**
	 * These patterns are read only by the initial retransform pass in the Instrumentation create.
	 */
	public void setRetransform(String[] transform) {		
		this.retransform = transform;
	}	
	
	private SujiMain(Logger logger, Instrumentation inst, AgentClassLoader acl, 
			ClassInfoHandler cih, HashMap<String, String> userMainClassMethods, HashMap<String, String> userMainClassStaticFields) {
		this.logger = logger;	
		this.inst = inst;		
		this.cih = cih;
		this.userMainClassMethods = userMainClassMethods;
		this.userMainClassStaticFields = userMainClassStaticFields;
		
		instance = this;
	}
		
	private final Logger logger;
	private final Instrumentation inst;			
	private final ClassInfoHandler cih;
	
	private final HashMap<String, String> userMainClassMethods;
	private final HashMap<String, String> userMainClassStaticFields;	
	
	private ClassChecker[] inclusionClassCheckers = null;
	private ClassChecker[] exclusionClassCheckers = null;	
	private Rule[] rules = null;
	private Rule[] systemRules = null;
	private Rule[] userDefRules = null;
	/**
	 * Per-class rule sets that getRules substitutes for the user-defined rules.
	 */
	private ConcurrentHashMap<String, Rule[]> temporaryRules = new ConcurrentHashMap<>();
	/**
	 * Rules waiting to be applied to a superclass, keyed by internal name and consumed by inject.
	 */
	private ConcurrentHashMap<String, HashSet<Rule>> relayedRules = new ConcurrentHashMap<>();
	private String[] retransform = null;
	/**
	 * Passed to every RuleCV that inject constructs.
	 */
	private boolean catchThrowable = true;	
	private final Object relayedRulesLock = new Object();
		
	private boolean initialized = false;
	/**
	 * Starts as FALSE on each thread and is TRUE only while that thread is inside transform.
	 */
	private final ThreadLocal<Boolean> transforming = new ThreadLocal<Boolean>() {
		@Override
	    protected Boolean initialValue() {
	    	return Boolean.FALSE;
	    }
    };
    
   
	/**
	 * Exclusion checkers win first. If inclusion checkers exist, only classes they accept pass and
	 * every other class is excluded. Otherwise a built-in prefix list applies: java/lang/String is
	 * excluded, while java/util/HashMap, java/lang/ThreadLocal and
	 * java/lang/ExceptionInInitializerError pass through their prefixes.
	 */
	private boolean isExcluded(NameAndLoader nl) {
		if(exclusionClassCheckers != null) {
			for(ClassChecker checker : exclusionClassCheckers) {
				if(checker.checkClass(nl, cih)) {
					return true;
				}
			}
		}
		
		if(inclusionClassCheckers != null) {
			for(ClassChecker checker : inclusionClassCheckers) {
				if(checker.checkClass(nl, cih))  {
					return false;
				}
			}		
			return true;
		}
		
		String name = nl.name;
		if(name.startsWith("java/")) {
			if(name.startsWith("java/util/") || name.startsWith("java/io/") || 
					name.startsWith("java/net/") || name.startsWith("java/lang/Thread") ||
					name.startsWith("java/lang/Exception") ||
					name.startsWith("java/sql/DriverManager")) {
				return false;
			} else {
				return true;
			}
		} else if(name.startsWith("javax/security/")) {
			return true;
		} else if(name.startsWith("sun/reflect/") ||
				name.startsWith("sun/misc/") ||
				name.startsWith("com/sun/proxy/$Proxy")) {
			return true;
		}
		return false;
	}
	
	private void addTransformer() {
		cih.doAdd(inst);				
		cih.doAdd(inst);
		// The true flag registers this transformer as able to retransform, so retransformClasses
		// calls pass through transform.
		inst.addTransformer(this, true);		
		logger.info("[SUJI][init] added suji main as transformer");		
	}	
		
	/**
	 * Does nothing unless Config.dynamicReTransform is set. Each resolved class info with this
	 * name is retransformed immediately; the same name loaded by several loaders matches several
	 * times. A failure is logged for each class separately.
	 */
	public void retransform(String className) {
		if(!Config.dynamicReTransform) {
			return;
		}
		
		String internalName = SujiUtil.toInternalName(className);
		ClassInfo[] clsInfos = getLoadedClassInfos();
		for(ClassInfo clsInfo : clsInfos) {
			if(clsInfo.name.equals(internalName)) {
				try {
					reTransformImmediate(clsInfo, "DYNAMIC");
				} catch (Throwable t) {
					LogUtil.shouldNotHappenException(logger, t, "retransform error. {}", clsInfo);
				}
			}
		}
	}
	
	/**
	 * In ASYNC mode the request is always forwarded to cih. In AUTO mode it is forwarded only when
	 * this thread is inside transform, and otherwise it runs inline according to reTransformMode.
	 * An unrecognized mode is logged and switches the global mode to NONE, which turns later
	 * requests into no-ops.
	 */
	public void reTransform(ClassInfo info, String tag) {
		if(!isTransformable(info, tag)) {
			return;
		}
								
		if(Config.reTransformSync == ReTransformSync.ASYNC || 
				(Config.reTransformSync == ReTransformSync.AUTO && transforming.get())) {
			cih.forwardReTransformer(info);
		} else {			
			if(Config.reTransformMode == ReTransformMode.REDEFINE) {
				doRedefine(info, tag);
			} else if(Config.reTransformMode == ReTransformMode.RETRANS) {
				doReTransform(info, tag);
			} else if(Config.reTransformMode == ReTransformMode.NONE) {
				// nothing
			} else {
				logger.error("[SUJI][{}] redefinition & retransform is disabled", tag, info);
				Config.reTransformMode = ReTransformMode.NONE;
			}
		}		
	}
	
	/**
	 * Same dispatch as reTransform, but the request is never forwarded to cih.
	 */
	public void reTransformImmediate(ClassInfo info, String tag) {
		if(!isTransformable(info, tag)) {
			return;
		}
									
		if(Config.reTransformMode == ReTransformMode.REDEFINE) {
			doRedefine(info, tag);
		} else if(Config.reTransformMode == ReTransformMode.RETRANS) {
			doReTransform(info, tag);
		} else if(Config.reTransformMode == ReTransformMode.NONE) {
			// nothing
		} else {
			logger.error("[SUJI][{}] redefinition & retransform is disabled", tag, info);
			Config.reTransformMode = ReTransformMode.NONE;
		}				
	}
	
	/**
	 * When the JVM cannot redefine classes, the global mode is set to NONE, so later requests do
	 * nothing. Otherwise inject rebuilds the bytes from the class's own class file. The class is
	 * redefined, and marked transformed, only when inject returned bytes.
	 */
	private void doRedefine(ClassInfo info, String tag) {
		if(!inst.isRedefineClassesSupported()) {
			Config.reTransformMode = ReTransformMode.NONE;
			logger.trace("[SUJI][{}][{}] does not support redefinition {}",
					tag, TransformLogTag.REDEFINE, info);
			return;
		}
		
		try {
			Class<?> cls = info.getClassInstance();
			byte[] newBytes = inject(info, null, TransformLogTag.REDEFINE);
			if(newBytes != null) {
				info.setResolved(false);
				inst.redefineClasses(new ClassDefinition(cls, newBytes));
				info.setTransformed(true);
			}			
		} catch(UnmodifiableClassException e) {
			LogUtil.logException(logger, e, 
					"[SUJI][{}][{}] Unmodifiable class. class: {},"
					, tag, TransformLogTag.REDEFINE, info);			
		} catch(Throwable e) {
			LogUtil.logException(logger, e, 
					"[SUJI][{}][{}] unexpected exception. class: {},"
					, tag, TransformLogTag.REDEFINE, info);
		} finally {
			info.resolve(TransformLogTag.REDEFINE);
		}
	}
	
	/**
	 * Only asks the JVM to retransform the class. The injection itself happens when the JVM calls
	 * transform back for this class in RETRANS mode.
	 */
	private void doReTransform(ClassInfo info, String tag) {
		if(!inst.isRetransformClassesSupported()) {
			Config.reTransformMode = ReTransformMode.NONE;
			logger.trace("[SUJI][{}][{}] Does not support retransformation {}"
					, tag, TransformLogTag.RETRANS, info);
			return;
		}
		
		try {
			Class<?> cls = info.getClassInstance();
			info.setResolved(false);
			inst.retransformClasses(cls);
			info.setTransformed(true);
		} catch(UnmodifiableClassException e) {
			LogUtil.logException(logger, e, 
					"[SUJI][{}][{}] Unmodifiable class. class: {},"
					, tag, TransformLogTag.RETRANS, info);			
		} catch(Throwable e) {
			LogUtil.logException(logger, e, 
					"[SUJI][{}][{}] unexpected exception. class: {},"
					, tag, TransformLogTag.RETRANS, info);
		} finally {
			info.resolve(TransformLogTag.RETRANS);
		}		
	}
	
	/**
	 * Always rejects a null, destroyed, skipped, missing, interface or unmodifiable class. With
	 * reTransformVerify on, pending relayed rules accept the class at once. Otherwise the same
	 * common-rule gate as in inject applies, and at least one non-common rule must pass. The loop
	 * stops at the first passing non-common rule, so common rules after it are checked only later,
	 * in inject.
	 */
	private boolean isTransformable(ClassInfo info, String tag) {
		
		if(info == null) {
			logger.error("[SUJI][{}] class info does not exist. {}", tag, info);
			return false;			
		}	
		
		if(info.isDestroyed()) {
			logger.warn("[SUJI][{}] class was destroyed. {}", tag, info);
			return false;
		}		
		
		if(cih.skip(info)) {
			return false;
		}
		
		Class<?> cls = info.getClassInstance();
		if(cls == null) {
			logger.warn("[SUJI][{}] class not found. {}", tag, info);
			return false;
		} else if(cls.isInterface()) {
			return false;
		} else if(!inst.isModifiableClass(cls)) {
			logger.warn("[SUJI][{}] unmodifiable. class: {}", tag, info);
			return false;
		} else if(Config.reTransformVerify) {
			
			if(existRelayedRules(info.name)) {
				return true;
			}
			
			boolean onTrace = logger.isTraceEnabled();
			
			Rule[] rules = getRules(info.name);			
			if(rules == null || rules.length == 0) {
				return false;
			}
			
			boolean matched = false;
			for(Rule rule : rules) {
				if(!rule.isEnabled) {
					continue;
				}
				
				boolean passed  = rule.checkClass(info, cih);					
				if(!passed) {
					if(rule.isCommon) {						
						if(onTrace) {
							logger.trace("[SUJI][{}] Excluded class: {}", tag, info);
						}						
						return false;
					}
				} else {
					if(!rule.isCommon) {
						matched = true;
						break;
					}
				}
			}			
			
			if(!matched) {
				if(onTrace) {
					logger.trace("[SUJI][{}] not matched class: {}", tag, info);
				}				
				return false;
			}
		}
		return true;
	}	
	
	/**
	 * Returns only class infos that are currently resolved, which can be an empty array. It
	 * returns null when cih has no class infos at all.
	 */
	public ClassInfo[] getLoadedClassInfos() {
		ClassInfo[] classInfos = cih.getAllClassInfo();
		if(classInfos != null) {
			ArrayList<ClassInfo> loaddedClassInfo = new ArrayList<>();
			for(ClassInfo classInfo : classInfos) {
				if(classInfo.isResolved()) {
					loaddedClassInfo.add(classInfo);
				}
			}
			ClassInfo[] ldClassInfos = new ClassInfo[loaddedClassInfo.size()];
			loaddedClassInfo.toArray(ldClassInfos);
			return ldClassInfos;
		}
		return null;
	}
	
	public ResourceInfo[] getLoadedModuleInfos() {
		ResourceInfo[] moduleInfos = cih.getAllModuleInfo();
		if(moduleInfos != null) {
			ArrayList<ResourceInfo> loadedModuleInfos = new ArrayList<>();
			// Unlike class infos, module infos are copied without any filter.
			for(ResourceInfo moduleInfo : moduleInfos) {
				loadedModuleInfos.add(moduleInfo);
			}
			ResourceInfo[] ldModuleInfos = new ResourceInfo[loadedModuleInfos.size()];
			loadedModuleInfos.toArray(ldModuleInfos);
			return ldModuleInfos;
		}
		return null;
	}
	
	public ClassInfo getClassInfo(String className) {
		return cih.getClassInfo(className);
	}
	
	public final boolean isRetransformClassesSupported() {
		return inst.isRetransformClassesSupported();
	}
	
	public final boolean isRedefineClassesSupported() {
		return inst.isRedefineClassesSupported();
	}
	
	void initShutdownHook() {
		Runtime runtime = Runtime.getRuntime();
		
		runtime.addShutdownHook(new Thread() {			
			@Override
			public void run() {
				System.out.println("[SUJI] shutdown. terminate service..");				
				// activeCount is only an estimate, so enumerate can leave null slots in the array.
				// The instanceof check skips those slots as well as threads that are not
				// SujiDaemon.
				int thCnt = SujiMainBase.SUJI_GROUP.activeCount();
				Thread[] threads = new Thread[thCnt];							
				SujiMainBase.SUJI_GROUP.enumerate(threads);
				
				for(Thread thd : threads) {	
					if(thd instanceof SujiDaemon) {
						SujiDaemon sujiDm = (SujiDaemon) thd;
						sujiDm.shutdown();
					}
				}
				
				System.out.println("[SUJI] terminated.");			
			}
		});
	}
	
	/**
	 * True once a transform has produced new bytes, and never reset afterwards.
	 */
	public boolean isInitialized() {
		return initialized;
	}	
}
