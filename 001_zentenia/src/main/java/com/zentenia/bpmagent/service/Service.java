/*
 * Base for message handlers, holding the ServiceFactory they register with; subclasses implement
 * service.
 */
package com.zentenia.bpmagent.service;

public abstract class Service {
	protected ServiceFactory factory;
	
	public Service(ServiceFactory factory){
		this.factory = factory;
	}
	
	public ServiceFactory getFactory(){
		return factory;
	}
	
	public abstract Object service(Object... args);
}
