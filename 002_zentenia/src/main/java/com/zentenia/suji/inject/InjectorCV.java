/*
 * A class visitor that emits, while it is being constructed, a private transient field through the
 * next visitor for each field in the insertedFields map of each given rule. Each field is named by
 * its realName, and one trace line is logged per field. Nothing is emitted when the rules are null
 * or empty.
 */
package com.zentenia.suji.inject;

import ch.qos.logback.classic.Logger;

import com.zentenia.java.util.HashSet;
import com.zentenia.suji.Config;
import com.zentenia.suji.Rule;
import com.zentenia.suji.SujiUtil;

import java.util.Iterator;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class InjectorCV extends ClassVisitor {
	public static InjectorCV create(final Logger logger,
		final ClassVisitor cv,  final String name, final Rule[] rules) {
		return (new InjectorCV(logger, cv, name, rules));
	}

	private InjectorCV(Logger logger, final ClassVisitor cv,
		final String name, final Rule[] rules) {
		super(Config.asmApiVersion, cv);
		this.logger=logger;
		this.rules=rules;
        this.className=SujiUtil.toInternalName(name);
        initFiedls();
	}
	/**
	 * Leaves fields null when there are no rules; addField is only reached after the set has been
	 * created.
	 */
	private void initFiedls() {
		if(rules==null || rules.length==0)
			return;
		fields = new HashSet<String>();
        for(int i=0;
            i<rules.length;
            i++) {
        	Rule r=rules[i];
        	Iterator<Field>
        	         fItor=r.insertedFields.values().iterator();
			while(fItor.hasNext()) {
				Field field=fItor.next();
	            addField(field.type, field.realName);
				logger.trace(
					"injected code at field for {} by rule: \"{}\"",
					className, r.name);
			}
        }
	}
	/**
	 * Skips a name already added; realName depends only on the index, so fields of different rules
	 * that share an index yield one field.
	 */
	private void addField(Type t, String name) {
		if(fields.contains(name))
			return;
    	int access=Opcodes.ACC_PRIVATE+Opcodes.ACC_TRANSIENT;
    	Object initValue = null;
	    // Only int, float, long and double get a zero initial value; boolean, byte, char, short
	    // and reference fields get null.
	    switch(t.getSort()) {
		    case Type.OBJECT:
		    case Type.ARRAY:
		    	initValue=null;
		    	break;
	    		case Type.INT:           
		    	initValue=INT_0;
		    	break;
		    case Type.FLOAT:
		    	initValue=FLOAT_0;
		    	break;
		    case Type.LONG:
		    	initValue=LONG_0;
		    	break;
		    case Type.DOUBLE:
		    	initValue=DOUBLE_0;
		    	break;
		    default:
		    	;
    	} 
		FieldVisitor fv = super.visitField(access, name, 
				t.getDescriptor(), null, initValue);
		fv.visitEnd();
		fields.add(name);
	}
	private Logger logger;
	private Rule[] rules;
	private String className;
	private HashSet<String> fields;
	
    private static final Integer INT_0=new Integer(0); 
	private static final Float FLOAT_0=new Float(0);
	private static final Long LONG_0=new Long(0);
	private static final Double DOUBLE_0=new Double(0);
}
