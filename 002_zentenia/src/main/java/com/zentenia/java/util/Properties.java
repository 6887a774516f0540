/*
 * java.util.Properties tagged with LocalObjectIf; the defaults constructor accepts only this
 * subclass as its argument.
 */
package com.zentenia.java.util;

public class Properties extends java.util.Properties implements LocalObjectIf {

	public Properties() {
		super();
	}

	public Properties(Properties defaults) {
		super(defaults);
	}
	
	private static final long serialVersionUID = -1416539899450837280L;
}
