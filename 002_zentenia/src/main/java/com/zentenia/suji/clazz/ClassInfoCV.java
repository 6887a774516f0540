/*
 * ASM class visitor that reads a class file's header and class-level annotations, skipping code,
 * debug data and frames, and builds a ClassInfo through the handler's doCreate. Passing a reader
 * to the constructor runs the whole parse at once, after which getClassInfo returns the result.
 * visitAnnotation collects descriptors that visitEnd attaches to the created info.
 */
package com.zentenia.suji.clazz;

import ch.qos.logback.classic.Logger;

import com.zentenia.java.util.HashMap;
import com.zentenia.suji.Config;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public class ClassInfoCV extends ClassVisitor {
	/* static variables */
	private static final int ACCEPT_FLAGS = ClassReader.SKIP_CODE |
										    ClassReader.SKIP_DEBUG |
										    ClassReader.SKIP_FRAMES;

	/* instance variables */
	private String name;
	private Logger logger;
	private ClassLoader loader;
	private ClassInfoHandler cih;
	private ClassInfo info;
	private boolean visited;

	public ClassInfoCV(Logger logger, ClassLoader loader, ClassInfoHandler cih,
			boolean register, ClassReader reader) {
		super(Config.asmApiVersion);
		this.logger = logger;
		this.loader = loader;
		this.cih = cih;
		// register must be set before accept runs, because visit passes it to doCreate.
		this.register = register;
		if (reader != null) {
			reader.accept(this, ACCEPT_FLAGS);
		}
	}

	public void visit(int version, int access, String name, String signature,
			String superName, String[] interfaces) {
		this.visited = true;
		this.name = name;

		// ASM packs the minor version into the high 16 bits, so the mask keeps the major version,
		// for example 52 for a Java 8 class.
		int majorVersion	= version & 0xFFFF;
		boolean isIfc	= ((access & Opcodes.ACC_INTERFACE) != 0);
		boolean isAbst	= ((access & Opcodes.ACC_ABSTRACT) != 0);
		info = cih.doCreate(name, loader, isIfc, isAbst, superName, interfaces, register, majorVersion);

		super.visit(version, access, name, signature, superName, interfaces);
	}

	public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		if (this.annotations == null)
			this.annotations = new HashMap<>();
		// The descriptor is both key and value, and visibility is ignored.
		this.annotations.put(desc, desc);
		return super.visitAnnotation(desc, visible);
	}

	public void visitEnd() {
		// Without a prior visit there is no info to attach annotations to.
		if (!visited) {
			logger.error("visitEnd() called without calling visit()! class: {}", name);
			return;
		}
		if (this.annotations != null && info != null) {
			info.setAnnotations(this.annotations);
		}
		super.visitEnd();
	}

	public ClassInfo getClassInfo() {
		return info;
	}

	private HashMap<String, String> annotations = null;
	private boolean register;
}
