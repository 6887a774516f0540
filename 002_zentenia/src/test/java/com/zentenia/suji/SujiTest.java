/*
 * Exercises suji's rule engine. RULES targets sample/Calc's add(II)I; StaticTransformer rewrites
 * the class bytes, and a child class loader defines the result so that its effects show in
 * UserMain.instance.calls and in the injected fields. Other tests cover readRules rejecting a
 * whole rule set over one bad rule, ClassNameEquals wildcards, ArgTypes '*' and '**', and
 * SujiUtil.toDescriptor.
 */
package com.zentenia.suji;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.objectweb.asm.Opcodes;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;

import com.zentenia.suji.clazz.ClassInfoHandler;

import sample.UserMain;

public class SujiTest {

	private static final Logger logger = (Logger) LoggerFactory.getLogger("suji-test");

	/**
	 * Matches classes named sample/Ca* and adds a long and a String field. At entry it calls enter
	 * with the method name and the argument array, stores currentTimeMillis into f0 and the method
	 * name into f1. At exit it calls exit with the return value. The assertions read f0 and f1 as
	 * __suji_field_0 and __suji_field_1.
	 */
	private static final String RULES = "Calc:\n"
			+ "  ClassChecker: [ClassNameEquals, sample/Ca*]\n"
			+ "  MethodName: add\n"
			+ "  ArgTypes: [I, I]\n"
			+ "  ReturnType: I\n"
			+ "  Fields: [J, Ljava/lang/String;]\n"
			+ "  AtEntry:\n"
			+ "    - [INVOKE, enter, null, [[METHODNAME], [GETARGS]]]\n"
			+ "    - [INVOKE, currentTimeMillis, Ljava/lang/System;, ()J, f0, null]\n"
			+ "    - [[METHODNAME], [STORE, f1]]\n"
			+ "  AtExit:\n"
			+ "    - [INVOKE, exit, null, [[GETRETURN]]]\n";

	private static byte[] classBytes(String name) throws Exception {
		// Reads the class file from the test class path as a resource, turning the dots of the
		// name into slashes.
		InputStream in = SujiTest.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// Copies in 4096-byte chunks until read returns -1 at end of stream.
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, so the field must be declared on that
		// class itself.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** A rule that INVOKEs the user main at entry and exit: the rewritten method reaches it. */
	@Test
	public void transformedMethodCallsUserMain() throws Exception {
		File dir = new File(System.getProperty("java.io.tmpdir"), "suji-test");
		String conf = "libDir: " + dir.getAbsolutePath() + "\n"
				+ "userJars: []\n"
				+ "userBootJar: none.jar\n"
				+ "userMainClassname: sample/UserMain\n"
				+ "userMainImplClassname: sample.UserMain\n"
				+ "asmApiVersion: 9\n";
		// transform takes the slash-separated internal name; a non-null result shows that the rule
		// matched the class.
		StaticTransformer st = new StaticTransformer(getClass().getClassLoader(), conf, RULES);
		final byte[] bytes = st.transform("sample/Calc", classBytes("sample.Calc"));
		assertNotNull(bytes);

		ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// sample.Calc is defined here from the rewritten bytes, because the parent would
				// load the unmodified class. Every other name, UserMain included, is delegated, so
				// the injected code and the test share one UserMain.instance.
				if (name.equals("sample.Calc"))
					return defineClass(name, bytes, 0, bytes.length);
				return super.loadClass(name, resolve);
			}
		};
		Class<?> calc = loader.loadClass("sample.Calc");
		Method add = calc.getMethod("add", int.class, int.class);
		// calls is reached through the static instance and may hold entries from earlier runs, so
		// it is emptied before counting.
		UserMain.instance.calls.clear();
		Object c = calc.newInstance();
		assertEquals(5, add.invoke(c, 2, 3));
		assertTrue((Long) field(c, "__suji_field_0") > 0);
		assertEquals("add(II)I", field(c, "__suji_field_1"));

