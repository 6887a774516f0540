/*
 * Builds instrumentation rules that profile the public instance methods of one named class, and
 * keeps a set of class names marked as transformed. create parses a shared YAML template once,
 * caches it in defRuleParams, and merges it with a per-class checker that matches the exact class
 * name but excludes classes implementing javax/servlet/Filter. The name set is filled by
 * setTransformation and read by isTransfom and getBeanCount, separately from rule creation.
 */
package com.zentenia.bpmagent.spring;

import ch.qos.logback.classic.Logger;

import com.zentenia.java.util.ArrayList;
import com.zentenia.java.util.HashMap;
import com.zentenia.java.util.HashSet;
import com.zentenia.suji.Rule;
import com.zentenia.suji.SujiUtil;
import com.zentenia.suji.YamlHelper;

import java.util.Map;
import java.util.Set;

public class SpringProfilingHelper {
	/**
	 * Applies to non-static public methods with any argument types: at entry it stores the result
	 * of startSpringBean (given the full method name and the arguments) in local l1, then passes
	 * l1 to end on normal return or to endByException with the thrown exception.
	 */
	private static final String defSpringRule = "" + //
	"IsStatic: false\n" + //
	"IsPublic: true\n" + //
	"ArgTypes: [ \"**\" ]\n" + //
	"Locals: [ Ljava/lang/Object; ]\n" + //
	"AtEntry:\n" + //
	"  - [ INVOKE, startSpringBean, l1, [ [ METHODFULLNAME ], [ GETARGS ] ] ]\n" + //
	"AtExit:\n" + //
	"  - [ INVOKE, end, null, [ l1, null, null ] ]\n" + //
	"AtExceptionExit:\n" + //
	"  - [ INVOKE, endByException, null, [ l1, ^e ] ]\n" + //
	"";

	public static Rule create(final Logger logger, final String className) {
		// If parsing fails, defRuleParams stays null, so the next call tries the parse again and
		// returns null again if it still fails.
		if (defRuleParams == null) {
			defRuleParams = (Map<String, Object>) YamlHelper.getYaml(logger, defSpringRule);
			if (defRuleParams == null) {
				logger.error("cannot create rule for spring profiling. name: {}", className);
				return null;
			}
		}

		// Filter 파라미터로 넘어는 경우는 제외 시킴
		ArrayList<Object> classNameEqual = new ArrayList<Object>();
		classNameEqual.add("ClassNameEquals");
		classNameEqual.add(SujiUtil.toInternalName(className));
		ArrayList<Object> isFilter = new ArrayList<Object>();
		isFilter.add("HasInterface");
		isFilter.add("javax/servlet/Filter");
		ArrayList<Object> isNotFilter = new ArrayList<Object>();
		isNotFilter.add("NOT");
		isNotFilter.add(isFilter);

		// And 조건으로 해당 클래스명이랑 filter 클래스가 아닌경우에만 Transform 하게 함
		ArrayList<Object> classChecker = new ArrayList<Object>();
		classChecker.add("AND");
		classChecker.add(classNameEqual);
		classChecker.add(isNotFilter);

		Map<String, Object> ruleParams = new HashMap<String, Object>();
		ruleParams.put("ClassChecker", classChecker);
		// putAll runs after ClassChecker is put, so a ClassChecker key in the template would
		// replace the per-class one.
		ruleParams.putAll(defRuleParams);
		// Example: className "com.a.FooService" gives the rule name
		// "Spring.Register.com.a.FooService".
		final Rule r = Rule.create(logger, "Spring.Register." + className, ruleParams);
		return r;
	}

	public static boolean isTransfom(final String name) {
		return hookClassMap.contains(name);
	}

	public static void setTransformation(final String name) {
		hookClassMap.add(name);
	}

	public static int getBeanCount() {
		return hookClassMap.size();
	}

	private static Map<String, Object> defRuleParams = null;
	private static Set<String> hookClassMap = new HashSet<String>();
}
