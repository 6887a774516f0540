/*
 * Builds class-selection predicates from nested configuration lists and evaluates them against a
 * class identified by a NameAndLoader. create reads element 0 of a list as a keyword and the
 * remaining elements as arguments. It returns an anonymous ClassChecker that captures the parsed
 * arguments in final locals, and AND, OR and NOT call create recursively, so specs can nest to any
 * depth. Name and loader checks match patterns locally, while the hierarchy, annotation and
 * abstract checks delegate each call to the ClassInfoHandler passed to checkClass. Parse failures
 * are logged and yield null, and a parent in the recursion turns a null child into its own null.
 */
package com.zentenia.suji;

import ch.qos.logback.classic.Logger;

import com.zentenia.suji.clazz.ClassInfoHandler;

import java.util.List;

public abstract class ClassChecker {

	/**
	 * Returns true when the class named by nl satisfies this predicate; cih supplies hierarchy and
	 * modifier facts that the name alone cannot give.
	 */
	public abstract boolean checkClass(NameAndLoader nl, ClassInfoHandler cih);
	
	/**
	 * Accepts either an already built ClassChecker, which is returned as is, or a List whose
	 * element 0 is a keyword string such as ClassNameEquals, AND or NOT. Malformed input is logged
	 * and answered with null, so callers must test the result.
	 */
	public static ClassChecker create(Logger logger, Object inputs) {
		if(inputs == null) {
			logger.error("cannot create ClassChecker. inputs must not be null.");
			return null;
		}
		// Passing a prebuilt checker through lets AND, OR and NOT lists mix spec lists with
		// existing ClassChecker objects.
		if(inputs instanceof ClassChecker) {
			return (ClassChecker)inputs;
		}
		
		if(!(inputs instanceof List<?>)) {
			logger.error("cannot create ClassChecker. inputs must be List<?>. type: {}", inputs.getClass());
			return null;
		}
		
		List<?> in = (List<?>)inputs;
		// An empty list has no keyword to dispatch on.
		if(in.size() < 1) {
			logger.error("cannot create ClassChecker. inputs should not be empty.");
			return null;
		}
		if(!(in.get(0) instanceof String)) {
			logger.error("cannot create ClassChecker. inputs[0] must be String. inputs[0]: {}", SujiUtil.objShortInfo(in.get(0)));
			logger.error("cannot create ClassChecker. inputs[0] must be String. inputs[0]: {}", in.get(0));
			return null;
		}
		
		// Keywords are compared case-sensitively and must be spelled exactly as in the branches
		// below; anything else falls to the unknown-keyword error at the end.
		String kw = (String)in.get(0);
		// Takes one pattern or a list of patterns and compares each against nl.name; for example
		// ['ClassNameEquals', ['*Impl', 'Foo*']] accepts names ending in Impl or starting with
		// Foo.
		if(kw.equals("ClassNameEquals")) {
			if(in.size() != 2) {
				logger.error("cannot create ClassNameEquals ClassChecker. inputs length must be 2. length: {}", in.size());
				return null;
			}
			
			// match flags per name:
			// - 0: no *, equals
			// - 1: trailing *, starts with
			// - 2: leading *, ends with
			// - 3: leading and trailing *, contains
			final String[] clazzNames;
			final int[] chkFlags;
			if(in.get(1) instanceof String) {
				String nameToMatch = (String)in.get(1);
				// Only the first and last characters set the flag, but replaceAll strips every
				// star. So 'a*b' keeps flag 0 and must equal a*b literally, while 'a*b*' gets flag
				// 1 with prefix ab. A lone '*' gets flag 3 with an empty string, which matches
				// every name by contains.
				int f = 0;
				if(nameToMatch.endsWith("*")) {
					f += 1;
				}
				if(nameToMatch.startsWith("*")) {
					f += 2;
				}
				if(f > 0) {
					// has one or two * then replace it with empty string.
					nameToMatch = nameToMatch.replaceAll("\\*", "");
				}
				clazzNames = new String[] {nameToMatch};
				chkFlags = new int[] {f};
			} else if(in.get(1) instanceof List<?>) {
				// A list must hold at least one entry, and each entry must be a String; the first
				// non-String rejects the whole spec.
				List<?> params = (List<?>)in.get(1);
				if(params.size() < 1) {
					logger.error("cannot create ClassChecker. params size must be >= 1. {}", params.size());
					return null;
				}
				
				clazzNames = new String[params.size()];
				chkFlags = new int[params.size()];
				// Each pattern is parsed independently with the same flag rules as the
				// single-string form, so clazzNames[i] and chkFlags[i] always describe the same
				// pattern.
				for(int i=0; i < params.size(); i++) {
					Object oo = params.get(i);
					if(!(oo instanceof String)) {
						logger.error("cannot create ClassChecker. param is not String. i: {}, param: {}", i, SujiUtil.objShortInfo(params.get(i)));
						return null;
					}
					clazzNames[i] = (String)oo;
					int f = 0;
					if(clazzNames[i].endsWith("*")) {
						f += 1;
					}
					if(clazzNames[i].startsWith("*")) {
						f += 2;
					}
					chkFlags[i] = f;
					if(chkFlags[i] > 0) {
						clazzNames[i] = clazzNames[i].replaceAll("\\*", "");
					}
				}
			} else {
				logger.error("cannot create ClassChecker. inputs must be either String or List<?>. {}", SujiUtil.objShortInfo(in.get(1)));
				return null;
			}
			
			// The returned checker closes over the two final arrays, which nothing in this method
			// changes after this point.
			return new ClassChecker() {
				@Override
				public boolean checkClass(NameAndLoader nl, ClassInfoHandler cih) {
					// Patterns are tried in order and the first match returns true; false means no
					// pattern matched.
					for(int i=0; i < clazzNames.length; i++) {
						boolean matched = false;
						if(chkFlags[i] == 0) {
							matched = clazzNames[i].equals(nl.name);
						} else if(chkFlags[i] == 1) {
							matched = nl.name.startsWith(clazzNames[i]);
						} else if(chkFlags[i] == 2) {
							matched = nl.name.endsWith(clazzNames[i]);
						} else if(chkFlags[i] == 3) {
							matched = nl.name.contains(clazzNames[i]);
						}
						if(matched) {
							return true;
						}
					}
					return false;
				}
			};
		} else if(kw.equals("ClassLoaderEquals")) {
			// Uses the same pattern syntax as ClassNameEquals, but matches against the class name
			// of the class's loader rather than the class's own name.
			if(in.size() != 2) {
				logger.error("cannot create ClassLoaderEquals ClassChecker. inputs length must be 2. length: {}", in.size());
				return null;
			}
			
			final String[] loaderNames;
			final int[] chkFlags;
			if(in.get(1) instanceof String) {
				String nameToMatch = (String)in.get(1);
				int f = 0;
				if(nameToMatch.endsWith("*")) {
					f += 1;
				}
				if(nameToMatch.startsWith("*")) {
					f += 2;
				}
				if(f > 0) {
					nameToMatch = nameToMatch.replaceAll("\\*", "");
				}
				loaderNames = new String[] {nameToMatch};
				chkFlags = new int[] {f};
			} else if(in.get(1) instanceof List<?>) {
				List<?> params = (List<?>)in.get(1);
				if(params.size() < 1) {
					logger.error("cannot create ClassChecker. params size must be >= 1. {}", params.size());
					return null;
				}
				
				loaderNames = new String[params.size()];
				chkFlags = new int[params.size()];
				for(int i=0; i < params.size(); i++) {
					Object oo = params.get(i);
					if(!(oo instanceof String)) {
						logger.error("cannot create ClassChecker. param is not String. i: {}, param: {}", i, SujiUtil.objShortInfo(params.get(i)));
						return null;
					}
					loaderNames[i] = (String)oo;
					int f = 0;
					if(loaderNames[i].endsWith("*")) {
						f += 1;
					}
					if(loaderNames[i].startsWith("*")) {
						f += 2;
					}
					chkFlags[i] = f;
					if(chkFlags[i] > 0) {
						loaderNames[i] = loaderNames[i].replaceAll("\\*", "");
					}
				}
			} else {
				logger.error("cannot create ClassChecker. inputs must be either String or List<?>. {}", SujiUtil.objShortInfo(in.get(1)));
				return null;
			}
			
			return new ClassChecker() {
				// Name used for a null loader, so a pattern such as BootClassLoader or *Boot* can
				// select classes that have no loader object.
				private static final String BOOT_CLASS_LOADER = "BootClassLoader";
				
				@Override
				public boolean checkClass(NameAndLoader nl, ClassInfoHandler cih) {
					for(int i=0; i < loaderNames.length; i++) {
						boolean matched = false;
						ClassLoader loader = nl.getLoader();
						String loaderName = null;
						// A null loader from NameAndLoader is treated as the bootstrap loader and
						// named by the constant above.
						if(loader == null) {
							loaderName = BOOT_CLASS_LOADER;
						} else {
							// The loader's class name is converted with SujiUtil.toInternalName,
							// so patterns must be written in the form that method produces.
							loaderName = SujiUtil.toInternalName(loader.getClass().getName());
						}
						if(chkFlags[i] == 0) {
							matched = loaderNames[i].equals(loaderName);
						} else if(chkFlags[i] == 1) {
							matched = loaderName.startsWith(loaderNames[i]);
						} else if(chkFlags[i] == 2) {
							matched = loaderName.endsWith(loaderNames[i]);
						} else if(chkFlags[i] == 3) {
							matched = loaderName.contains(loaderNames[i]);
						}
						if(matched) {
							return true;
						}
					}
					return false;
				}
			};
		} else if(kw.equals("HasDirectSuperifc")) {
			// Accepts one name or a list of names and leaves the actual test to
			// ClassInfoHandler.hasDirectSuperinterface; names are passed through as given, with no
			// wildcard handling.
			if(in.size() != 2) {
				logger.error("cannot create HasDirectSuperifc ClassChecker. inputs length must be 2. length: {}", in.size());
				return null;
			}
			
			final String[] sClazzNames;
			if(in.get(1) instanceof String) {
				sClazzNames = new String[] {(String)in.get(1)};
			} else if(in.get(1) instanceof List<?>) {
				List<?> p = (List<?>)in.get(1);
				sClazzNames = new String[p.size()];
				// The pre-increment loop visits indices 0 to size-1; unlike ClassNameEquals, an
				// empty list is accepted here and yields an empty name array.
				for(int i=-1; ++i < p.size(); ) {
					if(!(p.get(i) instanceof String)) {
						logger.error("cannot create HasDirectSuperifc ClassChecker. inputs[" + i + "] must be String. inputs[" + i + "]: {}", SujiUtil.objShortInfo(p.get(i)));
						return null;
					}
					sClazzNames[i] = (String)p.get(i);
				}
			} else {
				logger.error("cannot create HasDirectSuperifc ClassChecker. inputs[1] must be either String or List. inputs[1]: {}", SujiUtil.objShortInfo(in.get(1)));
				return null;
			}
			
			return new ClassChecker() {
				@Override
				public boolean checkClass(NameAndLoader nl, ClassInfoHandler cih) {
					// The whole name array goes to the handler in one call, so how several names
					// combine is decided there.
					return cih.hasDirectSuperinterface(nl, sClazzNames);
				}
			};
		} else if(kw.equals("HasSuperclass")) {
			// Parsed exactly like HasDirectSuperifc; the test is delegated to
			// ClassInfoHandler.hasSuperclass.
			if(in.size() != 2) {
				logger.error("cannot create HasSuperclass ClassChecker. inputs length must be 2. length: {}", in.size());
				return null;
			}
			
			final String[] sClazzNames;
			if(in.get(1) instanceof String) {
				sClazzNames = new String[] {(String)in.get(1)};
			} else if(in.get(1) instanceof List<?>) {
				List<?> p = (List<?>)in.get(1);
				sClazzNames = new String[p.size()];
				for(int i=-1; ++i < p.size(); ) {
					if(!(p.get(i) instanceof String)) {
						logger.error("cannot create HasSuperclass ClassChecker. inputs[" + i + "] must be String. inputs[" + i + "]: {}", SujiUtil.objShortInfo(p.get(i)));
						return null;
					}
					sClazzNames[i] = (String)p.get(i);
				}
			} else {
				logger.error("cannot create HasSuperclass ClassChecker. inputs[1] must be either String or List. inputs[1]: {}", SujiUtil.objShortInfo(in.get(1)));
				return null;
			}
			
			return new ClassChecker() {
				@Override
				public boolean checkClass(NameAndLoader nl, ClassInfoHandler cih) {
					return cih.hasSuperclass(nl, sClazzNames);
				}
			};
		} else if(kw.equals("HasInterface")) {
			// Parsed exactly like HasDirectSuperifc; the test is delegated to
			// ClassInfoHandler.hasInterface.
			if(in.size() != 2) {
				logger.error("cannot create HasInterface ClassChecker. inputs length must be 2. length: {}", in.size());
				return null;
			}
			
			final String[] ifs;
			if(in.get(1) instanceof String) {
				ifs = new String[] {(String)in.get(1)};
			} else if(in.get(1) instanceof List<?>) {
				List<?> p = (List<?>)in.get(1);
				ifs = new String[p.size()];
				for(int i=-1; ++i < p.size(); ) {
					if(!(p.get(i) instanceof String)) {
						logger.error("cannot create HasInterface ClassChecker. inputs[" + i + "] must be String. inputs[" + i + "]: {}", SujiUtil.objShortInfo(p.get(i)));
						return null;
					}
					ifs[i] = (String)p.get(i);
				}
			} else {
				logger.error("cannot create HasInterface ClassChecker. inputs[1] must be either String or List. inputs[1]: {}", SujiUtil.objShortInfo(in.get(1)));
				return null;
			}
			
			return new ClassChecker() {
				@Override
				public boolean checkClass(NameAndLoader nl, ClassInfoHandler cih) {
					return cih.hasInterface(nl, ifs);
				}
			};
		} else if(kw.equals("HasAnnotaion")) {
			// The keyword is spelled HasAnnotaion as it stands; parsing matches the other
			// one-or-many name checks, and the test goes to ClassInfoHandler.hasAnnotaion.
			if(in.size() != 2) {
				logger.error("cannot create HasAnnotaion ClassChecker. inputs length must be 2. length: {}", in.size());
				return null;
			}
			
			final String[] antns;
			if(in.get(1) instanceof String) {
				antns = new String[] {(String)in.get(1)};
			} else if(in.get(1) instanceof List<?>) {
				List<?> p = (List<?>)in.get(1);
				antns = new String[p.size()];
				for(int i=-1; ++i < p.size(); ) {
					if(!(p.get(i) instanceof String)) {
						logger.error("cannot create HasAnnotaion ClassChecker. inputs[" + i + "] must be String. inputs[" + i + "]: {}", SujiUtil.objShortInfo(p.get(i)));
						return null;
					}
					antns[i] = (String)p.get(i);
				}
			} else {
				logger.error("cannot create HasAnnotaion ClassChecker. inputs[1] must be either String or List. inputs[1]: {}", SujiUtil.objShortInfo(in.get(1)));
				return null;
			}
			
			return new ClassChecker() {
				@Override
				public boolean checkClass(NameAndLoader nl, ClassInfoHandler cih) {
					return cih.hasAnnotaion(nl, antns);
				}
			};
		} else if(kw.equals("IsAbstract")) {
			// Expects a Boolean argument: ['IsAbstract', true] selects classes the handler reports
			// as abstract, and ['IsAbstract', false] selects the others.
			if(in.size() != 2) {
				logger.error("cannot create IsAbstract ClassChecker. inputs length must be 2. length: {}", in.size());
				return null;
			}
			
			Object v = in.get(1);
			Boolean isAbstract = null;
			// Null and non-Boolean values are rejected alike, so the captured value below can be
			// unboxed without a null check.
			if(v == null) {
				logger.error("cannot create IsAbstract ClassChecker. IsAbstract must be boolean. {}", SujiUtil.objShortInfo(v));
				return null;
			} else if(!(v instanceof Boolean)) {
				logger.error("cannot create IsAbstract ClassChecker. IsAbstract must be boolean. {}", SujiUtil.objShortInfo(v));
				return null;
			} else {
				isAbstract = (Boolean)v;
			}
			final Boolean isAbstractValue = isAbstract;
			
			return new ClassChecker() {
				@Override
				public boolean checkClass(NameAndLoader nl, ClassInfoHandler cih) {
					return cih.isAbstract(nl) == isAbstractValue.booleanValue();
				}
			};
		} else if(kw.equals("AND")) {
			// Builds a conjunction from either of the two layouts shown below; each child is built
			// through a recursive create call, so children may use any keyword, including nested
			// AND, OR and NOT.
			final ClassChecker[] checkers;
			
			int inputSize = in.size();
			// With size 2, in[1] is a list of specs, so a single child must be written ['AND',
			// [['IsAbstract', false]]]; ['AND', ['IsAbstract', false]] would instead try to build
			// a checker from the bare string IsAbstract and fail.
			if(inputSize == 2) {
				// two inputs +[0] + List of ClassChecker (simple and.)
				// example: [['AND', [c1, c2, c3]]]
				//             0    1
				//             +    +
				
				if(!(in.get(1) instanceof List<?>)) {
					logger.error("cannot create AND ClassChecker. inputs[1] must be List. {}", SujiUtil.objShortInfo(in.get(1)));
					return null;
				}

				List<?> checkerList = (List<?>)in.get(1);
				// An empty inner list leaves no children, and the resulting AND then accepts every
				// class.
				checkers = new ClassChecker[checkerList.size()];
				int i;
				for(i=-1; ++i < checkerList.size(); ) {
					Object checker = checkerList.get(i);
					// Elements may be spec lists or ready ClassChecker objects, since create
					// passes the latter through.
					checkers[i] = create(logger, checker);
					if(checkers[i] == null) {
						logger.error("cannot create AND ClassChecker. wrong inputs[1]. {}. cause: {}", in.get(1), checker);
						return null;
					}
				}
			} else if(inputSize >= 3) {
				// three or more inputs +[0] + List of ClassChecker
				// example: [['AND', [c1, c2, c3], [c4, c5]]]
				//             0    1             2
				//             +    +             +   
				int i=0;
				// With three or more entries, each in[i] from index 1 on is itself one spec list
				// stored at checkers[i-1]; for example ['AND', ['IsAbstract', false],
				// ['HasInterface', 'X']] yields two children. In this layout a prebuilt
				// ClassChecker entry is rejected by the List test.
				checkers = new ClassChecker[inputSize - 1];
				while(++i < inputSize) {
					Object checker = in.get(i);
					if(!(checker instanceof List<?>)) {
						logger.error("cannot create AND ClassChecker. inputs[{}] must be List. {}", i, SujiUtil.objShortInfo(checker));
						return null;
					}
					checkers[i-1] = create(logger, checker);
					if(checkers[i-1] == null) {
						logger.error("cannot create AND ClassChecker. wrong inputs[{}]. {} ", i, checker);
						return null;
					}
				}
			} else {
				logger.error("cannot create AND ClassChecker. The input length must be 2 or 3. length: {}", in.size());
				return null;
			}
			
			// Children are evaluated in order and evaluation stops at the first false, so checks
			// placed earlier can spare later handler calls.
			return new ClassChecker() {
				@Override
				public boolean checkClass(NameAndLoader nl, ClassInfoHandler cih) {
					for(ClassChecker checker : checkers) {
						if(!checker.checkClass(nl, cih)) {
							return false;
						}
					}
					return true;
				}				
			};
		} else if(kw.equals("OR")) {
			// Parsed with the same two layouts as AND: one list of specs, or one spec per entry
			// from index 1 on.
			final ClassChecker[] checkers;
			
			int inputSize = in.size();
			if(inputSize == 2) {
				// two inputs +[0] + List of ClassChecker (simple or.)
				// example: [['OR', [c1, c2, c3]]]
				//             0    1
				//             +    +
				if(!(in.get(1) instanceof List<?>)) {
					logger.error("cannot create AND ClassChecker. inputs[1] must be List. {}", SujiUtil.objShortInfo(in.get(1)));
					return null;
				}

				List<?> checkerList = (List<?>)in.get(1);
				// An empty inner list gives an OR that rejects every class.
				checkers = new ClassChecker[checkerList.size()];
				int i;
				for(i=-1; ++i < checkerList.size(); ) {
					Object checker = checkerList.get(i);
					checkers[i] = create(logger, checker);
					if(checkers[i] == null) {
						logger.error("cannot create AND ClassChecker. wrong inputs[1]. {}. cause: {}", in.get(1), checker);
						return null;
					}
				}
			} else if(inputSize >= 3) {
				// three or more inputs +[0] + List of ClassChecker
				// example: [['OR', [c1, c2, c3], [c4, c5]]]
				//             0    1             2
				//             +    +             +   
				int i=0;
				checkers = new ClassChecker[inputSize - 1];
				while(++i < in.size()) {
					Object checker = in.get(i);
					if(!(checker instanceof List<?>)) {
						logger.error("cannot create AND ClassChecker. inputs[{}] must be List. {}", i, SujiUtil.objShortInfo(checker));
						return null;
					}
					checkers[i-1] = create(logger, checker);
					if(checkers[i-1] == null) {
						logger.error("cannot create AND ClassChecker. wrong inputs[{}]. {} ", i, checker);
						return null;
					}
				}
			} else {
				logger.error("cannot create AND ClassChecker. The input length must be 2 or 3. length: {}", in.size());
				return null;
			}

			return new ClassChecker() {
				@Override
				public boolean checkClass(NameAndLoader nl, ClassInfoHandler cih) {
					// Stops at the first child that returns true, and returns false only when
					// every child rejected the class.
					for(ClassChecker checker : checkers) {
						if(checker.checkClass(nl, cih)) {
							return true;
						}
					}
					return false;
				}					
			};
		} else if(kw.equals("NOT")) {
			// Takes exactly one child, which may be a spec list or a prebuilt ClassChecker, for
			// example ['NOT', ['IsAbstract', true]].
			if(in.size() != 2) {
				logger.error("cannot create Not ClassChecker. inputs length must be 2. length: {}", in.size());
				return null;
			}
			final ClassChecker cChecker = create(logger, in.get(1));
			if(cChecker == null) {
				logger.error("cannot create Not ClassChecker. create c1 failed.");
				return null;
			}
			
			return new ClassChecker() {
				@Override
				public boolean checkClass(NameAndLoader nl, ClassInfoHandler cih) {
					// Negates the child's answer for the same nl and cih.
					if(!cChecker.checkClass(nl, cih)) {
						return true;
					}
					return false;
				}				
			};
		} else {
			// Unrecognised keywords, including misspelled or differently cased ones, end here with
			// null.
			logger.error("cannot create ClassChecker. unknown keyword: {}", kw);
			return null;
		}
	}
} // end of ClassChecker
