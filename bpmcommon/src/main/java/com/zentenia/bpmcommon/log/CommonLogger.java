package com.zentenia.bpmcommon.log;

import ch.qos.logback.classic.Logger;

/** The agent's logger, handed over by Bpm at creation for the helpers that have none of their own. */
public class CommonLogger {

	private static volatile Logger logger;

	public static void init(Logger l) {
		logger = l;
	}

	/** Null before init. */
	public static Logger getLogger() {
		return logger;
	}
}
