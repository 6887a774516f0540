/*
 * Tracks live objects of unspecified type through the ResourceMeter base, wrapping each in a
 * TpObjInfo reference that is registered on the meter's reference queue. init must run before
 * instance is used; a second call is logged and the first meter stays in place. addResource can
 * record a creation stack, removeResource marks the record closed, and getResource narrows the
 * base lookup to TpObjInfo.
 */
package com.zentenia.bpmagent.tp;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.ResourceMeter;
import com.zentenia.bpmagent.Tracer2;
import com.zentenia.suji.LogUtil;

import java.lang.ref.ReferenceQueue;

public class TpResMeter extends ResourceMeter<Object> {
	
	public static void init(Logger logger){
		// A repeated init is reported through LogUtil.shouldNotHappen and otherwise ignored.
		if(instance != null){
			LogUtil.shouldNotHappen(logger);
			return;
		}
		instance = new TpResMeter(logger); 
	}
	
	private TpResMeter(Logger logger) {
		super(logger);
	}

	/**
	 * Stays null until init has run.
	 */
	public static TpResMeter instance = null;

	/**
	 * Per-object record bound to the tracked object through a reference on the meter's queue;
	 * toString returns the service name, which is null until setSvcName is called.
	 */
	public static class TpObjInfo extends ResourceReference<Object> implements Tracer2.DetailInfo {
		private static final Tracer2.DetailInfo.Type infoType = Tracer2.DetailInfo.Type.TPInfo;
		public int id;
		public long crTime;
		public boolean closed;
		public Throwable stack;
		public long trId;
		public String crAppName;
		public String svcName;

		public TpObjInfo(int id, Object tpObj, ReferenceQueue<Object> queue) {
			super(tpObj, queue);
			this.id = super.hashCode();
			// Creation time in epoch milliseconds.
			crTime = System.currentTimeMillis();
			closed = false;
		}

		public TpObjInfo(Object obj, ReferenceQueue<Object> referenceQueue) {
			this(System.identityHashCode(obj), obj, referenceQueue);
		}

		public String getSvcName() {
			return svcName;
		}

		public void setSvcName(String svcName) {
			this.svcName = svcName;
		}

		@Override
		public String toString(){
			return getSvcName();
		}

		@Override
		public Tracer2.DetailInfo.Type getInfoType() {
			return infoType;
		}
	}

	@Override
	public void onLeak(ResourceReference<Object> resRef) {
	}

	public TpObjInfo addResource(Object tp, boolean callStack){
		TpObjInfo connInfo = (TpObjInfo) super.addResource(new TpObjInfo(tp, this.refQueue));
		// A stack is captured only when requested and none is set yet, so a record that already
		// has a trace keeps its earlier one.
		if(connInfo != null && callStack && connInfo.stack == null){
			connInfo.stack = new Throwable("Zenius CallTrace");
		}
		return connInfo;
	}
	
	@Override
	public TpObjInfo removeResource(Object tp) {
		TpObjInfo connInfo = (TpObjInfo) super.removeResource(tp);
		// Marks the record closed on removal; when the object was not tracked, null is returned.
		if(connInfo != null) connInfo.closed = true;
		return connInfo;
	}
	
	@Override
	public TpObjInfo getResource(Object tp){
		return (TpObjInfo) super.getResource(tp);
	}

}
