/*
 * Tracks SAP connection objects through the ResourceMeter base, with one process-wide instance set
 * by init. Each SapConnInfo records its creation time, an optional call-stack Throwable and a
 * closed flag that removeResource sets. It reports itself to Tracer2 as SapInfo detail.
 */
package com.zentenia.bpmagent.sap;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.ResourceMeter;
import com.zentenia.bpmagent.Tracer2;
import com.zentenia.suji.LogUtil;

import java.lang.ref.ReferenceQueue;

public class SapResMeter extends ResourceMeter<Object> {
	public static void init(Logger logger) {
		// A second init only logs through shouldNotHappen and keeps the existing instance.
		if(instance != null) {
			LogUtil.shouldNotHappen(logger);
			return;
		}
		
		instance = new SapResMeter(logger);
	}
	
	private SapResMeter(Logger logger) {
		super(logger);
	}

	public static SapResMeter instance = null;
	
	public static class SapConnInfo extends ResourceMeter.ResourceReference<Object> implements Tracer2.DetailInfo {
		private static final Tracer2.DetailInfo.Type infoType = Tracer2.DetailInfo.Type.SapInfo;
		public int		id;
		public long		trId;
		public String	crAppName;
		public long		crTime;
		public boolean	closed = false;
		public Throwable stack;
		
		public SapConnInfo(Object sapObj, ReferenceQueue<Object> queue) {
			super(sapObj, queue);
			id = super.hashCode();
			crTime = System.currentTimeMillis();
		}
		
		@Override
		public Tracer2.DetailInfo.Type getInfoType() {
			return infoType;
		}
	}
	
	/**
	 * No lookup happens first: each call builds a fresh SapConnInfo and hands it to the base. A
	 * null object returns null before anything is built.
	 */
	public SapConnInfo addResource(Object sap, boolean callStack) {
		if(sap == null){
			return null;
		}

		SapConnInfo sapConnInfo = (SapConnInfo) super.addResource(new SapConnInfo(sap, refQueue));

		// The stack is captured only when callStack is set and the record returned by the base has
		// none yet.
		if(sapConnInfo != null && sapConnInfo.stack == null && callStack) {
			sapConnInfo.stack = new Throwable("Zenius CallTrace");
		}
		return sapConnInfo;
	}

	@Override
	public SapConnInfo removeResource(Object sap) {
		SapConnInfo connInfo = (SapConnInfo) super.removeResource(sap);
		// Only a record that the base returned is marked closed.
		if(connInfo != null){
			connInfo.closed = true;
		}
		return connInfo;
	}

	@Override
	public SapConnInfo getResource(Object sap){
		return (SapConnInfo) super.getResource(sap);
	}
	
	@Override
	public void onLeak(ResourceMeter.ResourceReference<Object> resRef) {
	}
}
