/*
 * Callback handed a new AgentConfig through onUpdate when configuration changes.
 */
package com.zentenia.bpmagent.config;

public interface UpdateCallbackIf {
	void onUpdate(AgentConfig newConfig);
}
