package com.zentenia.bpmcommon;

import java.util.concurrent.atomic.AtomicLong;

/** The global id sequence of this agent instance: keyed by the instance id, counted from a start. */
public class GUID {

	private static volatile String key;
	private static final AtomicLong sequence = new AtomicLong();

	public static void initSequence(String k, long start) {
		key = k;
		sequence.set(start);
	}
}
