/*
 * Builds instrumentation rules from YAML documents. The readRules overloads parse a file or string
 * with SnakeYAML's SafeConstructor into a map from rule name to settings, and pass each entry to
 * create. create reads the matching keys in one pass into a ClassChecker and a MethodChecker, and
 * then constructs the Rule, which derives its variable table and inserted fields from those types.
 * In a second pass it builds the AtEntry, AtExit and AtExceptionExit commands against that
 * finished rule. Callers then use checkClass and checkMethod to match targets, and read each
 * command together with the maximum stack depth measured for it.
 */
package com.zentenia.suji;

import ch.qos.logback.classic.Logger;

import com.zentenia.java.util.ArrayList;
import com.zentenia.java.util.HashMap;
import com.zentenia.suji.clazz.ClassInfoHandler;
import com.zentenia.suji.inject.Field;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Type;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * A rule's identity is its name alone: hashCode returns the cached name hash and equals compares
 * names, so two rules with the same name are equal even when their checkers and commands differ.
 */
public class Rule {
	public final boolean isEnabled;
	public final boolean isCommon;
	public final String name;
	/**
	 * Computed once in the constructor from name, which create guarantees is non-null and
	 * non-empty.
	 */
	private int hashCode;

	private Rule(String name, ClassChecker cChecker, MethodChecker mChecker, Type[] localTypes, Type[] fieldTypes, boolean enable, boolean isCommon, boolean allowDup) {
		this.name = name;
		this.classChecker = cChecker;
		methodChecker = mChecker;
		insertedLocalTypes = localTypes;
		// The static flag for the variable table is the bit with value 2 of the method checker's
		// chkModifer; when it is set, no "^0" entry is created. mChecker must be non-null here,
		// and create always supplies one.
		vars = createVars((mChecker.chkModifer & 2) != 0, mChecker.argTypes, mChecker.returnType, localTypes);
		insertedFieldTypes = fieldTypes;
		insertedFields = createFields(fieldTypes);
		isEnabled = enable;
		this.isCommon = isCommon;
		allowDuplication = allowDup;
		hashCode = name.hashCode();
	}

	/**
	 * Returns false when no class checker is set, although create rejects any rule that lacks one.
	 */
	public boolean checkClass(NameAndLoader nl, ClassInfoHandler cih) {
		if (classChecker == null) {
			return false;
		}
		return classChecker.checkClass(nl, cih);
	}

	/**
	 * Delegates every method attribute unchanged to the MethodChecker built from MethodName,
	 * IsStatic, IsPublic, IsDeclared, ArgTypes and ReturnType.
	 */
	public boolean checkMethod(ClassInfoHandler cih, int access, String name, String desc, String signature, String[] exceptions) {
		if (methodChecker == null) {
			return false;
		}
		return methodChecker.checkMethod(cih, access, name, desc, signature, exceptions);
	}

	public Command cmdAtEntry() {
		return atEntry;
	}
	/**
	 * Each MaxStackSize value is the peak depth recorded by the StackKeeper in create, and it
	 * stays 0 when the matching command is absent.
	 */
	public int atEntryMaxStackSize() {
		return atEntryMaxStackSize;
	}

	public Command cmdAtExit() {
		return atExit;
	}
	public int atExitMaxStackSize() {
		return atExitMaxStackSize;
	}

	public Command cmdAtExceptionExit() {
		return atExceptionExit;
	}
	public int atExceptionExitMaxStackSize() {
		return atExceptionExitMaxStackSize;
	}
	@SuppressWarnings("null")
	public Variable getVariable(boolean atExit, boolean atExceptionExit, String name) {
		Variable v = vars.get(name);
		if ("^r".equals(name)) {
			if (!atExit) {
				return null;
			}
			return v;
		}
		if ("^e".equals(name)) {
			if (!atExceptionExit) {
				return null;
			}
			return v;
		}
		return v;
	}
	public Field getField(String name) {
		return insertedFields.get(name);
	}

