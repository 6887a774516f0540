/*
 * Records the calls an ASM annotation visitor receives and later replays them, in the same order,
 * onto another AnnotationVisitor. Each call becomes a marker object followed by its arguments in
 * one flat list. Nested annotations and arrays get a child deferrer, which is stored in the list
 * and returned to the caller so that their contents are recorded there.
 */
package com.zentenia.suji;

import ch.qos.logback.classic.Logger;

import com.zentenia.java.util.ArrayList;

import org.objectweb.asm.AnnotationVisitor;

public class AnnotationDeferrer extends AnnotationVisitor {
	public AnnotationDeferrer(Logger logger) {
		super(Config.asmApiVersion);
		this.logger = logger;
	}

	@Override
	public void visit(String name, Object value) {
		record.add(vObj);
		record.add(name);
		record.add(value);
	}

	@Override
	public AnnotationVisitor visitAnnotation(String name, String desc) {
		record.add(annObj);
		record.add(name);
		record.add(desc);
		
		AnnotationDeferrer d = new AnnotationDeferrer(logger);
		record.add(d);
		return d;
	}

	@Override
	public AnnotationVisitor visitArray(String name) {
		record.add(arrObj);
		record.add(name);
		
		AnnotationDeferrer d = new AnnotationDeferrer(logger);
		record.add(d);
		return d;
	}
	
	/**
	 * Not recorded; visitAll sends visitEnd itself after the last entry.
	 */
	@Override
	public void visitEnd() {
	}

	@Override
	public void visitEnum(String name, String desc, String value) {
		record.add(enumObj);
		record.add(name);
		record.add(desc);
		record.add(value);
	}
	
	/**
	 * Entries take 3 slots for visit and arrays and 4 for nested annotations and enums, and the
	 * index jumps by that width. If the target returns null for a nested annotation or array, the
	 * child's records are skipped but replay continues with the next entry.
	 */
	public void visitAll(AnnotationVisitor later) {
		for(int i=0; i < record.size(); ) {
			Object t = record.get(i);
			if(t == vObj) {
				later.visit((String)record.get(i+1), record.get(i+2));
				i += 3;
			} else if(t == annObj) {
				AnnotationVisitor a = later.visitAnnotation((String)record.get(i+1), (String)record.get(i+2));
				AnnotationDeferrer d = (AnnotationDeferrer)record.get(i+3);
				if(a != null)
					d.visitAll(a);
				i += 4;
			} else if(t == arrObj) {
				AnnotationVisitor a = later.visitArray((String)record.get(i+1));
				AnnotationDeferrer d = (AnnotationDeferrer)record.get(i+2);
				if(a != null)
					d.visitAll(a);
				i += 3;
			} else if(t == enumObj) {
				later.visitEnum((String)record.get(i+1), (String)record.get(i+2), (String)record.get(i+3));
				i += 4;
			} else {
				logger.error("internal error. marker: {}", t);
				return;
			}
		}
		later.visitEnd();
	}

	private final Logger logger;
	private final ArrayList<Object> record = new ArrayList<Object>();
	
	/**
	 * Markers are compared by identity, so no recorded argument can be mistaken for one.
	 */
	private static final Object vObj = new Object();
	private static final Object annObj = new Object();
	private static final Object arrObj = new Object();
	private static final Object enumObj = new Object();
}
