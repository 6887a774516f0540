/*
 * Describes one injected field: its ASM type plus two names built from its index, so index 3 gives
 * f3 and __suji_field_3.
 */
package com.zentenia.suji.inject;

import org.objectweb.asm.Type;

public class Field {
	public Field(final Type type, final int index) {
		this.type=type;
		this.defName="f"+index;
		this.realName="__suji_field_"+index;
	}
	public static final Type[] emptyTypeArray=new Type[0];
  public final Type   type;
  public final String defName;
  public final String realName;
}
