package com.zentenia.bpmcommon;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/** A process-wide sequence of non-negative ints, different on each call, starting at random. */
public class SEQUENCE {

	private static final AtomicInteger seq = new AtomicInteger(new Random().nextInt(1000));

	public static int nextIntSeq() {
		return seq.getAndIncrement() & Integer.MAX_VALUE;
	}
}
