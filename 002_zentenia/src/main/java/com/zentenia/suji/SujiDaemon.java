/*
 * Single-method contract for components that can be shut down.
 */
package com.zentenia.suji;

public interface SujiDaemon {
	void shutdown();
}
