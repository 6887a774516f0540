package com.zentenia.bpmcommon.exception;

/** An object, such as a JDBC proxy, cannot be created. */
public class CreationException extends Exception {

	private static final long serialVersionUID = -1857219473040716395L;

	public CreationException(String msg) {
		super(msg);
	}

	public CreationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