		// Three entries: enter adds two (the method name, then the argument array {2, 3}) and exit
		// adds one (the result 5).
		assertEquals(3, UserMain.instance.calls.size());
		assertEquals("add(II)I", UserMain.instance.calls.get(0));
		assertArrayEquals(new Object[] { 2, 3 }, (Object[]) UserMain.instance.calls.get(1));
		assertEquals(5, UserMain.instance.calls.get(2));
	}

	@Test
	public void oneBadRuleMakesTheSetNull() {
		assertNotNull(Rule.readRules(logger, RULES));
		// One rule with an unknown key makes readRules return null for the whole text, not just
		// drop that rule.
		assertNull(Rule.readRules(logger, RULES + "Bad:\n  ClassChecker: [ClassNameEquals, x/Y]\n  NoSuchKey: 1\n"));
		assertNull(Rule.readRules(logger, "Meta.Pkg: \"1\"\n"));
	}

	@Test
	public void classNameEqualsWildcards() {
		ClassInfoHandler cih = ClassInfoHandler.getHandler();
		NameAndLoader foo = new NameAndLoader("a/b/Foo", null);
		assertTrue(ClassChecker.create(logger, Arrays.asList("ClassNameEquals", "a/b/Foo")).checkClass(foo, cih));
		// Without a star the pattern must equal the whole name, so "a/b/Fo" does not match
		// a/b/Foo.
		assertFalse(ClassChecker.create(logger, Arrays.asList("ClassNameEquals", "a/b/Fo")).checkClass(foo, cih));
		assertTrue(ClassChecker.create(logger, Arrays.asList("ClassNameEquals", "a/b/*")).checkClass(foo, cih));
		assertTrue(ClassChecker.create(logger, Arrays.asList("ClassNameEquals", "*Foo")).checkClass(foo, cih));
		// Stars at both ends accept any text around the middle; "b/F" occurs inside "a/b/Foo".
		assertTrue(ClassChecker.create(logger, Arrays.asList("ClassNameEquals", "*b/F*")).checkClass(foo, cih));
		assertFalse(ClassChecker.create(logger, Arrays.asList("ClassNameEquals", "*Bar")).checkClass(foo, cih));
		assertTrue(ClassChecker.create(logger, Arrays.asList("ClassNameEquals", Arrays.asList("x/Y", "a/*"))).checkClass(foo, cih));
	}

	private static Rule rule(String argTypes) {
		// Builds a one-rule set for method m of class a/B with the given ArgTypes and returns its
		// only rule.
		return Rule.readRules(logger, "R:\n  ClassChecker: [ClassNameEquals, a/B]\n  MethodName: m\n  ArgTypes: " + argTypes + "\n")[0];
	}

	@Test
	public void argTypesWildcards() {
		ClassInfoHandler cih = ClassInfoHandler.getHandler();
		// '*' takes exactly one argument of any type: (I, String) matches, (I) has too few
		// arguments, and (J, I) fails on the first type.
		Rule any = rule("[I, '*']");
		assertTrue(any.checkMethod(cih, Opcodes.ACC_PUBLIC, "m", "(ILjava/lang/String;)V", null, null));
		assertFalse(any.checkMethod(cih, Opcodes.ACC_PUBLIC, "m", "(I)V", null, null));
		assertFalse(any.checkMethod(cih, Opcodes.ACC_PUBLIC, "m", "(JI)V", null, null));

		// '**' takes any number of remaining arguments, zero included: (I) and (I, J, J) match,
		// while a wrong first type or the method name n does not.
		Rule open = rule("[I, '**']");
		assertTrue(open.checkMethod(cih, Opcodes.ACC_PUBLIC, "m", "(I)V", null, null));
		assertTrue(open.checkMethod(cih, Opcodes.ACC_PUBLIC, "m", "(IJJ)V", null, null));
		assertFalse(open.checkMethod(cih, Opcodes.ACC_PUBLIC, "m", "(J)V", null, null));
		assertFalse(open.checkMethod(cih, Opcodes.ACC_PUBLIC, "n", "(I)V", null, null));
	}

	/** Readable names, as user profiling gives them, and descriptors both come out as descriptors. */
	@Test
	public void toDescriptorOfNamesAndDescriptors() {
		assertEquals("V", SujiUtil.toDescriptor("void"));
		// Each [] becomes one leading '[' in front of the element's descriptor.
		assertEquals("[[I", SujiUtil.toDescriptor("int[][]"));
		// A slash-separated class name is wrapped as L...; while a string that is already a
		// descriptor passes through unchanged.
		assertEquals("Ljavax/servlet/http/HttpServletRequest;", SujiUtil.toDescriptor("javax/servlet/http/HttpServletRequest"));
		assertEquals("Ljava/lang/String;", SujiUtil.toDescriptor("Ljava/lang/String;"));
	}
}
