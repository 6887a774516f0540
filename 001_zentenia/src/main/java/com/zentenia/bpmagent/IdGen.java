/*
 * Hands out long ids from a start value, each call returning the current value and adding one
 * atomically.
 */
package com.zentenia.bpmagent;

import java.util.concurrent.atomic.AtomicLong;

public class IdGen {
	private AtomicLong seq;

	public IdGen(long start) {
		this.seq = new AtomicLong(start);
	}

	public long newId() {
		return this.seq.getAndIncrement();
	}
}