	/**
	 * Builds the names commands use to refer to values. For example, a non-static method with two
	 * argument types, a return type and one local gives "^0", "$1" (index 0), "$2" (index 1),
	 * "^r", "^e" and "l1" (index 0). Argument names are 1-based while their stored index is
	 * 0-based. "^e" is always present, and "^r" only when a return type was given.
	 */
	private static HashMap<String, Variable> createVars(boolean isStatic, Type[] argTypes, Type returnType, Type[] localTypes) {
		HashMap<String, Variable> vars = new HashMap<>();
		if (!isStatic) {
			vars.put("^0", Variable.varThis);
		}
		if (argTypes != null) {
			for (int i = 0; i < argTypes.length; ++i) {
				final Type at = argTypes[i];
				vars.put("$" + (i + 1), new Variable(2, at, i));
			}
		}
		if (returnType != null) {
			vars.put("^r", new Variable(3, returnType, -1));
		}
		vars.put("^e", Variable.varException);
		if (localTypes != null) {
			for (int i = 0; i < localTypes.length; ++i) {
				vars.put("l" + (i + 1), new Variable(5, localTypes[i], i));
			}
		}
		return vars;
	}

	/**
	 * Each field gets its position in fieldTypes as its index and is keyed by the defName that
	 * Field derives, which getField then looks up.
	 */
	private static HashMap<String, Field> createFields(Type[] fieldTypes) {
		HashMap<String, Field> fields = new HashMap<>();
		if (fieldTypes != null) {
			for (int i = 0; i < fieldTypes.length; ++i) {
				Field field = new Field(fieldTypes[i], i);
				fields.put(field.defName, field);
			}
		}
		return fields;
	}
	final public ClassChecker classChecker;
	final public MethodChecker methodChecker;
	final public Type[] insertedLocalTypes;
	final public HashMap<String, Variable> vars;
	final public Type[] insertedFieldTypes;
	final public HashMap<String, Field> insertedFields;
	/**
	 * These flags start false and nothing in create sets them, so they hold their defaults unless
	 * a caller changes them after the rule is built.
	 */
	public boolean profiling = false;
	public boolean canStartTransaction = false;
	public boolean stackTrace = false;
	public boolean saveArgs = false;
	public boolean saveReturn = false;
	/**
	 * Set by the constructor from the AllowDuplication key, which defaults to false when the key
	 * is missing or null.
	 */
	public boolean allowDuplication = false;

	/**
	 * Returns null on any failure: a missing file, a top-level value that is not a map, or any
	 * other exception while reading. It returns an empty array for an empty document.
	 */
	public static Rule[] readRules(Logger logger, File file) {
		Map<?,?> ruleParams = null;

		try (InputStream rFile = new FileInputStream(file)) {
			Yaml yaml = new Yaml(new SafeConstructor());
			// A document whose top level is a list or scalar fails this cast, which is reported as
			// a malformed rule file.
			ruleParams = (Map<?, ?>)yaml.load(rFile);
		} catch (FileNotFoundException e) {
			logger.error("no such file! rule file: {}", file.getAbsolutePath());
			return null;
		} catch (ClassCastException e) {
			logger.error("malformed rule file: {}", file.getAbsolutePath());
			return null;
		} catch (Exception e) {
			logger.error("unexpected exception. e: {}", e);
			return null;
		}

		// An empty document loads as null and yields an empty array, whereas a document whose
		// entries are all "meta." keys reaches the map overload and comes back as null.
		if (ruleParams == null) {
			return new Rule[] {};
		}
		final Rule[] rules = readRules(logger, ruleParams);
		if (rules == null) {
			return null;
		}
		logger.info("finished reading rules. rule file: {}, rule count: {}", file.getAbsolutePath(), rules.length);
		return rules;
	}

	/**
	 * Same contract as the file overload, except that there are no file errors, and the logs echo
	 * the whole text instead of a path.
	 */
	public static Rule[] readRules(Logger logger, String text) {
		Map<?,?> ruleParams = null;

		try {
			Yaml yaml = new Yaml(new SafeConstructor());
			ruleParams = (Map<?, ?>)yaml.load(text);
		} catch (ClassCastException e) {
			logger.error("malformed rule: {}", text);
			return null;
		} catch (Exception e) {
			logger.error("unexpected exception. e: {}", e);
			return null;
		}

		if (ruleParams == null) {
			return new Rule[] {};
		}
		final Rule[] rules = readRules(logger, ruleParams);
		if (rules == null) {
			return null;
		}
		logger.info("finished reading rules. rule: {}, rule count: {}", text, rules.length);
		return rules;
	}

