/*
 * Tracks generic resource objects through the ResourceMeter base, holding one process-wide
 * instance created by init. Each tracked object gets a CommonObjInfo reference registered with the
 * base's reference queue. That reference can carry a Throwable captured as the creation call stack
 * and a coarse profiling type.
 */
package com.zentenia.bpmagent.resource;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.ResourceMeter;
import com.zentenia.bpmcommon.GPB;
import com.zentenia.suji.LogUtil;

import java.lang.ref.ReferenceQueue;

public class CommonResourceMeter extends ResourceMeter<Object> {
	public static void init(Logger logger) {
		// A second init only logs through shouldNotHappen and keeps the existing instance.
		if(instance != null) {
			LogUtil.shouldNotHappen(logger);
			return;
		}
		
		instance = new CommonResourceMeter(logger);
	}
	
	private CommonResourceMeter(Logger logger) {
		super(logger);
	}

	public static class CommonObjInfo extends ResourceMeter.ResourceReference<Object> {
		public int id;
		public GPB.PDType pdType = null;
		public Throwable stack;
		public CommonObjInfo(Object obj, ReferenceQueue<Object> queue) {
			super(obj, queue);
			// The id is taken from hashCode as inherited from ResourceReference.
			id = super.hashCode();
		}
		/**
		 * Folds connection and call subtypes into their family; for example, tpSyncCall and
		 * tpConnect both become tp. Other types are stored as given, and null leaves the current
		 * value unchanged.
		 */
		public void setType(GPB.PDType type) {
			if(type == null) {
				return;
			}
			switch(type) {
				case http:
				case httpConnect:
					pdType = GPB.PDType.http;
					break;
				case tp:
				case tpConnect:
				case tpSyncCall:
				case tpAsyncCall:
					pdType = GPB.PDType.tp;
					break;
				case sap:
				case sapConnect:
				case sapExecute:
					pdType = GPB.PDType.sap;
					break;
				default:
					pdType = type;
					break;
			}
		}
	}
	
	public static CommonResourceMeter instance = null;
	
	public CommonObjInfo addResource(Object resource, boolean callStack) {
		CommonObjInfo resourceInfo = (CommonObjInfo) super.getResource(resource);
		
		if (resourceInfo == null) {
			resourceInfo = (CommonObjInfo) super.addResource(new CommonObjInfo(resource, refQueue));
		}

		// The stack is captured once, at the first call that requests it, and later calls keep
		// that first trace.
		if (resourceInfo != null && resourceInfo.stack == null && callStack) {
			resourceInfo.stack = new Throwable("Zenius CallTrace");
		}
		return resourceInfo;
	}
	
	@Override
	public CommonObjInfo removeResource(Object resource) {
		return (CommonObjInfo) super.removeResource(resource);
	}

	@Override
	public CommonObjInfo getResource(Object resource) {
		return (CommonObjInfo) super.getResource(resource);
	}
	
	@Override
	public void onLeak(ResourceMeter.ResourceReference<Object> resRef) {
		
	}
}
