package com.zentenia.bpmcommon.exception;

/** A service, such as a pool handler, failed to answer. */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 2305943286210474551L;

	public ServiceException(String msg) {
		super(msg);
	}

	/** The message is String.format(format, args). */
	public ServiceException(Throwable cause, String format, Object... args) {
		super(String.format(format, args), cause);
	}
}
