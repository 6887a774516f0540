/*
 * Builds instrumentation Rule objects for user-defined profiling, either from parsed configuration
 * maps or from a class name, method name and descriptor. Each path writes a YAML text: the rule
 * parameters dumped, then Locals and, except in the four-argument variant, AtEntry, AtExit and
 * AtExceptionExit hooks that invoke start and end calls. That text is parsed back with
 * YamlHelper.getYaml, handed to Rule.create, and the resulting Rule gets its flags set directly. A
 * failure at any stage is logged and yields null, which createMap skips.
 */
package com.zentenia.bpmagent;

import ch.qos.logback.classic.Logger;

import com.zentenia.java.util.HashMap;
import com.zentenia.suji.Consts;
import com.zentenia.suji.Rule;
import com.zentenia.suji.SujiUtil;
import com.zentenia.suji.YamlHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class UserDefinedProfilingProperty {
	public final String name;
	public final Rule rule;

	/**
	 * A non-Map property yields an empty map, and the error is logged only when the property is
	 * non-null. Non-String keys are skipped, and entries whose create returns null are left out.
	 */
	public static Map<String, UserDefinedProfilingProperty> createMap(Logger logger, Object property) {
		Map<String, UserDefinedProfilingProperty> result = new HashMap<String, UserDefinedProfilingProperty>();
		if (property instanceof Map == false) {
			if (property != null) {
				logger.error("invalid {}.", "userDefinedProfiling");
			}
			return result;
		}
		Map<?, ?> m = (Map<?, ?>) property;
		Iterator<?> it = m.entrySet().iterator();
		while (it.hasNext()) {
			Entry<?, ?> e = (Entry<?, ?>) it.next();
			Object oo = e.getKey();
			if (!(oo instanceof String)) {
				logger.error("invalid {}. invalid key ignored. {}", "userDefinedProfiling", SujiUtil.objShortInfo(oo));
				continue;
			}
			String name = (String) oo;
			UserDefinedProfilingProperty udpp = create(logger, name, e.getValue());
			if (udpp != null) {
				result.put(name, udpp);
			}
		}
		return result;
	}

	/**
	 * The five Boolean option keys are consumed here, and a value of the wrong type is logged and
	 * leaves the default. Every other key is copied unchanged into forRule as a rule parameter.
	 * allowChild defaults to true; the other options default to false.
	 */
	public static UserDefinedProfilingProperty create(Logger logger, String name, Object v) {
		if (v instanceof Map == false) {
			logger.error("invalid {}. value is not Map<?,?>. key: {}, value: {}", "userDefinedProfiling", name, SujiUtil.objShortInfo(v));
			return null;
		}
		Map<?, ?> value = (Map<?, ?>) v;
		HashMap<String, Object> forRule = new HashMap<String, Object>();
		boolean canStartTransaction = false;
		boolean saveArgs = false;
		boolean saveReturnValue = false;
		boolean allowChild = true;
		boolean forceTrace = false;
		Iterator<?> it = value.entrySet().iterator();
		while (it.hasNext()) {
			Entry<?, ?> e = (Entry<?, ?>) it.next();
			Object k = e.getKey();
			if (!(k instanceof String)) {
				logger.error("invalid {}. in name: {}, key is not String. key: {}. ignored.", "userDefinedProfiling", name, SujiUtil.objShortInfo(k));
				continue;
			}
			String key = (String) k;
			Object o = e.getValue();
			if ("canStartTransaction".equals(key)) {
				if (!(o instanceof Boolean)) {
					logger.error("invalid {}. in name: {}, value for {} is not Boolean. value: {}. ignored.", "userDefinedProfiling", name, "canStartTransaction", SujiUtil.objShortInfo(o));
					continue;
				}
				canStartTransaction = (Boolean) o;
			} else if ("saveArgs".equals(key)) {
				if (!(o instanceof Boolean)) {
					logger.error("invalid {}. in name: {}, value for {} is not Boolean. value: {}. ignored.", "userDefinedProfiling", name, "saveArgs", SujiUtil.objShortInfo(o));
					continue;
				}
				saveArgs = (Boolean) o;
			} else if ("saveReturnValue".equals(key)) {
				if (!(o instanceof Boolean)) {
					logger.error("invalid {}. in name: {}, value for {} is not Boolean. value: {}. ignored.", "userDefinedProfiling", name, "saveReturnValue", SujiUtil.objShortInfo(o));
					continue;
				}
				saveReturnValue = (Boolean) o;
			} else if ("allowChild".equals(key)) {
				if (!(o instanceof Boolean)) {
					logger.error("invalid {}. in name: {}, value for {} is not Boolean. value: {}. ignored.", "userDefinedProfiling", name, "allowChild", SujiUtil.objShortInfo(o));
					continue;
				}
				allowChild = (Boolean) o;
			} else if ("forceTrace".equals(key)) {
				if (!(o instanceof Boolean)) {
					logger.error("invalid {}. in name: {}, value for {} is not Boolean. value: {}. ignored.", "userDefinedProfiling", name, "forceTrace", SujiUtil.objShortInfo(o));
					continue;
				}
				forceTrace = (Boolean) o;
			} else {
				forRule.put(key, o);
			}
		}
		// Saving a return value needs a ReturnType. Without one it is disabled with an error; with
		// void ("V") it is disabled silently.
		if (saveReturnValue) {
			String rt = YamlHelper.getString(forRule, "ReturnType");
			if (rt == null) {
				logger.error("{} specified, but no {}. ignored.", "saveReturnValue", "ReturnType");
				saveReturnValue = false;
			} else if (rt.equals("V")) { // void
				saveReturnValue = false;
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append(YamlHelper.dump(forRule)).append('\n');
		// Declares one Object local, l1. The entry call targets it, and the exit calls then
		// receive it.
		sb.append("Locals").append(": [ ").append(Consts.objectTypeDesc).append("]\n"); // Object
		// For example, canStartTransaction true, with allowChild, forceTrace and saveArgs false,
		// gives "  - [ INVOKE, startUserDefined, l1, [ true, false, false, [ METHODFULLNAME ],
		// null ] ]".
		sb.append("AtEntry").append(":\n")
				.append("  - [ INVOKE, startUserDefined, l1, [ ")
				.append(canStartTransaction ? "true" : "false")
				.append(allowChild ? ", true" : ", false")
				.append(forceTrace ? ", true" : ", false")
				.append(", [ METHODFULLNAME ], ");
		if (saveArgs) {
			sb.append("[ GETARGS ]");
		} else {
			sb.append("null");
		}
		sb.append(" ] ]\n");
		sb.append("AtExit").append(":\n");
		if (saveReturnValue) {
			// The return value reaches end through LOAD ^r followed by BOX.
			sb.append("  - [ INVOKE, end, null, [ l1, [ [ LOAD, ^r ], [ BOX ] ], null ] ]\n");
		} else {
			sb.append("  - [ INVOKE, end, null, [ l1, null, null ] ]\n");
		}
		sb.append("AtExceptionExit").append(":\n")
				.append("  - [ INVOKE, endByException, null, [ l1, ^e ] ]\n");
		// Re-parsing the assembled text produces the map Rule.create expects; a null result means
		// the text did not parse.
		Map<String, Object> forRule2 = YamlHelper.getYaml(logger, sb.toString());
		if (forRule2 == null) {
			logger.error("cannot create rule for user defined profiling. name: {}", name);
			return null;
		}
		Rule r = Rule.create(logger, name, forRule2);
		if (r == null) {
			logger.error("cannot create rule for user defined profiling. name: {}", name);
			return null;
		}
		// Overrides what the YAML produced: duplicates are disallowed, profiling is on and stack
		// traces are off, whatever the options were.
		r.allowDuplication = false;
		r.profiling = true;
		r.canStartTransaction = canStartTransaction;
		r.stackTrace = false;
		r.saveArgs = saveArgs;
		r.saveReturn = saveReturnValue;
		return new UserDefinedProfilingProperty(name, canStartTransaction, r);
	}

	/**
	 * The rule name is "User.", the class name, ".", and the String hashCode of methodName
	 * concatenated with methodDesc. Because of that, one method always gets the same name, and
	 * ClassChecker matches the exact internal class name. A void return descriptor forces
	 * saveReturn off, with a debug message.
	 */
	public static UserDefinedProfilingProperty create(Logger logger, String className, String methodName, String methodDesc, boolean profiling, boolean canStartTransaction, boolean traceStack, boolean saveArgs, boolean saveReturn) {
		StringBuilder ruleName = new StringBuilder();
		ruleName.append("User.").append(SujiUtil.toClassName(className)).append(".").append((methodName + methodDesc).hashCode());
		
		Map<String, Object> ruleParams = new HashMap<String, Object>();
		ruleParams.put("ClassChecker", new Object[] { "ClassNameEquals", SujiUtil.toInternalName(className) });
		ruleParams.put("MethodName", methodName);
		ruleParams.put("ArgTypes", SujiUtil.getArgDescriptors(methodDesc));
		String returnDesc = SujiUtil.getReturnDescriptor(methodDesc);
		ruleParams.put("ReturnType", returnDesc);
		if("V".equals(returnDesc)) {
			logger.debug("return type is void. return value collection is disabled.");
			saveReturn = false;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(YamlHelper.dump(ruleParams)).append('\n');
		sb.append("Locals").append(": [ ").append(Consts.objectTypeDesc).append("]\n"); // Object
		// Unlike the config-map variant, this passes profiling and traceStack instead of
		// allowChild and forceTrace, and it adds CLASSNAME.
		sb.append("AtEntry").append(":\n")
				.append("  - [ INVOKE, startUserDefinedWithStack, l1, [ ").append(profiling ? "true" : "false")
				.append(", ").append(canStartTransaction ? "true" : "false")
				.append(", ").append(traceStack ? "true" : "false")
				.append(", ").append("[ CLASSNAME ], [ METHODFULLNAME ], ");
		if (saveArgs) {
			sb.append("[ GETARGS ]");
		} else {
			sb.append("null");
		}
		sb.append(" ] ]\n");
		sb.append("AtExit").append(":\n");
		if (saveReturn) {
			// Here the return value is captured with GETRETURN rather than LOAD and BOX.
			sb.append("  - [ INVOKE, end, null, [ l1, [ GETRETURN ], null ] ]\n");
		} else {
			sb.append("  - [ INVOKE, end, null, [ l1, null, null ] ]\n");
		}
		sb.append("AtExceptionExit").append(":\n")
				.append("  - [ INVOKE, endByException, null, [ l1, ^e ] ]\n");
		ruleParams = YamlHelper.getYaml(logger, sb.toString());
		if (ruleParams == null) {
			logger.error("cannot create rule for user defined profiling. name: {}", ruleName.toString());
			return null;
		}
		
		// The caller's flags are copied onto the rule, so the stored Rule matches the generated
		// hooks.
		Rule r = Rule.create(logger, ruleName.toString(), ruleParams);
		if (r == null) {
			logger.error("cannot create rule for user defined profiling. name: {}", ruleName.toString());
			return null;
		}
		r.allowDuplication = false;
		r.profiling = profiling;
		r.canStartTransaction = canStartTransaction;
		r.stackTrace = traceStack;
		r.saveArgs = saveArgs;
		r.saveReturn = saveReturn;
		return new UserDefinedProfilingProperty(ruleName.toString(), canStartTransaction, r);
	}


	/**
	 * Uses the same name and matching parameters as the overload above, but with no locals and no
	 * entry, exit or exception hooks. Every Rule flag is false and saveArgs is false.
	 */
	public static UserDefinedProfilingProperty create(Logger logger, String className, String methodName, String methodDesc) {
		StringBuilder ruleName = new StringBuilder();
		ruleName.append("User.").append(SujiUtil.toClassName(className)).append(".").append((methodName + methodDesc).hashCode());
		Map<String, Object> ruleParams = new HashMap<String, Object>();
		ruleParams.put("ClassChecker", new Object[] { "ClassNameEquals", SujiUtil.toInternalName(className) });
		ruleParams.put("MethodName", methodName);
		ruleParams.put("ArgTypes", SujiUtil.getArgDescriptors(methodDesc));
		ruleParams.put("ReturnType", SujiUtil.getReturnDescriptor(methodDesc));
		StringBuilder sb = new StringBuilder();
		sb.append(YamlHelper.dump(ruleParams)).append('\n');
		sb.append("Locals").append(": []\n");
		ruleParams = YamlHelper.getYaml(logger, sb.toString());
		if (ruleParams == null) {
			logger.error("cannot create rule for user defined profiling. name: {}", ruleName.toString());
			return null;
		}
		
		Rule r = Rule.create(logger, ruleName.toString(), ruleParams);
		if (r == null) {
			logger.error("cannot create rule for user defined profiling. name: {}", ruleName.toString());
			return null;
		}
		r.allowDuplication = false;
		r.profiling = false;
		r.canStartTransaction = false;
		r.stackTrace = false;
		r.saveArgs = false;
		r.saveReturn = false;
		return new UserDefinedProfilingProperty(ruleName.toString(), false, r);
	}

	private UserDefinedProfilingProperty(String name, boolean canStartTransaction, Rule rule) {
		this.name = name;
		this.rule = rule;
	}
}