	/**
	 * All-or-nothing: a single non-string key, a non-map value or a rule that fails to build makes
	 * the whole call return null, not a partial array.
	 */
	public static Rule[] readRules(Logger logger, Map<?, ?> ruleParams) {
		ArrayList<Rule> cmmRules = new ArrayList<>();
		ArrayList<Rule> rules = new ArrayList<>();

		for (Object k : ruleParams.keySet()) {
			if (k == null || !(k instanceof String)) {
				logger.error("ruleName is not a String. type: {}", k == null ? "null" : k.getClass().toString());
				return null;
			}
			final String ruleName = (String)k;
			// Keys such as "Meta.version" or "META.info" are skipped case-insensitively, which
			// leaves room for non-rule data in the same document.
			if (ruleName.toLowerCase().startsWith("meta.")) {
				continue;
			}
			{
				Object v = ruleParams.get(k);
				if (v == null || !(v instanceof Map<?,?>)) {
					logger.error("ruleParam is not a Map. ruleName: {}, type: {}", ruleName, (v == null) ? "null" : v.getClass().toString());
					return null;
				}
				@SuppressWarnings("unchecked")
				final Map<String, Object> ruleMap = (Map<String, Object>)v;
				Rule r = Rule.create(logger, ruleName, ruleMap);
				if (r == null) {
					logger.error("cannot create rule. ruleName: {}", ruleName);
					return null;
				}
				if (r.isCommon) {
					cmmRules.add(r);
				} else {
					rules.add(r);
				}
			}
		}
		// Common rules come first in the result, followed by the rest, and each group keeps the
		// order in which the map yielded its keys.
		final Rule[] cmmRuleArry = cmmRules.toArray(new Rule[cmmRules.size()]);
		final Rule[] ruleArry = rules.toArray(new Rule[rules.size()]);
		final Rule[] totalRules = new Rule[cmmRuleArry.length + ruleArry.length];
		// Returns null when no rule was produced, for instance when every key was a "meta." entry.
		if (totalRules.length == 0) {
			return null;
		}
		System.arraycopy(cmmRuleArry, 0, totalRules, 0, cmmRuleArry.length);
		System.arraycopy(ruleArry, 0, totalRules, cmmRuleArry.length, ruleArry.length);
		return totalRules;
	}

