package com.zentenia.bpmcommon.exception;

/** An unchecked failure inside the agent. */
public class InternalException extends RuntimeException {

	private static final long serialVersionUID = -3526851376400349412L;

	public InternalException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
