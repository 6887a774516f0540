/*
 * Abstract base for the agent's main object, which is also a ClassFileTransformer. Each
 * constructor call stores the new object in the static instance field. test and error forward
 * calls through that field and do nothing before an instance exists.
 */
package com.zentenia.suji;

import java.lang.instrument.ClassFileTransformer;

public abstract class SujiMainBase implements ClassFileTransformer {
	public static final ThreadGroup SUJI_GROUP;

	public static SujiMainBase instance = null;

	public static final StackClearer stackClearer = new StackClearer();

	
	public static void test() {
		if (instance != null) {
			instance.showTestMessage();
		}
	}
	
	public static void error(Throwable t) {
		if (instance != null) {
			instance.showError(t);
		}
	}
	
	public abstract void showTestMessage();
	public abstract void showError(Throwable t);

	public abstract boolean isInitialized();

	public abstract Object getLogger();

	static {
		// A daemon thread group whose maximum priority is one below Thread.MAX_PRIORITY.
		SUJI_GROUP = new ThreadGroup("SUJI");
		SUJI_GROUP.setDaemon(true);
		SUJI_GROUP.setMaxPriority(Thread.MAX_PRIORITY - 1);
	}

	public static class StackClearer extends Exception {
		private static final long serialVersionUID = 1L;
	}

	protected SujiMainBase() {
		super();
		instance = this;
	}
}
