/*
 * Forwards every session creation and destruction event from the container to the shared agent
 * instance, passing the affected session.
 */
package com.zentenia.bpm.onhost;

import com.zentenia.bpmagent.BpmBase;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class OnHostListener implements HttpSessionListener {
	public void sessionCreated(HttpSessionEvent event) {
		BpmBase.instance.createdSession(event.getSession());
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		BpmBase.instance.destroyedSession(event.getSession());
	}
}