	@SuppressWarnings("null")
	public static Rule create(Logger logger, String name, Map<String, Object> inputs) {
		final String commonErrMsg = String.format("create rule \"%s\" failed.", name);

		if (name == null || name.length() == 0) {
			logger.error("{} name must be non-null and non-empty.", commonErrMsg);
			return null;
		}
		if (inputs == null) {
			logger.error("{} inputs must be non-null.", commonErrMsg);
			return null;
		}

		ClassChecker cChecker = null;
		NameChecker mNameChecker = null;
		Boolean isCommon = null;
		Boolean isEnabled = null;
		Boolean isStatic = null;
		Boolean isPublic = null;
		Boolean isDecleared = null;
		Integer argSize = null;
		Type[] argTypes = null;
		Type returnType = null;
		Type[] localTypes = null;
		Type[] fieldTypes = null;
		// Becomes true only when the MethodName checker accepts "<init>", and it is passed to the
		// AtEntry command alone.
		boolean atInit = false;
		Boolean allowDuplication = null;

		for (Map.Entry<String, Object> entry : inputs.entrySet()) {
			final String k = entry.getKey();
			final Object v = entry.getValue();

			if ("ClassChecker".equals(k)) {
				if (cChecker != null) {
					logger.error("{} ClassChecker set twice.", commonErrMsg);
					return null;
				}
				if (v == null) {
					cChecker = null;
				} else {
					cChecker = ClassChecker.create(logger, v);
					if (cChecker == null) {
						logger.error("{} create ClassChecker failed.", commonErrMsg);
						return null;
					}
				}
			} else if ("Fields".equals(k)) {
				if (fieldTypes != null) {
					logger.error("{} Fields set twice.", commonErrMsg);
					return null;
				}
				if (v instanceof List<?>) {
					final List<?> items = (List<?>)v;
					fieldTypes = new Type[items.size()];
					for (int i = 0; i < items.size(); ++i) {
						final Object item = items.get(i);
						if (item != null && !(item instanceof String)) {
							logger.error(
									"{} field type desc i is not String. i: {}, type: {}",
									commonErrMsg, i, SujiUtil.objShortInfo(item));
							return null;
						}
						// A null list item also reaches SujiUtil.getType, so whether it is
						// accepted depends on that method returning a type that
						// isValidLocalVarType allows.
						Type type = SujiUtil.getType((String)item);
						if (type == null || !Variable.isValidLocalVarType(type)) {
							logger.error("{} not a valid field type desc. i: {}, desc: {}", commonErrMsg, i, (String)item);
							return null;
						}
						fieldTypes[i] = type;
					}
				} else {
					logger.error("{} invalid param for {}. param: {}", commonErrMsg, "Fields", SujiUtil.objShortInfo(v));
					return null;
				}
			} else if ("MethodName".equals(k)) {
				if (mNameChecker != null) {
					logger.error("{} MethodName set twice.", commonErrMsg);
					return null;
				} else if (v == null) {
					// left unset; the non-init checker is used below
				} else {
					mNameChecker = NameChecker.create(logger, v);
					if (mNameChecker == null) {
						logger.error("{} create method checker failed.", commonErrMsg);
						return null;
					}
					// Records whether the rule can target constructors, so the entry command can
					// be built for that case.
					atInit = mNameChecker.check("<init>");
				}
			} else if ("IsStatic".equals(k)) {
				if (isStatic != null) {
					logger.error("{} IsStatic set twice.", commonErrMsg);
					return null;
				} else if (v == null) {
					isStatic = null;
				} else if (v instanceof Boolean) {
					isStatic = (Boolean)v;
				} else {
					logger.error("{} IsStatic must be boolean. {}", commonErrMsg, SujiUtil.objShortInfo(v));
					return null;
				}
			} else if ("IsPublic".equals(k)) {
				if (isPublic != null) {
					logger.error("{} IsPublic set twice.", commonErrMsg);
					return null;
				} else if (v == null) {
					isPublic = null;
				} else if (v instanceof Boolean) {
					isPublic = (Boolean)v;
				} else {
					logger.error("{} IsPublic must be boolean. {}", commonErrMsg, SujiUtil.objShortInfo(v));
					return null;
				}
			} else if ("ArgTypes".equals(k)) {
				if (argTypes != null) {
					logger.error("{} ArgTypes set twice.", commonErrMsg);
					return null;
				}
				if (v instanceof List<?>) {
					final List<?> items = (List<?>)v;
					final int l = items.size();
					// a trailing "**" leaves the argument count open
					if (l >= 1 && "**".equals(items.get(l - 1))) {
						// For example, ["I", "*", "**"] gives a two-slot argTypes and leaves
						// argSize null, whereas ["I", "*"] gives two slots with argSize 2.
						argTypes = new Type[l - 1];
					} else {
						argTypes = new Type[l];
						// argSize stays null both when ArgTypes is absent and when it ends with
						// "**", so in either case MethodChecker receives no fixed count.
						argSize = l;
					}
					for (int i = 0; i < argTypes.length; ++i) {
						final Object item = items.get(i);
						if (item == null) {
							continue;
						} else if (item != null && !(item instanceof String)) {
							logger.error("{} arg type desc i is not String. i: {}, type: {}", commonErrMsg, i, SujiUtil.objShortInfo(item));
							return null;
						}
						final String s = (String)item;
						// Both "*" and a null item leave their slot null, so createVars then
						// builds that "$n" variable with a null type.
						if ("*".equals(s)) {
							argTypes[i] = null;
							continue;
						}
						Type t = SujiUtil.getType((String)item);
						if (t == null) {
							logger.error("{} not a valid arg type desc. i: {}, desc: {}", commonErrMsg, i, (String)item);
							return null;
						}
						argTypes[i] = t;
					}
				} else {
					logger.error("{} invalid param for {}. param: {}", commonErrMsg, "ArgTypes", SujiUtil.objShortInfo(v));
					return null;
				}
			} else if ("ReturnType".equals(k)) {
				if (returnType != null) {
					logger.error("{} ReturnType set twice.", commonErrMsg);
					return null;
				} else if (v == null) {
					returnType = null;
				} else if (v instanceof String) {
					returnType = SujiUtil.getType((String)v);
					if (returnType == null) {
						logger.error("{} not a valid return type desc. desc: {}", commonErrMsg, (String)v);
						return null;
					}
				} else {
					logger.error("{} invalid param for {}. param: {}", commonErrMsg, "ReturnType", SujiUtil.objShortInfo(v));
					return null;
				}
			} else if ("Locals".equals(k)) {
				if (localTypes != null) {
					logger.error("{} Locals set twice.", commonErrMsg);
					return null;
				}
				if (v instanceof List<?>) {
					final List<?> items = (List<?>)v;
					localTypes = new Type[items.size()];
					for (int i = 0; i < items.size(); ++i) {
						final Object item = items.get(i);
						if (item != null && !(item instanceof String)) {
							logger.error(
									"{} local type desc i is not String. i: {}, type: {}",
									commonErrMsg, i, SujiUtil.objShortInfo(item));
							return null;
						}
						Type type = SujiUtil.getType((String)item);
						if (type == null || !Variable.isValidLocalVarType(type)) {
							logger.error("{} not a valid local type desc. i: {}, desc: {}", commonErrMsg, i, (String)item);
							return null;
						}
						localTypes[i] = type;
					}
				} else {
					logger.error("{} invalid param for {}. param: {}", commonErrMsg, "Locals", SujiUtil.objShortInfo(v));
					return null;
				}
			} else if ("AllowDuplication".equals(k)) {
				if (allowDuplication != null) {
					logger.error("{} AllowDuplication set twice.", commonErrMsg);
					return null;
				} else if (v == null) {
					// An explicit null is treated the same as a missing key, which is false.
					allowDuplication = Boolean.FALSE;
				} else if (v instanceof Boolean) {
					allowDuplication = (Boolean)v;
				} else {
					logger.error("{} AllowDuplication must be boolean. {}", commonErrMsg, SujiUtil.objShortInfo(v));
					return null;
				}
			} else if ("IsEnabled".equals(k)) {
				if (isEnabled != null) {
					logger.error("{} {} set twice.", commonErrMsg, "IsEnabled");
				} else if (v == null) {
					// A null IsEnabled means enabled, matching the constructor default of true
					// used when the key is missing.
					isEnabled = Boolean.TRUE;
				} else if (v instanceof java.lang.Boolean) {
					isEnabled = (Boolean)v;
				} else {
					logger.error("{} {} must be boolean. {}", commonErrMsg, "IsEnabled", SujiUtil.objShortInfo(v));
					return null;
				}
			} else if ("IsCommon".equals(k)) {
				if (isCommon != null) {
					logger.error("{} {} set twice.", commonErrMsg, "IsCommon");
				} else if (v == null) {
					isCommon = Boolean.FALSE;
				} else if (v instanceof java.lang.Boolean) {
					isCommon = (Boolean)v;
				} else {
					logger.error("{} {} must be boolean. {}", commonErrMsg, "IsCommon", SujiUtil.objShortInfo(v));
					return null;
				}
			} else if ("IsDeclared".equals(k)) {
				if (isDecleared != null) {
					logger.error("{} {} set twice.", commonErrMsg, "IsDeclared");
				} else if (v == null) {
					isDecleared = Boolean.FALSE;
				} else if (v instanceof java.lang.Boolean) {
					isDecleared = (Boolean)v;
				} else {
					logger.error("{} {} must be boolean. {}", commonErrMsg, "IsDeclared", SujiUtil.objShortInfo(v));
					return null;
				}
			}
		}

		// ClassChecker is the only mandatory key, and a null value counts as missing.
		if (cChecker == null) {
			logger.error("{} class checker not specified.", commonErrMsg);
			return null;
		}
		if (mNameChecker == null) {
			// When MethodName is absent or null, the rule falls back to
			// NameChecker.nonInitChecker, and atInit stays false.
			mNameChecker = NameChecker.nonInitChecker;
		}

		final MethodChecker mChecker = new MethodChecker(mNameChecker, isStatic, isPublic, isDecleared, argSize, argTypes, returnType);
		// Missing Locals or Fields become the shared empty arrays, so createVars and createFields
		// add no "l" entries or fields for them.
		final Rule r = new Rule(
				name, cChecker, mChecker,
				(localTypes == null) ? Variable.emptyTypeArray : localTypes,
				(fieldTypes == null) ? Field.emptyTypeArray : fieldTypes,
				(isEnabled != null) ? isEnabled : true,
				(isCommon != null) ? isCommon : false,
				(allowDuplication != null) ? allowDuplication : false);

		Command atEntry = null;
		int atEntryMaxStackSize = 0;
		Command atExit = null;
		int atExitMaxStackSize = 0;
		Command atExceptionExit = null;
		int atExceptionExitMaxStackSize = 0;

		// commands are built after the rule exists, since they resolve its variables and fields
		for (Object k : inputs.keySet()) {
			final Object v = inputs.get(k);

			if ("AtEntry".equals(k)) {
				if (v == null) {
					atEntry = null;
					continue;
				}
				// The three boolean flags tell Command.get and check which context the command
				// runs in, which in turn controls whether getVariable exposes "^r" or "^e" to it.
				atEntry = Command.get(logger, r, atInit, false, false, v);
				if (atEntry == null) {
					logger.error("{} create atEntry Injector failed.", commonErrMsg);
					return null;
				}
				final Command.StackKeeper stackKeeper = new Command.StackKeeper();
				// check walks the command while tracking stack depth, and the command must leave
				// the stack exactly as it found it; the peak depth becomes the stored maximum.
				if (!atEntry.check(logger, r, false, false, stackKeeper)) {
					logger.error("{} atEntry.check() failed.", commonErrMsg);
					return null;
				}
				if (stackKeeper.stackSize != 0) {
					logger.error("{} stack size != 0 after atEntry.check().", commonErrMsg);
					return null;
				}
				atEntryMaxStackSize = stackKeeper.maxStackSize;
			} else if ("AtExit".equals(k)) {
				if (v == null) {
					atExit = null;
					continue;
				}
				atExit = Command.get(logger, r, false, true, false, v);
				if (atExit == null) {
					logger.error("{} create atExit Injector failed.", commonErrMsg);
					return null;
				}
				final Command.StackKeeper stackKeeper = new Command.StackKeeper();
				if (!atExit.check(logger, r, true, false, stackKeeper)) {
					logger.error("{} atExit.check() failed.", commonErrMsg);
					return null;
				}
				if (stackKeeper.stackSize != 0) {
					logger.error("{} stack size != 0 after atExit.check().", commonErrMsg);
					return null;
				}
				atExitMaxStackSize = stackKeeper.maxStackSize;
			} else if ("AtExceptionExit".equals(k)) {
				if (v == null) {
					atExceptionExit = null;
					continue;
				}
				atExceptionExit = Command.get(logger, r, false, false, true, v);
				if (atExceptionExit == null) {
					logger.error("{} create atExceptionExit Injector failed.", commonErrMsg);
					return null;
				}
				final Command.StackKeeper stackKeeper = new Command.StackKeeper();
				if (!atExceptionExit.check(logger, r, false, true, stackKeeper)) {
					logger.error("{} atExceptionExit.check() failed.", commonErrMsg);
					return null;
				}
				if (stackKeeper.stackSize != 0) {
					logger.error("{} stack size != 0 after atExceptionExit.check().", commonErrMsg);
					return null;
				}
				atExceptionExitMaxStackSize = stackKeeper.maxStackSize;
			} else if (!"ClassChecker".equals(k) && !"MethodName".equals(k) && !"IsStatic".equals(k) && !"IsPublic".equals(k) && !"ArgTypes".equals(k) && !"ReturnType".equals(k) && !"Locals".equals(k) && !"Fields".equals(k) && !"IsEnabled".equals(k) && !"IsCommon".equals(k) && !"IsDeclared".equals(k) && !"AllowDuplication".equals(k)) {
				logger.error("{} unknown keyword in input. keyword: {}", commonErrMsg, k);
				return null;
			}
		}
		// The commands are attached only at the end; while they are being built, the rule's
		// command getters still return null and 0.
		r.setCommands(atEntry, atEntryMaxStackSize, atExit, atExitMaxStackSize, atExceptionExit, atExceptionExitMaxStackSize);
		return r;
	}
	private Command atEntry = null;
	private int atEntryMaxStackSize = 0;
	private Command atExit = null;
	private int atExitMaxStackSize = 0;
	private Command atExceptionExit = null;
	private int atExceptionExitMaxStackSize = 0;
	private void setCommands(Command atEntry, int atEntryMaxStackSize,
			Command atExit, int atExitMaxStackSize,
			Command atExceptionExit, int atExceptionExitMaxStackSize) {
		this.atEntry = atEntry;
		this.atEntryMaxStackSize = atEntryMaxStackSize;
		this.atExit = atExit;
		this.atExitMaxStackSize = atExitMaxStackSize;
		this.atExceptionExit = atExceptionExit;
		this.atExceptionExitMaxStackSize = atExceptionExitMaxStackSize;
	}
	@Override
	public String toString() {
		return name;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o instanceof Rule) {
			Rule otherRule = (Rule)o;
			// Two rules with null names count as equal, although create never constructs a rule
			// without a name.
			if (name == null) {
				if (otherRule.name == null) return true;
			} else if (name.equals(otherRule.name)) return true;
		}
		return false;
	}
}
