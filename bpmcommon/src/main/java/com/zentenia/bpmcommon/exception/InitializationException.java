package com.zentenia.bpmcommon.exception;

/** The configuration cannot initialise the agent. */
public class InitializationException extends Exception {

	private static final long serialVersionUID = 6166412958413290875L;

	public InitializationException(String msg) {
		super(msg);
	}
}
