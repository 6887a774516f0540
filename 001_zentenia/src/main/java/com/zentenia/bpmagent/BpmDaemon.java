/*
 * Declares a single shutdown operation for implementing daemons to provide.
 */
package com.zentenia.bpmagent;

public interface BpmDaemon {
	public void shutdown();
}
