/*
 * Rewrites one class with ASM so that methods matching the given rules are wrapped by injector
 * method visitors. The constructor creates the output writer and, if a reader is passed, runs the
 * whole read at once, so isInjected and toByteArray reflect the finished pass when it returns.
 * visit decides whether the class is transformed at all. visitMethod picks the rules per method
 * and chains one injector per rule onto the writer's visitor. visitEnd adds class-level injection
 * and optional debug dumps only when at least one method was injected.
 */
package com.zentenia.suji;

import ch.qos.logback.classic.Logger;

import com.zentenia.java.util.ArrayList;
import com.zentenia.suji.clazz.ClassHelper;
import com.zentenia.suji.clazz.ClassInfo;
import com.zentenia.suji.clazz.ClassInfoHandler;
import com.zentenia.suji.clazz.MethodInfo;
import com.zentenia.suji.inject.InjectorCV;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.util.ASMifier;
import org.objectweb.asm.util.TraceClassVisitor;

public class RuleCV extends ClassVisitor {

	// ===========================================================================
	public RuleCV(Logger logger, ClassInfo classInfo, ClassInfoHandler cih, Rule[] passedRules, boolean catchThrowable,
			ClassReader reader, int readOptions, int writeFlags, boolean useNewInjectorMV, Consts.TransformLogTag mode) {
		super(Config.asmApiVersion, new ComputeClassWriter(writeFlags, classInfo.getLoader()));
		// The writer is captured before super.cv may be swapped for a tracing visitor, so
		// toByteArray still reaches the real writer. The tracer forwards its events into that same
		// writer.
		this.cw = (ClassWriter) super.cv;

		if (Config.asmDump || Config.asmDumpBin) {
			super.cv = new TraceClassVisitor(cw, new ASMifier(), null);
		}

		this.logger = logger;
		this.classInfo = classInfo;
		this.cih = cih;
		this.clsChkPassRules = passedRules;
		this.catchThrowable = catchThrowable;
		this.useNewInjectorMV = useNewInjectorMV;
		this.transMode = mode;

		// Frames must not be emitted by injectors when they were dropped on read or will be
		// recomputed on write. The flag is passed to every injector.
		if ((readOptions & ClassReader.SKIP_FRAMES) != 0 || (writeFlags & ClassWriter.COMPUTE_FRAMES) != 0) {
			this.skipFrame = true;
		}

		// With a null reader nothing is visited; the caller must drive the visitor itself.
		if (reader != null) {
			this.cr = reader;
			cr.accept(this, readOptions);
		}
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		this.classInfo.setClassVersion(version);
		this.superClsNm = superName;

		// Interfaces and a null rule set are left alone: super.visit is not called, tryTransform
		// turns off every later visitMethod, and injected stays false, so callers must check
		// isInjected before using the output.
		if (clsChkPassRules == null || (access & Opcodes.ACC_INTERFACE) != 0) {
			this.tryTransform = false;
			return;
		}

		// for StackFrame
		if (version < Opcodes.V1_6) skipFrame = true;

		super.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public MethodVisitor visitMethod(int access, String methodNm, String desc, String signature, String[] exceptions) {
		// Returning null drops the method from the output, which only happens once visit has
		// turned transformation off.
		if (!tryTransform) return null;

		MethodVisitor mv = super.visitMethod(access, methodNm, desc, signature, exceptions);

		// Abstract methods have no body to instrument and pass through unchanged.
		if ((access & Opcodes.ACC_ABSTRACT) != 0) return mv;

		ArrayList<Rule> toApply = null;
		for (Rule r : clsChkPassRules) {
			boolean add =
					r.checkMethod(cih, access, methodNm, desc, signature, exceptions);

			if (!add) continue;

			if (toApply == null) toApply = new ArrayList<>();

			// A matching rule that forbids duplication replaces everything collected so far and
			// stops the search. For example, with rules A (duplicable), B (not) and C, A and B
			// match, the list becomes [B] and C is never checked.
			if (!r.allowDuplication) {
				toApply.clear();
				toApply.add(r);
				break;
			}

			toApply.add(r);
		}

		if (toApply == null) return mv;

		// instrumented method
		byte transformOptions = 0;
		// Each injector wraps the visitor from the previous step, so the last rule in the list is
		// the outermost visitor and sees events first.
		for (Iterator<Rule> rItor = toApply.iterator(); rItor.hasNext();) {
			Rule r = rItor.next();

			final InjectorMVBase ijmv;
			if (useNewInjectorMV) {
				ijmv = InjectorMV2.create(logger, mv, classInfo, methodNm, desc, (access & Opcodes.ACC_STATIC) != 0, superClsNm, r, catchThrowable, skipFrame);
			} else {
				ijmv = InjectorMV.create(logger, mv, classInfo, methodNm, desc, (access & Opcodes.ACC_STATIC) != 0, superClsNm, r, catchThrowable, skipFrame);
			}

			// A failed injector is skipped and the chain keeps the previous visitor, so later
			// rules still apply.
			if (ijmv == null) {
				logger.error("SUJI][{}] cannot create method injector! ({}#{}{}) ({})", transMode, classInfo.name, methodNm, desc, r.name);
				continue;
			}

			mv = ijmv;

			logger.debug("[SUJI][{}] method injected ({}#{}{}) ({})", transMode, classInfo.name, methodNm, desc, r.name);

			this.classInfo.countInjectingMethod();
			this.injected = true;

			// Bits 4, 8 and 0x10 are set only for profiling rules. Example: profiling with
			// saveArgs plus stackTrace gives 2|8|1 = 11. The maximum, 0x1f, fits in a byte, so the
			// greater-than-zero test is sound.
			if (r.profiling) {
				transformOptions |= 2;
				if (r.canStartTransaction) transformOptions |= 4;

				if (r.saveArgs) transformOptions |= 8;
				if (r.saveReturn) transformOptions |= 0x10;
			}
			if (r.stackTrace) {
				transformOptions |= 1;
			}
		}

		if (transformOptions > 0) {
			classInfo.addTracedMethod(new MethodInfo(access, methodNm, desc, transformOptions));
		}

		return mv;
	}

	@Override
	public void visitEnd() {
		// Without an injection super.visitEnd is never called, so the writer's output is
		// incomplete and callers discard it through isInjected.
		if (injected) {
			// Class-level additions go through cv, the tracing visitor when dumping is on, so they
			// also appear in the dump. They must come before super.visitEnd closes the class.
			InjectorCV.create(logger, cv, classInfo.name, clsChkPassRules).visitEnd();

			super.visitEnd();

			logger.debug("[SUJI][{}] class injected {}", transMode, classInfo);

			if (Config.asmDump && cv instanceof TraceClassVisitor) {
				TraceClassVisitor tcv = (TraceClassVisitor) cv;
				StringWriter sw = new StringWriter();
				tcv.p.print(new PrintWriter(sw));
				logger.debug("dumping transformed class: {}\n{}", classInfo, sw.toString());
			}

			if (Config.asmDumpBin) {
				byte[] b = this.toByteArray();
				if (b != null) {
					StringBuilder sb = new StringBuilder(b.length * 2);
					for (byte bb : b) {
						// Each byte becomes two hex digits and a space; the builder capacity is
						// only an initial size.
						sb.append(String.format("%02x ", (bb & 0xff)));
					}
					logger.debug("dumping binary for class: {}\n{}", classInfo, sb.toString());
				}
			}

			if (Config.asmDumpClass) {
				byte[] transBytes = toByteArray();
				if (transBytes != null) ClassHelper.dumpToClass(logger, classInfo.name.concat("_injected"), transBytes);
				// The original bytes are kept in the reader, so both the rewritten and the
				// untouched class can be written out side by side.
				if (cr != null && cr.b != null) ClassHelper.dumpToClass(logger, classInfo.name, cr.b);
			}
		} else {
			logger.trace("[SUJI][{}] not injected {}", transMode, classInfo);
		}
	}

	public boolean isInjected() {
		return injected;
	}

	public byte[] toByteArray() {
		if (cw == null) return null;
		return cw.toByteArray();
	}

	// ===========================================================================
	private final Logger logger;
	private final ClassInfo classInfo;
	private final ClassInfoHandler cih;
	private final Rule[] clsChkPassRules;
	private final boolean catchThrowable;
	private final boolean useNewInjectorMV;
	private final Consts.TransformLogTag transMode;

	private String superClsNm;

	private ClassWriter cw;
	/**
	 * Kept only so that visitEnd can dump the original class bytes.
	 */
	private ClassReader cr;

	private boolean tryTransform = true;
	private boolean injected = false;

	/**
	 * Set in the constructor or in visit, and read when each injector is created.
	 */
	private boolean skipFrame = false;
}
