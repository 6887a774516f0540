/*
 * A Throwable made only to capture the current call stack, with a fixed message.
 */
package com.zentenia.bpmagent;

public class CallStackTracer extends Throwable {

	private static final long serialVersionUID = 1L;
	public CallStackTracer() {
		super("Zenius CallTrace");
	}
}
