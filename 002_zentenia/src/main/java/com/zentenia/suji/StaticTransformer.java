/*
 * Runs the rule-based transformation outside a live agent, from a configuration text and a rules
 * text. The constructor must initialise SujiMain first, because the logger comes from its
 * instance. transform resolves class metadata, filters the rules at class level, picks reader and
 * writer frame options from the class version, and hands the bytes to RuleCV. A null result always
 * means the class is left unchanged.
 */
package com.zentenia.suji;

import ch.qos.logback.classic.Logger;

import com.zentenia.java.util.ArrayList;
import com.zentenia.suji.clazz.ClassInfo;
import com.zentenia.suji.clazz.ClassInfoCV;
import com.zentenia.suji.clazz.ClassInfoHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

public class StaticTransformer {

	public StaticTransformer(ClassLoader loader, String conf, String rule) {
		// Must run before the logger is fetched below.
		SujiMain.create(conf, rule);

		this.loader = loader;
		this.logger = (Logger) SujiMain.instance.getLogger();

		this.cih = ClassInfoHandler.getHandler();
		this.cih.setLogger(logger);
	}

	public byte[] transform(String name, byte[] classfileBuffer) {
		// Metadata is reused from the handler when known; otherwise a metadata-collecting pass
		// over the bytes builds it.
		ClassInfo classInfo = cih.getClassInfo(new NameAndLoader(name, loader));
		if (classInfo == null) {
			ClassInfoCV acicv = new ClassInfoCV(logger, loader, cih, true, new ClassReader(classfileBuffer));
			classInfo = acicv.getClassInfo();
		}

		// class check
		ArrayList<Rule> classCheckPassed = null;
		final Rule[] rules = SujiMain.instance.getRules(null);
		if (rules == null || rules.length == 0) return null;

		for (Rule rule : rules) {
			// Disabled rules are ignored. A failing common rule rejects the whole class. A passing
			// common rule only creates the list without being added, so the list may be empty;
			// RuleCV then injects nothing and null is returned.
			if (!rule.isEnabled) continue;

			boolean passed = rule.checkClass(classInfo, cih);
			if (!passed) {
				if (rule.isCommon) return null;
			} else {
				if (classCheckPassed == null) classCheckPassed = new ArrayList<>();
				if (!rule.isCommon) classCheckPassed.add(rule);
			}
		}

		if (classCheckPassed == null) {
			logger.trace("no matching rule. skip. class: {}", classInfo);
			return null;
		}

		// setup reader/writer
		ClassReader cr = new ClassReader(classfileBuffer);

		int clssVer = classInfo.getClassVersion();

		// A negative version means it is not yet known, so it is read from the class header and
		// stored for later calls.
		if (clssVer < 0) {
			clssVer = SujiUtil.exportClassVersion(cr);
			classInfo.setClassVersion(clssVer);
		}

		int readOptions = Config.asmReaderOptions;
		int writeFlags = Config.asmWriterFlags;
		// Classes older than Java 6 carry no stack map frames. They are either skipped or read
		// without frames and have their frames recomputed on write.
		if (clssVer > -1 && clssVer < Opcodes.V1_6) {
			if (Config.asmSkipOldClass) {
				return null;
			} else {
				readOptions |= ClassReader.SKIP_FRAMES;
				writeFlags |= ClassWriter.COMPUTE_FRAMES;
			}
		}

		// method check
		RuleCV rcv = new RuleCV(logger, classInfo, cih, classCheckPassed.toArray(new Rule[classCheckPassed.size()]), true, cr, readOptions, writeFlags,
				Config.useNewInjectorMV, Consts.TransformLogTag.TRANS);

		// Without any injected method the writer output is incomplete, so the class is reported as
		// untouched.
		if (!rcv.isInjected()) return null;

		logger.debug("transformed. mode: static class: {}", classInfo);
		return rcv.toByteArray();
	}

	/**
	 * Manual run that transforms one system class and prints the size of the result:
	 * StaticTransformer &lt;config yaml file&gt; &lt;rules yaml file&gt;.
	 */
	public static void main(String[] args) throws IOException {
		ClassLoader loader = ClassLoader.getSystemClassLoader();
		String confPath = args[0];
		String rulePath = args[1];

		// args[0] is the configuration path and args[1] the rules path; both files are read as
		// UTF-8 text.
		StaticTransformer transformer = new StaticTransformer(loader, new String(Files.readAllBytes(Paths.get(confPath)), "UTF-8"),
				new String(Files.readAllBytes(Paths.get(rulePath)), "UTF-8"));

		String name = "java.io.FileInputStream";
		// The dotted name is turned into the slash form, used both for the resource path and for
		// transform.
		name = name.replace(".", "/");
		String cname = name.concat(".class");
		InputStream is = loader.getResourceAsStream(cname);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buff = new byte[1024];
		int l;
		try {
			while ((l = is.read(buff)) > 0) {
				bos.write(buff, 0, l);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			is.close();
		}

		byte[] bytes = transformer.transform(name, bos.toByteArray());
		System.out.println(bytes == null ? "not transformed" : bytes.length);
	}

	private ClassLoader loader;
	private ClassInfoHandler cih;
	private Logger logger;
}
