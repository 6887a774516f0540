/*
 * Records the nested calls of one thread's transaction as a flat list of TracedData entries,
 * linked by parent index, and turns them into a transaction report when the root entry ends.
 * start, startUserDefined and startUpdate open or reopen an entry and make it current. end closes
 * the entry, folds it into counters, issues, merges or omissions, and steps back to its parent.
 * The first traceable entry begins the transaction (id, application name, client and global ids,
 * topology headers); ending it builds the protobuf transaction with profiles, edge metrics and an
 * omitted summary, and then resets all per-transaction state. The inBpm and inHttpReq flags keep
 * the tracer from tracing its own calls into instrumented code, and for servlet roots it can
 * refuse or queue a request through session tickets before tracing starts.
 */
package com.zentenia.bpmagent;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.ag.AppGroupHelper;
import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmagent.file.FileResMeter;
import com.zentenia.bpmagent.http.HttpHelper;
import com.zentenia.bpmagent.http.HttpResMeter;
import com.zentenia.bpmagent.jdbc.AbstractConnResMeter;
import com.zentenia.bpmagent.jdbc.ResultSetResMeter;
import com.zentenia.bpmagent.jdbc.StmtResMeter;
import com.zentenia.bpmagent.resource.CommonResourceMeter;
import com.zentenia.bpmagent.sap.SapResMeter;
import com.zentenia.bpmagent.socket.SocketResMeter;
import com.zentenia.bpmagent.system.MXBeanHelper;
import com.zentenia.bpmagent.topology.TopologyMeta;
import com.zentenia.bpmagent.tp.TpResMeter;
import com.zentenia.bpmagent.user.UserMeter;
import com.zentenia.bpmcommon.GPB;
import com.zentenia.bpmcommon.NetworkInterfaceUtil;
import com.zentenia.bpmcommon.UUID;
import com.zentenia.bpmcommon.util.StringUtil;
import com.zentenia.java.util.ArrayList;
import com.zentenia.java.util.HashMap;
import com.zentenia.suji.LogUtil;
import com.zentenia.suji.SujiUtil;
import com.google.protobuf.ByteString;

import java.io.File;
import java.lang.ref.WeakReference;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance per traced thread, which is held weakly, so getThread and getCurrentStackTrace
 * return null once that thread is collected. getActiveTransactionInfo, beginTransaction and
 * resetTransaction synchronize on the instance, so a snapshot never sees a half-begun or
 * half-reset transaction.
 */
public class Tracer2 {
	/**
	 * ig supplies transaction ids and issueIg supplies issue ids; both are taken from the shared
	 * Bpm instance when the class is initialized.
	 */
	private static final IdGen ig = Bpm.instance.ig;
	private static final IdGen issueIg = Bpm.instance.ig2;

	/**
	 * Bit flags kept in TracedData.issueTypes. addIssue and isContainIssue use the same bits as
	 * literals, so a change here must be made there too. ISSUE_V2_RECURSIVE reuses bit 0 because
	 * it lives in the separate issueTypes2 byte.
	 */
	private static final byte ISSUE_NONE = 0;
	private static final byte ISSUE_EXCPTION = 0x1 << 0;
	private static final byte ISSUE_SLOW_RES = 0x1 << 1;
	private static final byte ISSUE_BIG_FETCH = 0x1 << 2;
	private static final byte ISSUE_NOT_CLOSED = 0x1 << 3;
	private static final byte ISSUE_BIG_COLL = 0x1 << 4;
	private static final byte ISSUE_FORSAKEN_COLL = 0x1 << 5;
	private static final byte ISSUE_CPU_OVER = 0x1 << 6;
	private static final byte ISSUE_V2_RECURSIVE = 0x1 << 0;

	/**
	 * Merge status of an entry: NONE until end looks at it, NOT_REQUIRED when it or one of its
	 * children must stay separate, REQUIRED when it can absorb a later sibling, and MERGED once it
	 * has. startUpdate only discards trailing entries that are REQUIRED or MERGED.
	 */
	enum MergeState {
		NONE, NOT_REQUIRED, REQUIRED, MERGED
	}

	/**
	 * Result of checkTraceType. notTrace skips the call, sameTrace is a servlet nested in a
	 * servlet, trace adds a child under the current entry, and newTransaction makes the call the
	 * root.
	 */
	enum TraceChkType {
		notTrace, sameTrace, trace, newTransaction
	}

	/**
	 * Sentinel that start returns when the tracer has answered the request itself (an E2E report
	 * or a PLC refusal) and opened no entry; end ignores it because it is not a TracedData.
	 */
	private static final Object unProcReturn = new OnHostBase.EndServletMarker();

	static final String EXPIRED_MSG = "사용시간이 초과 되어 접속이 해제 되었습니다.";

	private final Logger logger;
	private final int cpuCount;
	private final WeakReference<Thread> threadRef;
	private final long threadId;
	private final String threadName;

	/**
	 * The thread's id and name are captured now, so they stay available after the weak reference
	 * clears. enableTrace is read only once, so a later change to the logger level does not affect
	 * this tracer.
	 */
	Tracer2(Logger logger, Bpm bpm, Thread th) {
		this.logger = logger;
		this.threadRef = new WeakReference<>(th);
		this.threadId = th.getId();
		this.threadName = th.getName();
		this.enableTrace = logger.isTraceEnabled();
		this.cpuCount = MXBeanHelper.getCputCount();
	}

	/**
	 * Opens an entry for a user-defined method. The two flags pick one of four userDefined
	 * properties: whether it may start a transaction and whether it accepts children. Unlike
	 * start, it skips servlet handling and topology, and it uses methodFullName as the entry name.
	 * Returns the new TracedData, or null when already inside the tracer, when the call is not
	 * traced, or on an internal error.
	 */
	Object startUserDefined(boolean canStartTransaction, boolean allowChild, boolean forceTrace, String methodFullName,
			Object args) {
		// Re-entry guard: work done below may run instrumented code that calls back into the
		// tracer.
		if (inBpm)
			return null;

		try {
			inBpm = true;

			PDTypeProperty pdp;

			if (canStartTransaction) {
				if (allowChild) {
					pdp = PDTypeProperty.userDefinedPdp3;
				} else {
					pdp = PDTypeProperty.userDefinedPdp4;
				}
			} else {
				if (allowChild) {
					pdp = PDTypeProperty.userDefinedPdp;
				} else {
					pdp = PDTypeProperty.userDefinedPdp2;
				}
			}

			TraceChkType traceType = checkTraceType(pdp, forceTrace);

			switch (traceType) {
			case notTrace:
				return null;
			// A new transaction rereads the agent configuration so that one consistent config
			// applies to the whole transaction; the case falls through to the break.
			case newTransaction:
				this.currentConfig = AgentConfig.getConfig();
			default:
				break;
			}

			long starTime = System.currentTimeMillis();
			long cpuTime = 0L;

			// CPU time is sampled for every entry at level 2 and above, only for the root at level
			// 1, and never at level 0. A zero firstInvokeCpuTime later tells processAtEnd not to
			// sample the end either.
			if (this.currentConfig.traceCpuLevel >= 2
					|| (this.currentConfig.traceCpuLevel == 1 && traceType == TraceChkType.newTransaction)) {
				cpuTime = MXBeanHelper.getCurrentThreadCpuTime();
			}

			// The entry's index is its position in traced, and its parent is the current entry (-1
			// for the root). trId is still 0 for a new root until beginTransaction sets it.
			TracedData trData = new TracedData(this.trId, this.traced.size(),
					(this.lastP == null) ? -1 : this.lastP.index, starTime, cpuTime, pdp, methodFullName, args);

			processAtStart(trData, null);

			if (traceType == TraceChkType.newTransaction)
				beginTransaction(trData);

			// If the previous sibling was a reopened entry that was just closed, its last CPU time
			// is set to this call's start CPU, which marks where its run ended. The marker is then
			// cleared whatever the outcome.
			if (this.lastUpdateTraced != null) {
				if (this.lastUpdateTraced.firstInvokeCpuTime > 0 && this.lastUpdateTraced.parentIndex == trData.parentIndex)
					this.lastUpdateTraced.lastInvokedCpuTime = cpuTime;

				this.lastUpdateTraced = null;
			}

			this.traced.add(trData);
			this.lastP = trData;

			return trData;
		} catch (Throwable t) {
			// Internal errors are logged and never thrown into the traced application; the finally
			// block always clears the guard.
			LogUtil.shouldNotHappen(this.logger, "Internal error occurred during trace. Error:{} crntType: {}, lastType: {}",
					new Object[] { t.getMessage(), PDTypeProperty.userDefinedPdp,
							(this.lastP != null) ? this.lastP.pdp.type : null });
			this.logger.error("Internal error", t);
		} finally {
			this.inBpm = false;
		}
		return null;
	}

	// Decides how a new call is traced relative to the current profile.
	private TraceChkType checkTraceType(PDTypeProperty pdp, boolean forceTrace) {
		// With no current entry, only a type that may start a transaction is traced, and it
		// becomes the root.
		if (this.lastP == null) {
			if (pdp.canStartTransaction)
				return TraceChkType.newTransaction;
			else {
				if (this.enableTrace)
					this.logger.trace("skipped profiling because the given PDType cannot start transaction. {}", pdp.type);
				return TraceChkType.notTrace;
			}
		}

		// forceTrace bypasses the parent's child policy, but not the no-root check above.
		if (forceTrace)
			return TraceChkType.trace;

		switch (this.lastP.pdp.allowChild) {
		case all:
			return TraceChkType.trace;
		case none:
			if (this.enableTrace)
				this.logger.trace(
						"skipped profiling because the current profile data do not allow child entry. current: {}, given: {}",
						this.lastP.pdp.type, pdp.type);
			return TraceChkType.notTrace;
		// A servlet inside a servlet gives sameTrace, while any other type inside the same type is
		// skipped. A different type falls through to trace.
		case allButTheSameType:
			if (this.lastP.pdp.type == pdp.type) {
				if (pdp.type == GPB.PDType.servlet)
					return TraceChkType.sameTrace;
				else {
					if (this.enableTrace)
						this.logger.trace(
								"skipped profiling because the given PDType equals the current profile's type. {}",
								pdp.type);
					return TraceChkType.notTrace;
				}
			}
		default:
			break;
		}

		return TraceChkType.trace;
	}

	/**
	 * True when any configured servlet exclude rule matches the URI; a null rule list excludes
	 * nothing.
	 */
	private boolean checkExcludeUri(String uri) {
		if (this.currentConfig.servletExcludeUri == null)
			return false;

		for (AgentConfig.PatternRule rule : this.currentConfig.servletExcludeUri) {
			if (rule.isMatched(uri))
				return true;
		}
		return false;
	}

	/**
	 * Same check against the PLC exclude rules, which exempt URIs from admission control only.
	 */
	private boolean checkPlcExcludeUri(String uri) {
		if (this.currentConfig.plcExcludeUri == null)
			return false;

		for (AgentConfig.PatternRule rule : this.currentConfig.plcExcludeUri) {
			if (rule.isMatched(uri))
				return true;
		}
		return false;
	}

	/**
	 * 사용자 접속 제어
	 */
	private boolean processPlc(String uri, Object req, Object res) {
		// Admission control for a request that starts a transaction. It returns true when the
		// tracer has already written the response and the request must not proceed. It is disabled
		// when both thresholds are zero or below.
		if (this.currentConfig.plcTxThreshold <= 0 && this.currentConfig.plcUserThreshold <= 0)
			return false;

		if (checkPlcExcludeUri(uri))
			return false;

		// Transaction limit: once the active transaction count reaches plcTxThreshold, the request
		// is answered with the configured redirect, else the configured message, else a default
		// text.
		if (this.currentConfig.plcTxThreshold > 0) {

			if (Bpm.instance.getLastActiveTransCount() >= this.currentConfig.plcTxThreshold) {
				OnHostBase ohInstance = Bpm.instance.getOnHost();

				if (this.currentConfig.plcRedirectUri != null)
					ohInstance.redirectResponse(res, this.currentConfig.plcRedirectUri);
				else if (this.currentConfig.plcMsg != null)
					ohInstance.sendResponse(res, this.currentConfig.plcMsg);
				else
					ohInstance.sendResponse(res, "Workload so high. Please, try again later!");
				return true;
			}
		}

		// User limit: each session carries a ticket stored as a session attribute. A NONE ticket
		// becomes ENTERED or WAITING here, a WAITING ticket gets the waiting page again, a STANDBY
		// ticket enters, and an ENTERED ticket past its expiry is destroyed.
		if (this.currentConfig.plcUserThreshold > 0) {
			OnHostBase ohInstance = Bpm.instance.getOnHost();

			Bpm.SessionTicket ticket = null;

			try {
				ticket = (Bpm.SessionTicket) ohInstance.getSessionAttribute(req, "__Z_BPM_PLC_TICKET");
				if (ticket == null) {
					ticket = new Bpm.SessionTicket();

					ohInstance.setSessionAttribute(req, "__Z_BPM_PLC_TICKET", ticket);
				}
			} catch (IllegalStateException e) {
				return true;
			} catch (Throwable t) {
				this.logger.error("[PLC] Internal error. {}, ticket: {}", t.getMessage(),
						Integer.valueOf((ticket != null) ? ticket.number : 0));
				return true;
			}

			// First visit: the ticket enters only when nobody is waiting and the incremented
			// entered counter is still within plcUserThreshold; otherwise it joins the waiting
			// queue. For example, with threshold 100 and the counter at 100, the increment gives
			// 101, so the ticket waits and the increment is undone.
			if (ticket.status == Bpm.Status.NONE) {
				// needDecrement tells the finally block to give back a counter slot that the
				// increment took but the ticket could not use.
				boolean needDecrement = false;

				try {
					boolean entered = false;

					if (Bpm.waitingQueue.size() <= 0) {
						if (Bpm.enteredCounter.incrementAndGet() <= this.currentConfig.plcUserThreshold)
							entered = true;
						else
							needDecrement = true;
					}
					if (entered) {

						try {
							// plcExpireTime is in seconds; for example, 600 sets the expiry
							// 600,000 ms from now.
							ticket.expireTime = System.currentTimeMillis() + this.currentConfig.plcExpireTime * 1000;
							ticket.status = Bpm.Status.ENTERED;

							Bpm.enteredTicketMap.put(ticket, ticket);
						} catch (Throwable t) {
							needDecrement = true;
							throw t;
						}

						// A failure setting the session time-out is only logged; the ticket has
						// already entered, so the request proceeds.
						try {
							ohInstance.setSessionTimeOut(req, this.currentConfig.plcSessionTimeOut);
						} catch (Throwable t) {
							this.logger.error("[PLC] Internal error. {}, ticket: {}", t.getMessage(),
									Integer.valueOf(ticket.number));
						}
						return false;
					}
					// A waiting ticket expires after plcWaitingTimeOut seconds unless a later
					// request refreshes the expiry in the WAITING branch below.
					int waitingTimeOut = this.currentConfig.plcWaitingTimeOut;

					try {
						ticket.expireTime = System.currentTimeMillis() + waitingTimeOut * 1000;
						ticket.status = Bpm.Status.WAITING;

						Bpm.addWaitingQueue(ticket);
					} catch (Throwable t) {
						needDecrement = true;
						throw t;
					}

					try {

						ohInstance.setSessionTimeOut(req, waitingTimeOut);

						// The position shown is the distance from the head of the queue by ticket
						// number, clamped to at least 1. For example, head 40 and own 43 gives 3.
						Bpm.SessionTicket firstTicket = Bpm.waitingQueue.peek();
						int waitingOrder = 1;

						if (firstTicket != null) {
							waitingOrder = ticket.number - firstTicket.number + 1;
							if (waitingOrder < 1)
								waitingOrder = 1;
						}
						sendWaitingPage(ohInstance, res, this.currentConfig.plcWaitingCheckInterval, waitingOrder);
					} catch (Throwable t) {
						this.logger.error("[PLC] Internal error. {}, ticket: {}", t.getMessage(),
								Integer.valueOf(ticket.number));
					}
					// A waiting ticket always refuses the current request; the waiting page has
					// already been written above.
					return true;
				} catch (Throwable t) {
					this.logger.error("[PLC] Internal error. {}, ticket: {}", t.getMessage(),
							Integer.valueOf(ticket.number));
				} finally {
					if (needDecrement)
						Bpm.enteredCounter.decrementAndGet();
				}
				// Reached only after a caught error; the request is refused.
				return true;
			}

			if (ticket.status == Bpm.Status.WAITING) {

				Bpm.SessionTicket firstTicket = Bpm.waitingQueue.peek();
				int waitingOrder = 1;

				if (firstTicket != null) {
					waitingOrder = ticket.number - firstTicket.number + 1;
					if (waitingOrder < 1) {
						waitingOrder = 1;
					}
				}

				ticket.expireTime = System.currentTimeMillis() + this.currentConfig.plcWaitingTimeOut * 1000;
				sendWaitingPage(ohInstance, res, this.currentConfig.plcWaitingCheckInterval, waitingOrder);
				return true;
			}

			// An entered ticket is let through until its expiry. After that, the ticket is
			// released, the session invalidated and the expired page sent.
			if (ticket.status == Bpm.Status.ENTERED) {
				if (System.currentTimeMillis() >= ticket.expireTime) {
					try {
						Bpm.destroyedTicket(ticket);
					} catch (Exception e) {
						this.logger.error("[PLC] Internal error. {}, ticket: {}", e.getMessage(),
								Integer.valueOf(ticket.number));
					}

					ohInstance.invalidateSession(req);
					sendExpiredPage(ohInstance, res);
					this.logger.debug("[PLC] Expired. ticket: {}", Integer.valueOf(ticket.number));

					return true;
				}
				return false;
			}

			// STANDBY is not set in this method. A ticket found in that state enters with a fresh
			// expiry and the entered session time-out.
			if (ticket.status == Bpm.Status.STANDBY) {
				ticket.expireTime = System.currentTimeMillis() + this.currentConfig.plcExpireTime * 1000;
				ticket.status = Bpm.Status.ENTERED;

				ohInstance.setSessionTimeOut(req, this.currentConfig.plcSessionTimeOut);
				this.logger.debug("[PLC] Next entered. ticket: {}", Integer.valueOf(ticket.number));

				return false;
			}

			if (ticket.status == Bpm.Status.EXPIRED) {
				sendExpiredPage(ohInstance, res);
				ohInstance.invalidateSession(req);
				return true;
			}

			LogUtil.shouldNotHappen(this.logger, "[PLC] Invalid status. status: {}, ticket: {}",
					new Object[] { ticket.status, Integer.valueOf(ticket.number) });
			return false;
		}
		return false;
	}

	/**
	 * Fills the two placeholders of the configured waiting page with the polling interval and the
	 * queue position before sending it.
	 */
	private void sendWaitingPage(OnHostBase ohInstance, Object res, int interval, int waiting) {
		ohInstance.sendResponse(res, this.currentConfig.plcWaitingMsg
				.replace("{$plc_waiting_check_interval}", String.valueOf(interval))
				.replace("{$plc_waiting_count}", String.valueOf(waiting)));
	}

	private void sendExpiredPage(OnHostBase ohInstance, Object res) {
		ohInstance.sendResponse(res, "사용시간이 초과 되어 접속이 해제 되었습니다.");
	}

	/**
	 * Reopens an entry that start returned earlier, so repeated calls on the same object
	 * accumulate in one entry instead of adding new ones. The entry is reused only when it is a
	 * direct child of the current entry in the same transaction and every entry after it is
	 * REQUIRED or MERGED; those trailing entries are discarded. Otherwise the method falls back to
	 * start with the same type. Having been ended once, the entry has invokeCount of at least 1,
	 * so the matching end goes to updateAtEnd.
	 */
	public Object startUpdate(Object objTraced, Object name, Object args, DetailInfo info) {
		if (this.lastP == null || objTraced == null)
			return null;

		TracedData trData = (TracedData) objTraced;

		if (trData.parentIndex != this.lastP.index || trData.trId != this.lastP.trId)
			return start(trData.pdp.type, name, args, info);

		int idx = this.traced.size();
		// Walks backward from the last entry down to the one after trData; removing from the end
		// keeps the remaining indexes valid.
		while (--idx > trData.index) {
			MergeState mStat = this.traced.get(idx).mergeState;

			if (mStat == MergeState.NONE || mStat == MergeState.NOT_REQUIRED) {
				return start(trData.pdp.type, name, args, info);
			}

			this.traced.remove(idx);
		}

		// Only lastInvokedTime is reset, because updateAtEnd measures the new run from it and adds
		// that run to totalElapsed.
		trData.lastInvokedTime = System.currentTimeMillis();
		this.lastP = trData;

		return trData;
	}

	/**
	 * Opens an entry for an instrumented call of the given type and makes it current. For servlet
	 * calls, args must be an Object[] holding the request and the response first. A new
	 * transaction may first be answered by an E2E report or refused by PLC, and in that case
	 * unProcReturn is returned. Returns null when nothing is traced.
	 */
	public Object start(GPB.PDType type, Object name, Object args, DetailInfo detail) {
		if (this.inBpm)
			return null;

		try {
			this.inBpm = true;

			// Unknown types are logged and not traced.
			PDTypeProperty pdp = PDTypeProperty.getProperty(type);

			if (pdp == null) {
				LogUtil.shouldNotHappen(this.logger, "PDTypeProperty not found. type: {}", new Object[] { type });
				return null;
			}

			TraceChkType traceType = checkTraceType(pdp, false);

			switch (traceType) {
			case notTrace:
				return null;
			case newTransaction:
				this.currentConfig = AgentConfig.getConfig();
			default:
				break;
			}

			if (type == GPB.PDType.servlet) {
				OnHostBase ohInstance = Bpm.instance.getOnHost();

				Object[] _args = (Object[]) args;
				Object req = _args[0];
				Object res = _args[1];

				// With front-monitoring on, a root request may carry an E2E result. It is
				// reported, acknowledged with its id when an id above zero is issued, and not
				// traced.
				if (this.currentConfig.fmTrace && traceType == TraceChkType.newTransaction) {
					Map<String, String[]> params = ohInstance.processE2EResult(req, res);

					if (params != null) {
						long id = Bpm.instance.processE2EReport(System.currentTimeMillis(), params);

						if (id > 0L) {
							ohInstance.respondToE2EReport(res, id);
						}

						return unProcReturn;
					}
				}

				OnHostBase.HttpRequestInfo httpReqInfo = ohInstance.getRequestURI(req);

				// A request whose URI cannot be read is not traced.
				if (httpReqInfo == null) {
					return null;
				}

				// PLC applies only to a request that would start a transaction.
				if (traceType == TraceChkType.newTransaction) {
					if (processPlc(httpReqInfo.uri, req, res)) {
						Bpm.instance.onPlc();
						return unProcReturn;
					}
				} else if (traceType == TraceChkType.sameTrace
						&& this.lastP.profile.getHttpDetailBuilder().getUri().equals(httpReqInfo.uri)) {
					// A nested servlet call for the same URI as the current servlet entry adds
					// nothing and is skipped; other URIs are traced as children.
					return null;
				}

				// The exclude list is checked after PLC, so an excluded URI is still subject to
				// admission control unless it is also on the PLC exclude list.
				if (checkExcludeUri(httpReqInfo.uri)) {
					return null;
				}
			}

			long starTime = System.currentTimeMillis();
			long cpuTime = 0L;

			if (this.currentConfig.traceCpuLevel >= 2
					|| (this.currentConfig.traceCpuLevel == 1 && traceType == TraceChkType.newTransaction)) {
				cpuTime = MXBeanHelper.getCurrentThreadCpuTime();
			}

			TracedData trData = new TracedData(this.trId, this.traced.size(),
					(this.lastP == null) ? -1 : this.lastP.index, starTime, cpuTime, pdp, name, args);

			// processAtStart fills the details (HTTP request info for servlets) before
			// beginTransaction, which reads the URI and client address from them.
			processAtStart(trData, detail);

			// Resolving topology now gives the entry its edge while it is still the last one in
			// traced; processTopology clears the edge of an entry that has children.
			processTopology(trData);

			if (traceType == TraceChkType.newTransaction)
				beginTransaction(trData);

			if (this.lastUpdateTraced != null) {
				if (this.lastUpdateTraced.firstInvokeCpuTime > 0 && this.lastUpdateTraced.parentIndex == trData.parentIndex)
					this.lastUpdateTraced.lastInvokedCpuTime = cpuTime;

				this.lastUpdateTraced = null;
			}

			this.traced.add(trData);
			this.lastP = trData;

			return trData;
		} catch (Throwable t) {
			LogUtil.shouldNotHappen(this.logger, "Internal error occurred during trace. Error:{} crntType: {}, lastType: {}",
					new Object[] { t.getMessage(), type, (this.lastP != null) ? this.lastP.pdp.type : null });
			this.logger.error("Internal error", t);
		} finally {
			this.inBpm = false;
		}
		return null;
	}

	ResponseStateCommon getResState() {
		return this.resState;
	}

	/**
	 * Accounts for one more run of a reopened entry by adding the time since lastInvokedTime to
	 * totalElapsed and to the SQL and fetch totals. For example, an entry that runs for 5, 7 and 4
	 * ms ends with totalElapsed 16. When a fetch entry's invokeCount reaches fetchCountThreshold,
	 * it raises one bigFetchCount issue using the SQL text and parameters of the statement entry
	 * that produced the result set.
	 */
	private void updateAtEnd(TracedData trData) {
		trData.invokeCount++;

		long now = System.currentTimeMillis();
		long crntElapsed = now - trData.lastInvokedTime;

		trData.lastInvokedTime = now;
		trData.totalElapsed += crntElapsed;

		// When a socket is attached, its byte counter replaces dataSize, including any size that
		// was passed to end.
		if (trData.socketInfo != null)
			trData.dataSize = trData.socketInfo.currentIOBytes;

		PDTypeProperty pdp = trData.pdp;
		if (pdp.countSqlTime)
			this.sqlTime += crntElapsed;

		if (pdp.type == GPB.PDType.jdbcResultFetch) {
			this.sqlFetchCount++;
			this.sqlFetchTime += crntElapsed;

			// The threshold counts fetch calls on this result-set entry; zero or less disables it,
			// and the isContainIssue check keeps it to one issue per entry.
			int fetchThreshold = this.currentConfig.fetchCountThreshold;
			if (fetchThreshold > 0 && trData.invokeCount >= fetchThreshold
					&& !trData.isContainIssue(GPB.IssueType.bigFetchCount)) {

				ResultSetResMeter.ResultSetObjInfo rsInfo = trData.jdbcResultSetInfo;

				if (rsInfo == null)
					return;

				StmtResMeter.StmtObjInfo stmtInfo = rsInfo.stmtInfo;

				if (stmtInfo == null)
					return;

				// exeTrIdx is the traced index that processAtStart recorded for the executing
				// statement. processDetail is run on that entry so that its SQL text and
				// parameters are current.
				TracedData sqlExeTraced = this.traced.get(stmtInfo.exeTrIdx);
				processDetail(sqlExeTraced);
				GPB.JdbcSqlDetail.Builder sqlDetail = sqlExeTraced.profile.getSqlDetailBuilder();

				processBigFetch(trData, trData.invokeCount, fetchThreshold, sqlDetail.getSql(), null,
						sqlDetail.getSqlParamList().toArray());
			}
		}
	}

	/**
	 * Logs when end is given an entry other than the current one, meaning calls ended out of
	 * order; end still goes on.
	 */
	private void checkIntegrity(Object objTraced) {
		if (objTraced != this.lastP) {
			TracedData given = (TracedData) objTraced;

			LogUtil.shouldNotHappen(this.logger, "invalid arg. given: {}, given-type: {}, last: {}, last-type: {}",
					new Object[] { SujiUtil.objShortInfo(objTraced), given.pdp.type,
							SujiUtil.objShortInfo(this.lastP), this.lastP.pdp.type });
		}
	}

	/**
	 * Closes an entry returned by start, startUserDefined or startUpdate. e is the exception the
	 * call threw, rtn its return value, info a detail to attach, and size a byte count added to
	 * dataSize. A reopened entry only gets updateAtEnd. A first end runs the full path: detail,
	 * timing and counters, topology and exceptions, then either ends the transaction (for the
	 * root) or tries merge, omission and ignore in that order. Afterwards the parent becomes
	 * current again.
	 */
	public void end(Object objTraced, Throwable e, Object rtn, DetailInfo info, long size) {
		if (this.inBpm)
			return;
		
		if (!(objTraced instanceof TracedData))
			return;

		TracedData trData = (TracedData) objTraced;

		try {
			this.inBpm = true;

			trData.rtnObj = rtn;
			trData.dataSize += size;

			if (trData.invokeCount >= 1) {
				updateAtEnd(trData);

				// An exception passed directly wins over one stored earlier by setException; the
				// stored one is cleared once reported.
				if (e != null)
					processException(trData, e);
				else if (trData.exception != null) {
					processException(trData, trData.exception);
					trData.exception = null;
				}

				// Remembered so that the next sibling's start, or this entry's parent's end, can
				// set its lastInvokedCpuTime.
				this.lastUpdateTraced = trData;
			} else {
				checkIntegrity(objTraced);
				trData.setDetail(info);

				processAtEnd(trData);

				processTopology(trData);

				if (e != null)
					processException(trData, e);
				else if (trData.exception != null) {
					processException(trData, trData.exception);
					trData.exception = null;
				}
				// The root's end is the transaction's end. endTransaction resets everything, so
				// lastP is not restored.
				if (trData.index == 0) {
					endTransaction();
					return;
				}

				// Short-circuit order matters: a merged entry is not counted as omitted, and an
				// omitted one is not checked for ignoring. Each of the three removes the entry
				// from traced when it returns true.
				boolean removed = (processMerge(trData) || processOmitted(trData) || processIgnored(trData));

				// If a reopened child was the last thing run under this entry, that child's last
				// CPU time is aligned with this entry's end CPU time.
				if (!removed && this.lastUpdateTraced != null) {
					if (this.lastUpdateTraced.firstInvokeCpuTime > 0 && this.lastUpdateTraced.parentIndex == trData.index)
						this.lastUpdateTraced.lastInvokedCpuTime = trData.lastInvokedCpuTime;

					this.lastUpdateTraced = null;
				}
			}
			// All removals above are at or after this entry's index, and the parent's index is
			// lower, so the lookup is not shifted by them.
			this.lastP = this.traced.get(trData.parentIndex);
		} catch (Throwable t) {
			this.logger.error("Internal error occurred during trace. error:{} type: {}, lastType: {}",
					new Object[] { t.getMessage(), trData.pdp.type, this.lastP.pdp.type });
			this.logger.error("Internal error", t);
			resetTransaction();
			return;
		} finally {
			this.inBpm = false;
		}
	}

	/**
	 * Adds the configured request parameters to the current entry's HTTP detail.
	 */
	void traceHttpReqParameters(Object req) {
		traceHttpReqParameters(this.lastP, req);
	}

	/**
	 * Fills an entry's HTTP detail from the request (only while its URI is still empty, so this
	 * happens once) and from the response (status and content type, on every call). processAtStart
	 * and processDetail pass only the request, and processAtEnd passes only the response.
	 * inHttpReq stops re-entry from the request and response calls made here.
	 */
	private void traceHttpCommon(TracedData trData, Object req, Object res) {
		if (this.inHttpReq || trData == null)
			return;

		try {
			this.inHttpReq = true;

			GPB.HttpDetail.Builder httpDetail = trData.profile.getHttpDetailBuilder();
			OnHostBase ohInstance = Bpm.instance.getOnHost();

			if (req != null && httpDetail.getUri().length() == 0) {
				OnHostBase.HttpRequestInfo httpReq = ohInstance.getRequestURI(req);

				if (httpReq == null) {
					// An unreadable request still gets a non-empty URI, so it is not looked up
					// again.
					httpDetail.setUri("<Unknown>");
				} else {
					httpDetail.setUri(httpReq.uri);

					String query = httpReq.query;
					if (query != null) {
						httpDetail.setQuery(query);
					}

					String remoteAddr = ohInstance.getRemoteAddr(req);
					httpDetail.setClientAddr(remoteAddr);

					String method = ohInstance.getMethod(req);
					httpDetail.setMethod(method);

					String userAgent = ohInstance.getHeader(req, "User-Agent");
					httpDetail.setUserAgent(StringUtil.getString(userAgent, ""));

					String browserName = HttpHelper.getBrowserName(userAgent);
					httpDetail.setBrowser(browserName);
				}
			}

			if (res != null) {
				httpDetail.setHttpStatus(ohInstance.getHttpStatus(res));

				String constType = ohInstance.getContentType(res);

				if (constType != null) {
					httpDetail.setContentType(ohInstance.getContentType(res));
				}
			}
		} catch (Throwable t) {
			LogUtil.shouldNotHappenException(this.logger, t);
		} finally {
			this.inHttpReq = false;
		}
	}

	/**
	 * Copies the URI and query of an outgoing HTTP connection into the entry's HTTP detail; null
	 * parts leave the builder unchanged.
	 */
	private void traceHttpURI(TracedData trData, HttpResMeter.HttpObjInfo httpInfo) {
		GPB.HttpDetail.Builder httpDetailBuilder = trData.profile.getHttpDetailBuilder();

		String uri = httpInfo.getUri();
		if (uri != null)
			httpDetailBuilder.setUri(uri);

		String query = httpInfo.getQuery();
		if (query != null) {
			httpDetailBuilder.setQuery(query);
		}
	}

	/**
	 * Records the first value of each configured parameter as name=value. tracedHttpParams makes
	 * this run once per entry, and it is set even when parameter tracing is off.
	 */
	private void traceHttpReqParameters(TracedData trData, Object req) {
		if (this.inHttpReq || trData == null || req == null || trData.tracedHttpParams)
			return;

		this.inHttpReq = true;
		try {
			if (this.currentConfig.traceSerlvetParams && this.currentConfig.servletParameterNames != null) {
				GPB.HttpDetail.Builder httpDetail = trData.profile.getHttpDetailBuilder();
				OnHostBase ohInstance = Bpm.instance.getOnHost();

				for (String paramName : this.currentConfig.servletParameterNames) {
					String[] values = ohInstance.getParameters(req, paramName);
					if (values != null)
						httpDetail.addRequestParam(paramName + "=" + values[0]);
				}
			}

			trData.tracedHttpParams = true;
		} catch (Throwable t) {
			LogUtil.shouldNotHappenException(this.logger, t);
		} finally {
			this.inHttpReq = false;
		}
	}

	/**
	 * Same pattern for session attributes. Each configured pair is an attribute name plus an
	 * optional second key, recorded as name#key=value, or name=value when there is no key.
	 */
	private void traceSessionAttribute(TracedData trData, Object req) {
		if (this.inHttpReq || trData == null || req == null || trData.tracedHttpSession)
			return;

		this.inHttpReq = true;
		try {
			if (this.currentConfig.traceSessionProps && this.currentConfig.sessionPropNames != null) {
				GPB.HttpDetail.Builder httpDetail = trData.profile.getHttpDetailBuilder();
				OnHostBase ohInstance = Bpm.instance.getOnHost();

				for (String[] propValue : this.currentConfig.sessionPropNames) {
					String values = ohInstance.getSessionAttribute(req, propValue[0], propValue[1]);

					if (values != null)
						httpDetail.addRequestParam(
								propValue[0] + ((propValue[1] != null) ? ("#" + propValue[1]) : "") + "=" + values);
				}
			}

			trData.tracedHttpSession = true;
		} catch (Throwable t) {
			LogUtil.shouldNotHappenException(this.logger, t);
		} finally {
			this.inHttpReq = false;
		}
	}

	long getTrStartTime() {
		return this.startedAt;
	}

	/**
	 * Milliseconds since the root started, or 0 when no transaction is running (startedAt is 0
	 * between transactions).
	 */
	long getElapsed() {
		long startTime = this.startedAt;
		if (startTime > 0)
			return System.currentTimeMillis() - startTime;
		return 0L;
	}

	Thread getThread() {
		return (Thread) this.threadRef.get();
	}

	StackTraceElement[] getCurrentStackTrace() {
		Thread thread = this.threadRef.get();

		if (thread == null) {
			return null;
		}

		return thread.getStackTrace();
	}

	long getThreadId() {
		return this.threadId;
	}

	String getThreadName() {
		return this.threadName;
	}

	/**
	 * Returns null instead of throwing for an index past the end of traced.
	 */
	TracedData getTraced(int idx) {
		if (idx > this.traced.size())
			return null;

		try {
			return this.traced.get(idx);
		} catch (IndexOutOfBoundsException t) {
			return null;
		}
	}

	TracedData getCurrentTraced() {
		return this.lastP;
	}

	/**
	 * Builds a snapshot of the running transaction. Counters and the current entry are read inside
	 * a block synchronized with beginTransaction and resetTransaction, so they belong to one
	 * transaction; the current entry's detail is read after the lock is released. Returns null
	 * when no transaction is running, when the thread is gone, or when the current entry already
	 * belongs to another transaction.
	 */
	public ActiveTransactionInfo getActiveTransactionInfo() {
		if (this.startedAt == 0L)
			return null;

		Thread myThread = getThread();

		if (myThread == null || myThread.isAlive() == false) {
			return null;
		}

		ActiveTransactionInfo actTrnsInfo = new ActiveTransactionInfo();
		TracedData rootTraced;
		TracedData crntTraced;

		// startedAt is checked again under the lock, because the transaction may have ended since
		// the first check.
		synchronized (this) {
			if (this.startedAt == 0L || this.traced.size() == 0) {
				return null;
			}
			rootTraced = this.traced.get(0);

			actTrnsInfo.tid = this.trId;
			actTrnsInfo.appName = StringUtil.toString(this.application, "<Unknown>");
			actTrnsInfo.startTime = this.startedAt;
			actTrnsInfo.clientIp = this.clientIp;
			actTrnsInfo.elapsed = (int) getElapsed();
			actTrnsInfo.cpuTime = getCpuTime();

			actTrnsInfo.sqlCount = this.sqlCount;
			actTrnsInfo.sqlTime = this.sqlTime;
			actTrnsInfo.fetchCount = this.sqlFetchCount;
			actTrnsInfo.extTime = (int) this.externalTime;
			actTrnsInfo.extCount = this.externalCount;

			if (rootTraced.pdp.type == GPB.PDType.servlet) {
				GPB.HttpDetail.Builder httpDetail = rootTraced.profile.getHttpDetailBuilder();
				actTrnsInfo.httpd = httpDetail.getMethod();
				actTrnsInfo.browser = httpDetail.getBrowser();
			} else {
				actTrnsInfo.httpd = "<None>";
				actTrnsInfo.browser = "<None>";
			}

			actTrnsInfo.threadId = this.threadId;
			actTrnsInfo.threadName = this.threadName;
			actTrnsInfo.threadStat = myThread.getState().toString();
			actTrnsInfo.stack = myThread.getStackTrace();

			actTrnsInfo.callerEdgeId = this.callerEdgeId;

			crntTraced = this.lastP;
		}

		if (crntTraced != null) {
			// A different trId means the transaction ended and a new one began after the lock was
			// released.
			if (actTrnsInfo.tid != crntTraced.trId)
				return null;

			actTrnsInfo.profileType = crntTraced.pdp.type;
			actTrnsInfo.profileElpased = System.currentTimeMillis() - crntTraced.firstInvokeTime;

			// processDetail refreshes the detail builder so that the switch below reads current
			// values.
			processDetail(crntTraced);

			GPB.HttpDetail.Builder httpDetail;
			switch (crntTraced.profile.getDetailInfoCase()) {
			case HTTP_DETAIL:
				httpDetail = crntTraced.profile.getHttpDetailBuilder();

				if (crntTraced.pdp.type == GPB.PDType.servlet)
					actTrnsInfo.profileInfo = String.format("%s %s%s%n%s", new Object[] {
							httpDetail.getMethod().toUpperCase(), httpDetail.getUri(),
							(httpDetail.getQuery().length() > 0) ? ("?" + httpDetail.getQuery()) : "",
							httpDetail.getBrowser() });
				else
					actTrnsInfo.profileInfo = String.format("%s%s", new Object[] { httpDetail.getUri(),
							(httpDetail.getQuery().length() > 0) ? ("?" + httpDetail.getQuery()) : "" });
				break;
			case DB_DETAIL:
				actTrnsInfo.jdbcURL = crntTraced.profile.getDbDetailBuilder().getUrl();

				AbstractConnResMeter.ConnObjInfo connInfo = crntTraced.jdbcConnInfo;

				// A connId below zero means no session id is known, so only the URL is shown.
				if (connInfo != null && connInfo.connId >= 0L)
					actTrnsInfo.profileInfo = String.format("%s (SID = %d)", new Object[] { actTrnsInfo.jdbcURL,
							Long.valueOf(connInfo.connId) });
				else
					actTrnsInfo.profileInfo = actTrnsInfo.jdbcURL;
				break;
			case SQL_DETAIL:
				StringBuilder actProfileBd = new StringBuilder();
				StmtResMeter.StmtObjInfo stmtInfo = crntTraced.jdbcStmtInfo;

				if (stmtInfo != null) {
					AbstractConnResMeter.ConnObjInfo connInfo2 = stmtInfo.getConnectionInfo();

					if (connInfo2 != null) {
						if (connInfo2.url != null) {
							String jdbcURL = (actTrnsInfo.jdbcURL = connInfo2.url);
							actProfileBd.append("URL = " + jdbcURL);
						}

						if (connInfo2.connId >= 0L) {
							long jdbcConnId = (actTrnsInfo.jdbcConnId = connInfo2.connId);
							actProfileBd.append(", SID = " + jdbcConnId);
						}

						actProfileBd.append("\n\n");
					}
				} else {
					actTrnsInfo.jdbcURL = "<Unknown>";
				}
				actProfileBd.append(crntTraced.profile.getSqlDetailBuilder().getSql());
				actTrnsInfo.profileInfo = actProfileBd.toString();
				break;
			case METHOD_DETAIL:
				actTrnsInfo.profileInfo = crntTraced.profile.getMethodDetailBuilder().getMethodFullName();
				break;
			case EXTERNAL_DETAIL:
				actTrnsInfo.profileInfo = crntTraced.profile.getExternalDetailBuilder().getServiceName();
				break;
			case JNDI_DETAIL:
				actTrnsInfo.profileInfo = crntTraced.profile.getJndiDetailBuilder().getLookupName();
				break;
			case DEF_DETAIL:
				GPB.GeneralDetail.Builder dtl = crntTraced.profile.getDefDetailBuilder();

				String s = dtl.getCachedStr();

				if (s.length() > 0)
					actTrnsInfo.profileInfo = s;
				else
					actTrnsInfo.profileInfo = StringUtil.getString(dtl.getStrData(), "<null>");
				break;
			case SOCKET_DETAIL:
				GPB.SocketDetail.Builder dtl2 = crntTraced.profile.getSocketDetailBuilder();
				actTrnsInfo.profileInfo = dtl2.getRemoteIp() + ":" + dtl2.getRemotePort();
				break;
			case RESULTSET_DETAIL:
				GPB.JdbcResultDetail.Builder rsDtl = crntTraced.profile.getResultsetDetailBuilder();
				actTrnsInfo.profileInfo = String.format("Current Fetch Count: %d,  Current Fetch Time: %d",
						new Object[] { Integer.valueOf(rsDtl.getFetchCount()), Integer.valueOf(rsDtl.getFetchTime()) });
				break;
			case FILE_DETAIL:
				actTrnsInfo.profileInfo = crntTraced.profile.getFileDetailBuilder().getFileName();
				break;
			case DETAILINFO_NOT_SET:
				actTrnsInfo.profileInfo = "";
				break;
			default:
				LogUtil.shouldNotHappen(this.logger, "unknown detail type. type: {} detail: {}",
						new Object[] { crntTraced.pdp.type, crntTraced.pdp.detailType });
				break;
			}

			// Edge ids above zero are known edges. The IP is shown when present, otherwise the
			// edge description.
			if (crntTraced.callEdge != null && crntTraced.callEdge.getId() > 0L) {
				actTrnsInfo.profileCallEdgeId = crntTraced.callEdge.getId();
				actTrnsInfo.profileCallEdgeInfo = crntTraced.callEdge.getIp();

				if (actTrnsInfo.profileCallEdgeInfo == null)
					actTrnsInfo.profileCallEdgeInfo = crntTraced.callEdge.getDesc();
			}
		}
		return actTrnsInfo;
	}

	/**
	 * Lighter snapshot for topology. It is read without locking, so its fields can come from
	 * different moments of the transaction.
	 */
	public ActiveToplogyInfo getActiveTopologyInfo() {
		TracedData crntTraced = this.lastP;

		if (crntTraced == null) {
			return null;
		}
		
		ActiveToplogyInfo active = new ActiveToplogyInfo();
		
		active.elapsed = getElapsed();
		active.callerEdgeId = this.callerEdgeId;
		active.crntProfileType = crntTraced.pdp.type;

		if (crntTraced.callEdge != null && crntTraced.callEdge.getId() > 0L) {
			active.crntEdgeId = crntTraced.callEdge.getId();
		}

		return active;
	}

	long getTrId() {
		return this.trId;
	}

	String getClientIp() {
		return this.clientIp;
	}

	UUID getClientId() {
		return this.clientId;
	}

	/**
	 * CPU time the traced thread has used since the transaction started. It is 0 when CPU was not
	 * sampled at start, and a negative difference is clamped to 0.
	 */
	long getCpuTime() {
		long startCpu = this.startCpuTime;
		if (startCpu > 0L) {
			long cpuTime = MXBeanHelper.getThreadCpuTime(this.threadId) - startCpu;
			if (cpuTime < 0L) {
				return 0L;
			}
			return cpuTime;
		}
		return 0L;
	}

	int getFetchCount() {
		return this.sqlFetchCount;
	}

	long getFetchTime() {
		return this.sqlFetchTime;
	}

	int getSqlCount() {
		return this.sqlCount;
	}

	long getSqlTime() {
		return this.sqlTime;
	}

	long getExtenalTime() {
		return this.externalTime;
	}

	int getExtenalCount() {
		return this.externalCount;
	}

	/**
	 * One traced call. index and parentIndex are positions in traced and form the call tree.
	 * firstInvokeTime and lastInvokedTime bound its span, and lastInvokedTime also marks the start
	 * of a reopened run. invokeCount counts closed runs, and profile is the protobuf entry sent at
	 * transaction end. endTransaction renumbers index to the entry's position in the report.
	 */
	public static class TracedData {
		final PDTypeProperty pdp;
		long trId;
		int index;
		int parentIndex;
		long firstInvokeTime;
		long lastInvokedTime;
		long totalElapsed;
		long firstInvokeCpuTime;
		long lastInvokedCpuTime;
		int invokeCount;
		long dataSize;
		Object name;
		Object args;
		Object rtnObj;
		Throwable exception;
		boolean tracedHttpParams;
		boolean tracedHttpSession;

		SocketResMeter.SocketObjInfo socketInfo;
		FileResMeter.FileObjInfo fileInfo;
		AbstractConnResMeter.ConnObjInfo jdbcConnInfo;
		StmtResMeter.StmtObjInfo jdbcStmtInfo;
		ResultSetResMeter.ResultSetObjInfo jdbcResultSetInfo;
		HttpResMeter.HttpObjInfo httpConnInfo;
		TpResMeter.TpObjInfo tpConnInfo;
		SapResMeter.SapConnInfo sapConnInfo;
		CommonResourceMeter.CommonObjInfo objInfo;

		GPB.EdgeInfo callEdge;
		GPB.ProfileData.Builder profile;

		/**
		 * Timing and CPU start out equal to the call values, so an entry ended at once has zero
		 * elapsed time and zero CPU.
		 */
		private TracedData(long txId, int index, int parentIndex, long callTime, long cpuTime, PDTypeProperty pdp,
				Object name, Object args) {
			this.trId = txId;
			this.index = index;
			this.parentIndex = parentIndex;
			this.profile = GPB.ProfileData.newBuilder().setType(pdp.type);
			this.pdp = pdp;
			this.name = name;
			this.args = args;
			this.rtnObj = null;
			this.exception = null;
			this.firstInvokeTime = callTime;
			this.lastInvokedTime = callTime;
			this.firstInvokeCpuTime = cpuTime;
			this.lastInvokedCpuTime = cpuTime;
			this.totalElapsed = 0L;
			this.invokeCount = 0;
			this.dataSize = 0L;
			this.issueTypes = 0;
			this.tracedHttpParams = false;
			this.socketInfo = null;
			this.fileInfo = null;
			this.jdbcConnInfo = null;
			this.jdbcStmtInfo = null;
			this.jdbcResultSetInfo = null;
			this.callEdge = null;
		}

		/**
		 * Attaches a resource detail according to its declared type. A socket is attached only
		 * once, and its byte counter is reset at that point. HttpReqInfo is accepted without
		 * storing anything, type none is logged as undefined, and a class that does not match its
		 * type is logged.
		 */
		void setDetail(DetailInfo detail) {
			if (detail == null) {
				return;
			}
			DetailInfo.Type type = null;
			try {
				type = detail.getInfoType();
				switch (type) {
				case socketInfo:
					if (this.socketInfo == null) {
						this.socketInfo = (SocketResMeter.SocketObjInfo) detail;
						this.socketInfo.currentIOBytes = 0L;
					}
					return;
				case FileInfo:
					this.fileInfo = (FileResMeter.FileObjInfo) detail;
					return;
				case JDBCConnInfo:
					this.jdbcConnInfo = (AbstractConnResMeter.ConnObjInfo) detail;
					return;
				case JDBCStmtInfo:
					this.jdbcStmtInfo = (StmtResMeter.StmtObjInfo) detail;
					return;
				case JDBCRsInfo:
					this.jdbcResultSetInfo = (ResultSetResMeter.ResultSetObjInfo) detail;
					return;
				case HttpConnInfo:
					this.httpConnInfo = (HttpResMeter.HttpObjInfo) detail;
					return;
				case TPInfo:
					this.tpConnInfo = (TpResMeter.TpObjInfo) detail;
					return;
				case SapInfo:
					this.sapConnInfo = (SapResMeter.SapConnInfo) detail;
					return;
				case CommonInfo:
					this.objInfo = (CommonResourceMeter.CommonObjInfo) detail;
					return;
				case HttpReqInfo:

					return;
				}
				Bpm.instance.error("Undefined resource type {}", SujiUtil.objShortInfo(detail));
			} catch (ClassCastException ce) {
				Bpm.instance.error("Type and class type mismatch. {} {}", type, SujiUtil.objShortInfo(detail));
			}
		}

		MergeState mergeState = MergeState.NONE;
		/**
		 * issueTypes holds the ISSUE_* bits; issueTypes2 holds only the recursive bit.
		 */
		byte issueTypes;
		byte issueTypes2;
		ArrayList<GPB.Issue.Builder> issueList;

		/**
		 * Records the issue in the list and in the profile, and sets the bit for its type. Several
		 * types share a bit: exc with sqlExc, and all the unclosed-resource types. For example,
		 * after an unclosedFile issue, isContainIssue(unclosedSocket) is also true.
		 */
		void addIssue(GPB.Issue.Builder issue) {
			if (this.issueList == null)
				this.issueList = new ArrayList();
			this.issueList.add(issue);

			this.profile.addIssueId2(issue.getId());
			this.profile.addIssueType2(issue.getType());

			switch (issue.getType()) {
			case bigColl:
				this.issueTypes = (byte) (this.issueTypes | 0x10);
				break;
			case bigFetchCount:
				this.issueTypes = (byte) (this.issueTypes | 0x4);
				break;
			case cpuOver:
				this.issueTypes = (byte) (this.issueTypes | 0x40);
				break;
			case exc:
			case sqlExc:
				this.issueTypes = (byte) (this.issueTypes | 0x1);
				break;
			case forsakenColl:
				this.issueTypes = (byte) (this.issueTypes | 0x20);
				break;
			case recursive:
				this.issueTypes2 = (byte) (this.issueTypes2 | 0x1);
				break;
			case slowRes:
				this.issueTypes = (byte) (this.issueTypes | 0x2);
				break;
			case unclosedSocket:
			case unclosedFile:
			case unclosedJdbcConn:
			case unclosedJdbcDriverConn:
			case unclosedJdbcResultSet:
			case unclosedJdbcStmt:
				this.issueTypes = (byte) (this.issueTypes | 0x8);
			}
		}

		/**
		 * True when any bit in issueTypes is set; the recursive bit in issueTypes2 is not counted,
		 * so it does not block merging or cause an entry to be kept.
		 */
		boolean isContainIssue() {
			return (this.issueTypes != 0);
		}

		boolean isContainIssue(GPB.IssueType type) {
			switch (type) {
			case bigColl:
				return ((this.issueTypes & 0x10) != 0);
			case bigFetchCount:
				return ((this.issueTypes & 0x4) != 0);
			case cpuOver:
				return ((this.issueTypes & 0x40) != 0);
			case exc:
			case sqlExc:
				return ((this.issueTypes & 0x1) != 0);
			case forsakenColl:
				return ((this.issueTypes & 0x20) != 0);
			case recursive:
				return ((this.issueTypes2 & 0x1) != 0);
			case slowRes:
				return ((this.issueTypes & 0x2) != 0);
			case unclosedSocket:
			case unclosedFile:
			case unclosedJdbcConn:
			case unclosedJdbcDriverConn:
			case unclosedJdbcResultSet:
			case unclosedJdbcStmt:
				return ((this.issueTypes & 0x8) != 0);
			}
			return false;
		}

		public AbstractConnResMeter.ConnObjInfo getJdbcConnInfo() {
			return this.jdbcConnInfo;
		}

		public StmtResMeter.StmtObjInfo getJdbcStmtInfo() {
			return this.jdbcStmtInfo;
		}
	}

	public interface DetailInfo {
		Type getInfoType();

		enum Type {
			none, socketInfo, FileInfo, HttpReqInfo, JDBCConnInfo, JDBCStmtInfo, JDBCRsInfo, HttpConnInfo, TPInfo,
			SapInfo, CommonInfo
		}
	}

	/**
	 * Application name of a transaction. It starts as a default (URI, method name or type) and
	 * stays unresolved while an app-name rule may still rewrite it at transaction end.
	 */
	public static class Application {
		private boolean resolved = false;
		private String name;

		private Application(String name) {
			this.name = name;
		}

		final void setName(String name) {
			this.name = name;
		}

		public boolean isResolved() {
			return this.resolved;
		}

		void setResolved(boolean bool) {
			this.resolved = bool;
		}

		public final String toString() {
			return this.name;
		}
	}

	/**
	 * Snapshot filled by getActiveTransactionInfo. As an inner class, each instance keeps a
	 * reference to the Tracer2 that created it.
	 */
	public class ActiveTransactionInfo {
		long tid; 
		long startTime;
		int elapsed;
		
		String appName;
		String clientIp;
		
		long cpuTime;
		
		String jdbcURL;
		long jdbcConnId;
		
		int sqlCount;
		long sqlTime;
		int fetchCount;
		
		int extTime;
		int extCount;
		
		String httpd; 
		String browser; 
		
		long threadId;
		String threadName;
		String threadStat;
		StackTraceElement[] stack; 
		
		GPB.PDType profileType;
		String profileInfo; 
		long profileElpased; 
		
		long callerEdgeId;
		
		long profileCallEdgeId;
		String profileCallEdgeInfo;

		private ActiveTransactionInfo() {
		}
	}

	public class ActiveToplogyInfo {
		long elapsed;
		long callerEdgeId;
		GPB.PDType crntProfileType;
		long crntEdgeId; 
		
		private ActiveToplogyInfo() {
		}
	}

	/**
	 * Per-transaction totals for one target node: the summed elapsed time and data size of the
	 * entries that called it. It is keyed in callEdgeMetrics by the edge's target node key.
	 */
	private class EdgeMetricValue {
		GPB.EdgeInfo edgeInfo;
		long elapsed;
		long amount;

		private EdgeMetricValue(GPB.EdgeInfo edge) {
			this.edgeInfo = edge;
		}
	}

	/**
	 * Transaction state set by beginTransaction and cleared by resetTransaction; startedAt at 0
	 * means no transaction is running.
	 */
	private long startedAt = 0L;
	private long startedAtNano = 0L;
	private long startCpuTime = 0L;

	private long trId = 0L;
	private UUID guid = null;
	private UUID globalCallerId = null;
	/**
	 * Read from the caller's request header; identifies the edge by which this transaction was
	 * called.
	 */
	private long callerEdgeId = 0L;
	private String clientIp = null;
	private byte[] clientIpBytes = null;
	private UUID clientId = null;

	private Application application = null;
	private AgentConfig.AppNameRule matchedAppNameRule = null;
	protected AgentConfig.IssueRule4SlowRes matchedSlowResRule = null;

	private long[] agIds = null;

	private ResponseStateCommon resState = null;

	/**
	 * lastP is the innermost open entry. lastUpdateTraced is a reopened entry that was just closed
	 * and is waiting for its end CPU time.
	 */
	private TracedData lastP = null;
	private TracedData lastUpdateTraced = null;

	private GPB.PDType sectionType = null;

	private final ArrayList<TracedData> traced = new ArrayList<>();
	/**
	 * Issues from entries dropped by the profile limit or skipped under the transaction threshold;
	 * they are still reported on the omitted profile.
	 */
	private final ArrayList<GPB.Issue.Builder> omittedIssueList = new ArrayList<>();

	private final Map<String, EdgeMetricValue> callEdgeMetrics = new HashMap<>();

	private int sqlCount = 0;
	private long sqlTime = 0L;
	private int sqlFetchCount = 0;
	private long sqlFetchTime = 0L;

	private long externalTime = 0L;
	private int externalCount = 0;

	/**
	 * Count and time span of the entries dropped by processOmitted, which are reported together as
	 * one omitted profile.
	 */
	private int omittedCount = 0;
	private long omittedStart = 0L;
	private long omittedEnd = 0L;
	private long omittedCpuStart = 0L;
	private long omittedCpuEnd = 0L;
	private boolean enableTrace = false;
	private boolean inBpm = false;
	private boolean inHttpReq = false;

	/**
	 * Replaced by a fresh config at each new transaction, so settings stay fixed within one
	 * transaction.
	 */
	private AgentConfig currentConfig = AgentConfig.getConfig();

	/**
	 * Attaches the detail and links resource objects back to the entry. An executing statement
	 * remembers this entry's index (fetches later use it for their SQL), result sets and batches
	 * remember the entry itself, and an outgoing HTTP connection gets the transaction's global id,
	 * which is created if needed.
	 */
	private void processAtStart(TracedData trData, DetailInfo detail) {
		trData.setDetail(detail);

		switch (trData.pdp.type) {
		case servlet:
			Object[] args = (Object[]) trData.args;
			if (args != null && args.length > 0)
				traceHttpCommon(trData, args[0], null);
			break;
		case jdbcPstmtExecute:
		case jdbcPstmtExecuteBatch:
		case jdbcPstmtExecuteQuery:
		case jdbcPstmtExecuteUpdate:
		case jdbcStmtExecute:
		case jdbcStmtExecuteBatch:
		case jdbcStmtExecuteQuery:
		case jdbcStmtExecuteUpdate:
			if (trData.pdp.countSql && trData.jdbcStmtInfo != null) {
				trData.jdbcStmtInfo.exeTrIdx = trData.index;
			}
			break;
		case jdbcResultFetch:
			if (trData.jdbcResultSetInfo != null)
				trData.jdbcResultSetInfo.tracedData = trData;
			break;
		case jdbcPstmtAddBatch:
		case jdbcStmtAddBatch:
			if (trData.jdbcStmtInfo != null)
				trData.jdbcStmtInfo.tracedData = trData;
			break;
		case httpConnect:
			if (trData.httpConnInfo != null) {
				HttpResMeter.HttpObjInfo httpConnInfo = trData.httpConnInfo;

				httpConnInfo.guid = getGUID();

				trData.profile.setGlobalCallId(ByteString.copyFrom(httpConnInfo.globalId.bytes));
			}
			break;
		}

		// Resets the socket byte counter so that the entry's dataSize counts only I/O done during
		// the entry.
		if (trData.socketInfo != null)
			trData.socketInfo.currentIOBytes = 0L;
	}

	// Resolves the topology edge for the last traced call only.
	private void processTopology(TracedData trData) {
		if (trData == null || !trData.pdp.allowTopoloty) {
			return;
		}
		// An entry that has children after it in traced is not treated as an outbound call, so its
		// edge is cleared. processTopology runs both at start and at end.
		if (this.traced.size() - trData.index > 1) {
			trData.callEdge = null;
			return;
		}
		if (trData.callEdge != null)
			return;
		// Resource info picks the node in priority order: connection, statement, HTTP, then
		// socket. For a socket, the node type depends on the call type.
		if (trData.jdbcConnInfo != null) {
			trData.callEdge = TopologyMeta.instance.getOrCreateEdge(trData.jdbcConnInfo, GPB.NodeType.ntDb);
		} else if (trData.jdbcStmtInfo != null) {
			trData.callEdge = TopologyMeta.instance.getOrCreateEdge(trData.jdbcStmtInfo, GPB.NodeType.ntDb);
		} else if (trData.httpConnInfo != null) {
			trData.callEdge = TopologyMeta.instance.getOrCreateEdge(trData.httpConnInfo, GPB.NodeType.ntHttp);
		} else if (trData.socketInfo != null) {
			GPB.NodeType nodeType;
			switch (trData.pdp.type) {
			case jdbcDriverManagerGetConn:
			case jdbcPstmtExecute:
			case jdbcPstmtExecuteBatch:
			case jdbcPstmtExecuteQuery:
			case jdbcPstmtExecuteUpdate:
			case jdbcStmtExecute:
			case jdbcStmtExecuteBatch:
			case jdbcStmtExecuteQuery:
			case jdbcStmtExecuteUpdate:
				nodeType = GPB.NodeType.ntDb;
				break;
			case http:
			case httpConnect:
				nodeType = GPB.NodeType.ntHttp;
				break;
			case tp:
			case tpAsyncCall:
			case tpConnect:
			case tpSyncCall:
				nodeType = GPB.NodeType.ntTp;
				break;
			case sap:
			case sapConnect:
			case sapExecute:
				nodeType = GPB.NodeType.ntSap;
				break;
			case ejbRemote:
				nodeType = GPB.NodeType.ntEjb;
				break;
			case socketConnect:
			case socketRead:
			case socketWrite:
				nodeType = GPB.NodeType.ntSocket;
				break;
			default:
				nodeType = GPB.NodeType.ntSocket;
				break;
			}
			trData.callEdge = TopologyMeta.instance.getOrCreateEdge(trData.socketInfo, nodeType);
		} else {
			// Without resource info, only TP, SAP and EJB calls get an edge: EJB calls by their
			// type name, the others by the entry name.
			GPB.NodeType nodeType;
			switch (trData.pdp.type) {
			case tp:
			case tpAsyncCall:
			case tpConnect:
			case tpSyncCall:
				nodeType = GPB.NodeType.ntTp;
				break;
			case sap:
			case sapConnect:
			case sapExecute:
				nodeType = GPB.NodeType.ntSap;
				break;
			case ejbRemote:
			case ejbRemoteHome:
				nodeType = GPB.NodeType.ntEjb;
				trData.callEdge = TopologyMeta.instance.getOrCreateEdge(trData.pdp.type.toString(), nodeType);
				return;
			default:
				return;
			}
			// sapConnect and sapExecute start without a name: their edge comes from the socket
			if (trData.name != null)
				trData.callEdge = TopologyMeta.instance.getOrCreateEdge(trData.name.toString(), nodeType);
		}
		if (this.enableTrace && trData.callEdge != null)
			this.logger.trace("[Topology] Call to node. pdType: {} key: {}, edgId: {}",
					new Object[] { trData.pdp.type, trData.callEdge.getToNodeKey(),
							Long.valueOf(trData.callEdge.getId()) });
	}

	// Fills the profile's detail info according to its detail type. It runs again for the same
	// profile (slow SQL, active-transaction snapshots, the end), so parameter lists start empty.
	private void processDetail(TracedData trData) {
		if (trData.mergeState == MergeState.MERGED)
			return;
		try {
			switch (trData.pdp.detailType) {
			case httpDetail:
				// The request comes from args, which may be the array passed to start or the
				// request object itself.
				if (trData.pdp.type == GPB.PDType.servlet) {

					Object req = null;
					if (trData.args instanceof Object[]) {
						req = ((Object[]) trData.args)[0];
					} else {
						req = trData.args;
					}
					traceHttpCommon(trData, req, null);
					traceHttpReqParameters(trData, req);
					traceSessionAttribute(trData, req);
					return;
				} else if (trData.pdp.type == GPB.PDType.httpConnect && trData.httpConnInfo != null) {
					traceHttpURI(trData, trData.httpConnInfo);
					return;
				}
				break;
			case methodDetail:
				GPB.MethodDetail.Builder methodDetailBuilder = null;

				if (trData.name != null) {
					methodDetailBuilder = trData.profile.getMethodDetailBuilder()
							.setMethodFullName(trData.name.toString());
				}
				if (trData.args != null && this.currentConfig.traceMethodParams) {
					if (methodDetailBuilder == null) {
						methodDetailBuilder = trData.profile.getMethodDetailBuilder();
					}
					methodDetailBuilder.clearMethodParam();
					if (trData.args instanceof Object[]) {
						for (Object param : (Object[]) trData.args) {
							methodDetailBuilder.addMethodParam(StringUtil.param2String(param,
									this.currentConfig.paramLengthLimit));
						}
					} else {
						methodDetailBuilder.addMethodParam(StringUtil.param2String(trData.args,
								this.currentConfig.paramLengthLimit));
					}
				}
				if (trData.rtnObj != null && this.currentConfig.traceMethodReturn) {
					if (methodDetailBuilder == null) {
						methodDetailBuilder = trData.profile.getMethodDetailBuilder();
					}
					methodDetailBuilder.setMethodReturn(StringUtil.param2String(trData.rtnObj, this.currentConfig.paramLengthLimit));
				}
				// Returns when a name, parameters or a return value was recorded; otherwise the
				// generic fallback at the end applies.
				if (methodDetailBuilder != null)
					return;
				break;
			case jdbcSqlDetail:
				StmtResMeter.StmtObjInfo stmtInfo = trData.jdbcStmtInfo;

				if (stmtInfo != null) {
					GPB.JdbcSqlDetail.Builder sqlDetailBd = trData.profile.getSqlDetailBuilder();

					sqlDetailBd.setSql(stmtInfo.getSql()).clearSqlParam();

					Object[] params = stmtInfo.getParameters();
					if (params != null) {
						for (Object param : params) {
							sqlDetailBd.addSqlParam(StringUtil.getString(param, "<null>"));
						}
					}
					return;
				}
				break;
			case jdbcDBDetail:
				AbstractConnResMeter.ConnObjInfo connInfo = trData.jdbcConnInfo;
				if (connInfo != null) {
					trData.profile.getDbDetailBuilder().setUrl(connInfo.url).setDriverName(connInfo.driver_name)
							.setUser(connInfo.user);
					return;
				}

				// Without connection info, a DB entry records its return value as method detail
				// instead.
				if (trData.rtnObj != null) {
					GPB.MethodDetail.Builder rtnDetailBuilder = trData.profile.getMethodDetailBuilder();
					rtnDetailBuilder.setMethodReturn(
							StringUtil.param2String(trData.rtnObj, this.currentConfig.paramLengthLimit));
				}
				break;
			case jndiDetail:
				GPB.JndiDetail.Builder jndiDetailBd = null;

				if (trData.name != null) {
					jndiDetailBd = trData.profile.getJndiDetailBuilder().setLookupName(trData.name.toString());
				}
				if (trData.rtnObj != null) {
					if (jndiDetailBd == null) {
						jndiDetailBd = trData.profile.getJndiDetailBuilder();
					}
					jndiDetailBd.setResourceClass(StringUtil.getString(trData.rtnObj));
				}
				return;
			case externalDetail:
				StringBuilder svcNameBd = null;
				if (trData.name != null) {
					svcNameBd = new StringBuilder(trData.name.toString());
				}
				if (trData.socketInfo != null) {
					SocketResMeter.SocketObjInfo socket = trData.socketInfo;
					if (svcNameBd == null) {
						svcNameBd = new StringBuilder(socket.rmAddr).append(":").append(socket.rmPort);
					} else {
						svcNameBd.append("(").append(socket.rmAddr).append(":").append(socket.rmPort).append(")");
					}
				}
				GPB.ExternalDetail.Builder extDetailBd = null;
				if (svcNameBd != null) {
					extDetailBd = trData.profile.getExternalDetailBuilder().setServiceName(svcNameBd.toString());
				}
				if (trData.args != null) {
					if (extDetailBd == null) {
						extDetailBd = trData.profile.getExternalDetailBuilder();
					}
					extDetailBd.clearServiceParam();
					if (trData.args instanceof Object[]) {
						for (Object param : (Object[]) trData.args) {
							extDetailBd.addServiceParam(
									StringUtil.param2String(param, this.currentConfig.paramLengthLimit));
						}
					} else {
						extDetailBd.addServiceParam(
								StringUtil.param2String(trData.args, this.currentConfig.paramLengthLimit));
					}
				}
				if (extDetailBd != null)
					return;
				break;
			case fileDetail:
				FileResMeter.FileObjInfo fileInfo = trData.fileInfo;
				if (fileInfo != null) {
					trData.profile.getFileDetailBuilder().setFileName(fileInfo.fileName)
							.setSize((new File(fileInfo.fileName)).length()).setIsWrite((fileInfo.fileMode == 1));
					return;
				}
				break;
			case socketDetail:
				if (trData.socketInfo != null) {
					SocketResMeter.SocketObjInfo socketInfo = trData.socketInfo;
					trData.profile.getSocketDetailBuilder().setRemoteIp(socketInfo.rmAddr)
							.setRemotePort(socketInfo.rmPort).setLocalPort(socketInfo.lcPort)
							.setSize(trData.dataSize).setIsServer((socketInfo.socketType != SocketResMeter.SocketObjInfo.SocketType.client))
							.setIsWrite(trData.pdp.type == GPB.PDType.socketWrite);
					return;
				}
				break;
			case jdbcStmtDetail:
			case none:
				break;
			case jdbcResultDetail:
				GPB.JdbcResultDetail.Builder rsDetailBd = trData.profile.getResultsetDetailBuilder();

				// The fetch count is the number of runs of the fetch entry, and the fetch time is
				// their summed elapsed milliseconds.
				rsDetailBd.setFetchCount(trData.invokeCount).setFetchTime((int) trData.totalElapsed);

				ResultSetResMeter.ResultSetObjInfo rsInfo = trData.jdbcResultSetInfo;

				if (rsInfo != null && rsInfo.stmtInfo != null)
					rsDetailBd.setSqlProfileIdx(rsInfo.stmtInfo.exeTrIdx);
				return;
			case generalDetail:
				trData.profile.getDefDetailBuilder().setStrData(StringUtil.getString(trData.name, ""));
				return;
			default:
				LogUtil.shouldNotHappen(this.logger, "unknown detail type. type: {} detail: {}",
						new Object[] { trData.pdp.type, trData.pdp.detailType });
				break;
			}

			// Fallback when no case filled a detail: socket details if a socket is attached,
			// otherwise the name as text.
			if (trData.profile.getDetailInfoCase() == GPB.ProfileData.DetailInfoCase.DETAILINFO_NOT_SET) {
				if (trData.socketInfo != null) {
					SocketResMeter.SocketObjInfo socketInfo = trData.socketInfo;
					trData.profile.getSocketDetailBuilder().setRemoteIp(socketInfo.rmAddr)
							.setRemotePort(socketInfo.rmPort).setLocalPort(socketInfo.lcPort)
							.setSize(trData.dataSize).setIsServer((socketInfo.socketType != SocketResMeter.SocketObjInfo.SocketType.client))
							.setIsWrite(trData.pdp.type == GPB.PDType.socketWrite);
				} else if (trData.name != null) {
					trData.profile.getDefDetailBuilder().setStrData(trData.name.toString());
				}
			}
		} catch (Exception e) {
			LogUtil.shouldNotHappen(this.logger, "error: {} type: {} detail: {} args: {}",
					new Object[] { e.getMessage(), trData.pdp.type, trData.pdp.detailType, trData.args });
		}
	}

	/**
	 * Makes rootTraced the root of a new transaction. It records start times, takes a new
	 * transaction id, derives the default application name from the root's detail, and matches
	 * app-name and slow-response rules. For servlets it also resolves the client IP, client id,
	 * global id, caller edge and node key from the request, and starts E2E state.
	 */
	private synchronized void beginTransaction(TracedData rootTraced) {
		this.startedAtNano = System.nanoTime();
		this.startedAt = rootTraced.firstInvokeTime;
		this.startCpuTime = rootTraced.firstInvokeCpuTime;

		PDTypeProperty.DetailType dtlType = rootTraced.pdp.detailType;

		// The id is also written to the root, which was created while trId was still 0.
		rootTraced.trId = this.trId = ig.newId();

		if (dtlType == PDTypeProperty.DetailType.httpDetail) {
			String uri = rootTraced.profile.getHttpDetailBuilder().getUri();

			if (uri.length() > 0) {
				this.application = new Application(uri);
			} else if (rootTraced.httpConnInfo != null) {
				this.application = new Application(rootTraced.httpConnInfo.getUri());
			} else {
				this.application = new Application("<Unknown>");
			}
		} else if (dtlType == PDTypeProperty.DetailType.methodDetail) {
			this.application = new Application(rootTraced.name.toString());
		} else if (dtlType == PDTypeProperty.DetailType.generalDetail) {
			this.application = new Application(StringUtil.getString(rootTraced.pdp.type, "<Unknown>"));
		} else {
			this.application = new Application("<Unknown>");
		}

		// App groups are looked up by the default name, before any rule renames the application at
		// transaction end.
		this.agIds = AppGroupHelper.getAppGroupIds(this.application.toString());

		// The first matching rule wins. A matched app-name rule leaves the application unresolved
		// until endTransaction applies it.
		if (this.currentConfig.appNameRulePattern != null) {
			String defAppName = this.application.toString();
			for (AgentConfig.AppNameRule appNameRule : this.currentConfig.appNameRulePattern) {
				if (appNameRule.isMatched(defAppName)) {
					this.matchedAppNameRule = appNameRule;
					break;
				}
			}
		}

		if (this.matchedAppNameRule == null) {
			this.application.setResolved(true);
		}

		if (this.currentConfig.trElapsedRulePattern != null) {
			String defAppName = this.application.toString();
			for (AgentConfig.IssueRule4SlowRes slowResRule : this.currentConfig.trElapsedRulePattern) {
				if (slowResRule.isMatched(defAppName)) {
					this.matchedSlowResRule = slowResRule;
					break;
				}
			}
		}

		if (rootTraced.pdp.type == GPB.PDType.servlet) {
			OnHostBase ohInstance = Bpm.instance.getOnHost();

			Object[] args = (Object[]) rootTraced.args;
			Object req = args[0];
			Object res = args[1];

			this.clientIp = rootTraced.profile.getHttpDetailBuilder().getClientAddr();
			if (this.clientIp != null) {
				this.clientIpBytes = NetworkInterfaceUtil.getBytesByAddress(this.clientIp);
			}

			UUID uuid = null;
			String uIp = null;

			// Client id sources are configured parameters first, then session attributes. If
			// neither list is set, clientIdentifier bits decide: 0x1 uses the user id from the
			// request (setting a random one on the response when it is absent), and 0x2 uses the
			// client IP, either as the id or alongside the user id.
			if (this.currentConfig.uuidServletParamNames != null || this.currentConfig.uuidSessionPropNames != null) {

				if (this.currentConfig.uuidServletParamNames != null) {
					for (String paramName : this.currentConfig.uuidServletParamNames) {
						String[] params = ohInstance.getParameters(req, paramName);
						if (params != null && params.length > 0 && params[0] != null) {
							uuid = UUID.fromBytes(params[0].getBytes());
							break;
						}
					}
				}

				if (uuid == null && this.currentConfig.uuidSessionPropNames != null) {
					for (String[] propValue : this.currentConfig.uuidSessionPropNames) {
						String attr = ohInstance.getSessionAttribute(req, propValue[0], propValue[1]);
						if (attr != null) {
							uuid = UUID.fromBytes(attr.getBytes());
							break;
						}
					}
				}
			} else {

				if ((this.currentConfig.clientIdentifier & 0x1) != 0) {
					String uuidStr = ohInstance.getUserId(req);

					if (uuidStr != null) {
						uuid = UUID.fromString(uuidStr);
					} else {
						ohInstance.setUserId(res, UUID.randomUUID().toString());
					}
					if ((this.currentConfig.clientIdentifier & 0x2) != 0)
						uIp = this.clientIp;
				} else if ((this.currentConfig.clientIdentifier & 0x2) != 0) {
					uuid = UUID.fromBytes(this.clientIp.getBytes());
				}
			}

			// UserMeter turns the gathered identity into the client id; uuid and uIp may both be
			// null here.
			this.clientId = UserMeter.getInstance().processUserHistory(rootTraced.firstInvokeTime, uuid, uIp, this.agIds);

			// The global id is taken from the caller's header first, then from configured
			// parameters, then from session attributes. The caller id header is read only when a
			// global id exists.
			String _guid = ohInstance.getHeader(req, "__Z_BPM_GUID");

			if (_guid != null) {
				this.guid = UUID.fromString(_guid);
			} else {
				if (this.currentConfig.guidServletParamNames != null) {
					for (String paramName : this.currentConfig.guidServletParamNames) {
						String[] params = ohInstance.getParameters(req, paramName);
						if (params != null && params.length > 0 && params[0] != null) {
							this.guid = UUID.fromBytes(params[0].getBytes());
							break;
						}
					}
				}

				if (this.guid == null && this.currentConfig.guidSessionPropNames != null) {
					for (String[] propValue : this.currentConfig.guidSessionPropNames) {
						String attr = ohInstance.getSessionAttribute(req, propValue[0], propValue[1]);
						if (attr != null) {
							this.guid = UUID.fromBytes(attr.getBytes());
							break;
						}
					}
				}
			}

			if (this.guid != null) {
				String callerId = ohInstance.getHeader(req, "__Z_BPM_CALLER_ID");

				if (callerId != null) {
					this.globalCallerId = UUID.fromString(callerId);
				}
			}

			// A malformed caller edge id is logged and leaves callerEdgeId at 0.
			String edgeIdStr = ohInstance.getHeader(req, "__Z_BPM_CALL_EDGE_ID");

			if (edgeIdStr != null) {
				try {
					this.callerEdgeId = Long.parseLong(edgeIdStr);

					if (this.enableTrace) {
						this.logger.trace("[Topology] Received caller edge. id: {}", edgeIdStr);
					}
				} catch (NumberFormatException ne) {
					this.logger.error("[Topology] Invalid caller edge id received. {}. id: {}",
							new Object[] { ne.getMessage(), edgeIdStr });
				}
			}

			String callNodeKey = ohInstance.getHeader(req, "__Z_BPM_CALL_NODE_KEY");

			// The node key sent by the caller names this agent's node. An unknown key is
			// registered with this agent's instance id and announced.
			if (callNodeKey != null) {
				GPB.AgentNodeInfo myNodeInfo = TopologyMeta.getMyNodeInfo(callNodeKey);

				
				if (this.enableTrace) {
					this.logger.trace("[Topology] Received node. key: {}", callNodeKey);
				}
				
				if (myNodeInfo == null) {
					myNodeInfo = GPB.AgentNodeInfo.newBuilder().setNodeKey(callNodeKey)
							.setAgentId(this.currentConfig.instanceId).build();

					Bpm.instance.onNewAgentNodeInfo(myNodeInfo);
					TopologyMeta.updateMyNodeInfo(myNodeInfo);

					this.logger.info("[Topology] New agent node. key: {}, agentId: {}",
							new Object[] { myNodeInfo.getNodeKey(), Long.valueOf(myNodeInfo.getAgentId()) });
				}
			}

			if (this.currentConfig.fmTrace) {
				this.resState = ohInstance.startE2E(this.trId, req, res, this.currentConfig.fmShowFmlog,
						this.currentConfig.fmInsertTrInfoHeader, this.currentConfig.fmInsertTrInfoElem,
						this.currentConfig.fmAutoReportHtml, this.currentConfig.fmAutoReportAjax);
			} else {
				this.resState = null;
			}
		}

		// Called for every new transaction, whether or not it is a servlet.
		Bpm.instance.onTransactionBegin(this.agIds);
	}

	/**
	 * Re-sends an issue at transaction end with the final transaction id and application name;
	 * slow-response and big-fetch issues also take their final value and message from the entry.
	 * Issues with id 0 are placeholders made past the issue limit and are not sent.
	 */
	private void updateIssue(GPB.Issue.Builder issue, TracedData trData) {
		if (issue.getId() == 0L) {
			return;
		}

		issue.setTrId(this.trId).setAppName(this.application.toString());

		if (trData != null) {
			switch (issue.getType()) {
			case slowRes:
				issue.setMsg("Elapsed: " + trData.totalElapsed + " ms, Threshold: " + issue.getThreshold()
						+ " ms, TID: " + trData.trId + " , Client IP: " + StringUtil.getString(this.clientIp, "<Unknown>"))
						.setOccurredAt(trData.lastInvokedTime).setValue(trData.totalElapsed);
				break;
			case bigFetchCount:
				if (trData.pdp.type == GPB.PDType.jdbcResultFetch) {
					issue.setMsg("Fetch: " + trData.invokeCount + ", Threshold: " + issue.getThreshold() + ", TID: "
							+ trData.trId + ", Client IP: " + StringUtil.getString(this.clientIp, "<Unknown>"))
							.setOccurredAt(trData.lastInvokedTime).setValue(trData.invokeCount);
				}
			}
		}

		Bpm.instance.onIssue(issue);

		this.logger.debug("[ISSUE] Updated issue. id: {} type: {} tid: {}",
				new Object[] { Long.valueOf(issue.getId()), issue.getType(), Long.valueOf(issue.getTrId()) });
	}

	/**
	 * Raises at most one issue per type bit per entry. Past the global issue limit, only a
	 * placeholder with id 0 is attached, so the entry still counts as having the issue for merge
	 * and ignore decisions, but nothing is sent. Otherwise the issue is built, sent at once and
	 * attached. The transaction id is set now only if the application name is final; updateIssue
	 * can fill it in at the end.
	 */
	private void processIssue(TracedData trData, GPB.IssueType type, String className, long value, long threshold,
			String orgMsg, String sql, String sqlState, StackTraceElement[] stack, Object[] params) {
		if (trData == null || trData.isContainIssue(type)) {
			return;
		}

		if (Bpm.instance.exceededIssueLimit()) {
			GPB.Issue.Builder issue = GPB.Issue.newBuilder().setId(0L).setType(type)
					.setAppName(StringUtil.toString(this.application, "<Unknown>"));
			trData.addIssue(issue);
			return;
		}
		try {
			long id = issueIg.newId();
			GPB.Issue.Builder issue = GPB.Issue.newBuilder().setId(id).setOccurredAt(System.currentTimeMillis())
					.setType(type).setAppName(StringUtil.toString(this.application, "<Unknown>"));

			if (this.application.isResolved()) {
				issue.setTrId(trData.trId);
			}

			if (stack != null) {
				// The stack is filtered against the agent's own package and cut to stackDepthLimit
				// frames.
				issue.setStacktrace(StringUtil.getFilteredStack(stack, "com.zentenia", this.currentConfig.stackDepthLimit));
			}

			if (className != null) {
				issue.setClassName(className);
			}

			StringBuilder msgBd = new StringBuilder();

			if (orgMsg != null && orgMsg.length() > 0) {
				msgBd.append(orgMsg + ", ");
			}

			msgBd.append("TID: " + trData.trId);
			if (this.clientIp != null && this.clientIp.length() > 0) {
				msgBd.append(", Client IP: " + StringUtil.getString(this.clientIp, "<Unknown>"));
			}

			issue.setMsg(msgBd.toString());

			if (params != null) {
				for (Object param : params) {
					issue.addParams(StringUtil.getString(param));
				}
			}

			// Threshold and value are set only for threshold-based issues; exceptions pass 0 for
			// both.
			if (threshold > 0L) {
				issue.setThreshold(threshold);
				issue.setValue(value);
			}

			if (sql != null) {
				issue.setSql(sql);
			}

			if (sqlState != null) {
				issue.setSqlState(sqlState);
			}

			Bpm.instance.onIssue(issue);

			trData.addIssue(issue);
		} catch (Throwable t) {
			this.logger.error("Internal Error", t);
		}
	}

	/**
	 * Checks a transaction while it is still running: slow response and CPU use against the root,
	 * and recursion against the current entry. Each check reads the traced thread's stack and
	 * gives up if it is empty.
	 */
	public void checkIssues() {
		TracedData rootTd = getTraced(0);

		if (rootTd == null)
			return;

		checkSlowRes(rootTd);

		checkCPUOver(rootTd);

		if (this.lastP != null)
			checkRecursive(this.lastP);
	}

	/**
	 * Raises slowRes on the root once elapsed time reaches the matched rule's threshold. The trId
	 * comparison avoids pinning an issue to a transaction that has just been replaced.
	 */
	private void checkSlowRes(TracedData rootTd) {
		if (this.matchedSlowResRule == null)
			return;

		long threshold = this.matchedSlowResRule.getThreshold();
		if (threshold == 0L)
			return;

		long elpased = getElapsed();

		if (elpased < threshold)
			return;

		if (rootTd.isContainIssue(GPB.IssueType.slowRes))
			return;

		StackTraceElement[] stackTrace = getCurrentStackTrace();
		if (stackTrace == null || stackTrace.length == 0) {
			return;
		}

		if (rootTd.trId == this.trId) {

			String message = String.format("Elapsed: %d ms, Threshold: %d ms", new Object[] { Long.valueOf(elpased),
					Long.valueOf(threshold) });
			processIssue(rootTd, GPB.IssueType.slowRes, null, elpased, threshold, message, null, null, stackTrace,
					null);
		}
	}

	/**
	 * CPU use is thread CPU time divided by wall time, divided by the CPU count, as a percentage.
	 * For example, with both times in the same unit, 0.4 s of CPU over 1 s with 4 CPUs gives 10%.
	 * Both the percentage and the elapsed-time floor cpuTimeThreshold must be reached.
	 */
	private void checkCPUOver(TracedData rootTd) {
		int threshold = this.currentConfig.cpuUsedThreshold;
		if (threshold == 0)
			return;

		long startNanoTime = this.startedAtNano;
		if (startNanoTime == 0L) {
			return;
		}

		long nanoElpased = System.nanoTime() - startNanoTime;
		long usedCpuTime = getCpuTime();
		float cpuUsed = (float) usedCpuTime / (float) nanoElpased / this.cpuCount * 100.0F;

		if (cpuUsed < this.currentConfig.cpuUsedThreshold)
			return;

		long elpased = getElapsed();

		if (elpased < this.currentConfig.cpuTimeThreshold)
			return;

		if (rootTd.isContainIssue(GPB.IssueType.cpuOver))
			return;

		StackTraceElement[] stackTrace = getCurrentStackTrace();
		if (stackTrace == null || stackTrace.length == 0) {
			return;
		}
		if (rootTd.trId == this.trId) {

			String message = String.format("CPU Used: %.1f %%, Threshold: %d %%, Elpased: %d ms", new Object[] {
					Float.valueOf(cpuUsed), Integer.valueOf(threshold), Long.valueOf(elpased) });
			processIssue(rootTd, GPB.IssueType.cpuOver, null, (long) cpuUsed, threshold, message, null, null,
					stackTrace, null);
		}
	}

	/**
	 * Looks for the same frame repeated at the top of the traced thread's stack. Frame 0 must
	 * equal frame threshold-1; then consecutive frames equal to frame 0 are counted from frame 1,
	 * and reaching threshold raises one recursive issue on the current entry. For example, with
	 * threshold 3, four identical top frames give rCnt 3 at frame 3.
	 */
	private void checkRecursive(TracedData crntTd) {
		int threshold = this.currentConfig.recursiveCallThreshold;
		if (threshold == 0)
			return;

		StackTraceElement[] stackTrace = getCurrentStackTrace();
		if (stackTrace == null || stackTrace.length == 0) {
			return;
		}

		if (stackTrace.length < 2 || stackTrace.length < threshold || crntTd != this.lastP) {
			return;
		}

		StackTraceElement lastTrace = stackTrace[0];
		if (!lastTrace.equals(stackTrace[threshold - 1])) {
			return;
		}

		if (crntTd.isContainIssue(GPB.IssueType.recursive))
			return;

		int rCnt = 0;

		for (int i = 1; i < stackTrace.length; i++) {
			if (!lastTrace.equals(stackTrace[i])) {
				return;
			}

			rCnt++;
			if (rCnt >= threshold) {
				String message = String.format("Method: %s.%s, Threshold: %d", stackTrace[i].getClassName(),
						stackTrace[i].getMethodName(), Integer.valueOf(threshold));

				processIssue(crntTd, GPB.IssueType.recursive, stackTrace[i].getClassName(), rCnt, threshold, message,
						null, null, stackTrace, null);
				return;
			}
		}
	}

	/**
	 * Raises slowRes on an entry with its total elapsed time, the optional SQL text and
	 * parameters, and the stack taken by CallStackTracer.
	 */
	private void processSlowProfile(TracedData trData, long threshold, String sql, String sqlState, Object[] params) {
		if (trData == null) {
			return;
		}

		String message = String.format("Elapsed: %d ms, Threshold: %d ms",
				new Object[] { Long.valueOf(trData.totalElapsed), Long.valueOf(threshold) });
		processIssue(trData, GPB.IssueType.slowRes, null, trData.totalElapsed, threshold, message, sql,
				sqlState, (new CallStackTracer()).getStackTrace(), params);
	}

	/**
	 * Ignores negative percentages and caps the reported percentage at 100.
	 */
	private void processCpuOver(TracedData trData, float cpuUsed, int threshold, long elpased) {
		if (trData == null || cpuUsed < 0.0F) {
			return;
		}

		if (cpuUsed > 100.0F)
			cpuUsed = 100.0F;

		String message = String.format("CPU Used: %.1f %%, Threshold: %d %%, Elpased: %d ms",
				new Object[] { Float.valueOf(cpuUsed), Integer.valueOf(threshold), Long.valueOf(elpased) });
		processIssue(trData, GPB.IssueType.cpuOver, null, (long) cpuUsed, threshold, message, null, null,
				(new CallStackTracer()).getStackTrace(), null);
	}

	private void processBigFetch(TracedData trData, long count, long threshold, String sql, String sqlState,
			Object[] params) {
		if (trData == null) {
			return;
		}

		String message = String.format("Fetch: %d, Threshold: %d", new Object[] { Long.valueOf(count),
				Long.valueOf(threshold) });
		processIssue(trData, GPB.IssueType.bigFetchCount, null, count, threshold, message, sql,
				sqlState, (new CallStackTracer()).getStackTrace(), params);
	}

	/**
	 * Used for exceptions that raise no issue: records the class and message as the entry's text
	 * detail, but only if no other detail has been set. For example, an IOException with message
	 * closed gives ERROR: java.io.IOException, closed.
	 */
	private void setExceptionDetail(TracedData trData, Throwable e) {
		if (trData.profile.getDetailInfoCase() != GPB.ProfileData.DetailInfoCase.DETAILINFO_NOT_SET) {
			return;
		}
		String msg = e.getMessage();
		trData.profile.getDefDetailBuilder()
				.setStrData(String.format("ERROR: %s%s", new Object[] { e.getClass().getName(),
						(msg != null) ? (", " + msg) : "" }));
	}

	/**
	 * Turns an exception into an issue on the entry. At trace level 0, only the root's exceptions
	 * become issues. Excluded classes, and classes outside a non-empty include list, only get a
	 * text detail; matching is by exact class name, so subclasses are not covered. SQL exceptions
	 * add error code, state, root cause and, for batch updates, the next exception, and carry the
	 * statement's SQL and parameters.
	 */
	private void processException(TracedData trData, Throwable e) {
		if (this.currentConfig.exceptionTraceLevel == 0 && trData.index > 0) {
			setExceptionDetail(trData, e);
			return;
		}

		String className = e.getClass().getName();
		String[] excludeExceptions = this.currentConfig.exceptionExcludeClasses;

		if (excludeExceptions != null && excludeExceptions.length > 0) {
			for (String exclude : excludeExceptions) {
				if (className.equals(exclude)) {
					setExceptionDetail(trData, e);
					return;
				}
			}
		}

		String[] includeExceptions = this.currentConfig.exceptionIncludeClasses;
		if (includeExceptions != null && includeExceptions.length > 0) {
			boolean isInclude = false;
			for (String include : includeExceptions) {
				if (className.equals(include)) {
					isInclude = true;
					break;
				}
			}
			if (!isInclude) {
				setExceptionDetail(trData, e);
				return;
			}
		}

		// The entry is marked as an exception result before the issue is built, even if the issue
		// limit later makes the issue a placeholder.
		trData.profile.setResult(GPB.PDResult.exception);

		StringBuilder msgBuilder = new StringBuilder();
		GPB.IssueType issueType;
		Integer sqlErrorCode = null;
		String sqlStat = null;
		String sql = null;
		Object[] sqlParams = null;
		Throwable sqlNextException = null;

		if (e instanceof SQLException) {
			issueType = GPB.IssueType.sqlExc;

			SQLException sqle = (SQLException) e;
			sqlErrorCode = Integer.valueOf(sqle.getErrorCode());
			if (sqlErrorCode != null) {
				msgBuilder.append("SQL-Error: " + sqlErrorCode + ", ");
			}

			sqlStat = sqle.getSQLState();
			if (sqlStat != null) {
				msgBuilder.append("SQL-Stat: " + sqlStat + ", ");
			}

			if (e instanceof BatchUpdateException) {
				sqlNextException = ((BatchUpdateException) e).getNextException();
			}
		} else {
			issueType = GPB.IssueType.exc;
		}

		msgBuilder.append(e.getMessage());

		Throwable rootCause = getRootCause(e);

		if (rootCause != null) {
			msgBuilder.append("\nCaused by: ");

			if (rootCause instanceof SQLException) {
				SQLException rootSqle = (SQLException) rootCause;
				Integer rootSqlErrorCode = Integer.valueOf(rootSqle.getErrorCode());

				if (sqlErrorCode != null) {
					msgBuilder.append("SQL-Error: " + rootSqlErrorCode + ", ");
				}

				if (sqlErrorCode == null) {
					sqlErrorCode = rootSqlErrorCode;
				}

				String rootSqlStat = rootSqle.getSQLState();
				if (sqlStat != null) {
					msgBuilder.append("SQL-Stat: " + rootSqlStat + ", ");
				}

				if (sqlStat == null) {
					sqlStat = rootSqlStat;
				}
			}

			msgBuilder.append(rootCause.getMessage() + "\n");
		}

		if (sqlNextException != null) {
			msgBuilder.append("\n[Next] ").append(sqlNextException.getMessage() + "\n");

			Throwable nextRootCause = getRootCause(sqlNextException);

			if (nextRootCause != null) {
				msgBuilder.append("Caused by: " + nextRootCause.getMessage() + "\n");
			}
		}

		if (trData.pdp.detailType == PDTypeProperty.DetailType.jdbcSqlDetail) {
			processDetail(trData);

			GPB.JdbcSqlDetail.Builder sqlDetail = trData.profile.getSqlDetailBuilder();

			sql = sqlDetail.getSql();

			sqlParams = sqlDetail.getSqlParamList().toArray();
		}

		// Value and threshold 0 keep exception issues free of threshold fields.
		processIssue(trData, issueType, className, 0L, 0L, msgBuilder.toString(), sql, sqlStat,
				e.getStackTrace(), sqlParams);
	}

	// Returns the deepest cause, or null if there is none.
	private Throwable getRootCause(Throwable t) {
		Throwable rootCause = t.getCause();
		while (rootCause != null) {
			Throwable cause = rootCause.getCause();

			if (cause == null) {
				break;
			}
			rootCause = cause;
		}
		return rootCause;
	}

	/**
	 * Tries to fold a just-ended entry into its previous sibling. An entry that cannot merge (its
	 * type forbids it, or it carries an issue) also blocks its parent; an entry at or above the
	 * profile threshold stays as it is but leaves the parent's state alone. A mergeable entry
	 * drops its children and, if the previous sibling is REQUIRED or MERGED under the same parent,
	 * adds its count, time and last times to that sibling and is removed. For example, three 2 ms
	 * calls in a row end as one MERGED entry with invokeCount 3 and totalElapsed 6.
	 */
	private boolean processMerge(TracedData trData) {
		if (trData.mergeState == MergeState.NOT_REQUIRED) {
			// 부모를 merge하면 안 됨
			this.traced.get(trData.parentIndex).mergeState = MergeState.NOT_REQUIRED;
			return false;
		}

		if (trData.pdp.allowMerge == false || trData.isContainIssue()) {
			trData.mergeState = MergeState.NOT_REQUIRED;
			// 부모를 merge하면 안 됨
			this.traced.get(trData.parentIndex).mergeState = MergeState.NOT_REQUIRED;
			return false;
		} else if (trData.totalElapsed >= this.currentConfig.trProfileElapsedThreshold) {
			return false;
		}

		trData.mergeState = MergeState.REQUIRED;

		// 자식 데이터 삭제
		int idx = this.traced.size();
		while (--idx > trData.index)
			this.traced.remove(idx);

		TracedData preTrData = this.traced.get(trData.index - 1);

		if ((preTrData.mergeState != MergeState.REQUIRED && preTrData.mergeState != MergeState.MERGED)
				|| (trData.parentIndex != preTrData.parentIndex)) {
			// merge 받을 이전 항목이 없는 경우
			return false;
		}

		preTrData.mergeState = MergeState.MERGED;
		preTrData.invokeCount += trData.invokeCount;
		preTrData.totalElapsed += trData.totalElapsed;
		preTrData.lastInvokedCpuTime = trData.lastInvokedCpuTime;
		preTrData.lastInvokedTime = trData.lastInvokedTime;

		this.traced.remove(trData.index);

		return true;
	}

	/**
	 * Once entry indexes reach trProfileMax, each further ended entry is dropped and only counted
	 * into the omitted span, and its issues are kept for the omitted profile. A limit of zero or
	 * less means no limit.
	 */
	private boolean processOmitted(TracedData trData) {
		int profileLimit = this.currentConfig.trProfileMax;

		if (profileLimit <= 0 || trData.index < profileLimit)
			return false;

		if (trData.index >= this.traced.size())
			return false;

		this.traced.remove(trData.index);

		if (trData.isContainIssue()) {
			this.omittedIssueList.addAll(trData.issueList);
		}

		if (this.omittedCount == 0) {
			this.omittedStart = trData.firstInvokeTime;
			this.omittedCpuStart = trData.firstInvokeCpuTime;
		}
		this.omittedCount++;
		this.omittedEnd = trData.lastInvokedTime;
		this.omittedCpuEnd = trData.lastInvokedCpuTime;

		return true;
	}

	/**
	 * Entries whose type is collected only with issues are dropped when they have none.
	 */
	private boolean processIgnored(TracedData trData) {
		if (trData.pdp.allowCollection != PDTypeProperty.AllowCollection.onlyIssue || trData.isContainIssue()) {
			return false;
		}

		this.traced.remove(trData.index);
		return true;
	}

	/**
	 * First end of an entry. It samples end CPU time (only if CPU was sampled at start), sets
	 * totalElapsed from the first call time, records the response for servlets, stamps created
	 * resources with the transaction id and application, and adds to the SQL, fetch and external
	 * counters. A SQL entry at or above jdbcElapsedThreshold gets one slowRes issue carrying its
	 * SQL.
	 */
	private void processAtEnd(TracedData trData) {
		if (trData.firstInvokeCpuTime > 0L) {
			trData.lastInvokedCpuTime = MXBeanHelper.getCurrentThreadCpuTime();
		}
		trData.invokeCount++;

		trData.lastInvokedTime = System.currentTimeMillis();
		trData.totalElapsed = trData.lastInvokedTime - trData.firstInvokeTime;

		long threshold;

		switch (trData.pdp.type) {
		case servlet:
			Object[] args = (Object[]) trData.args;

			if (args != null && args.length >= 2)
				traceHttpCommon(trData, null, args[1]);
			break;
		case jdbcDriverManagerGetConn:
		case jdbcDataSourceGetConn:
			AbstractConnResMeter.ConnObjInfo connInfo = trData.jdbcConnInfo;

			if (connInfo != null) {
				// Resources created by this call record the creating transaction and application.
				connInfo.crTrId = this.trId;
				connInfo.crAppName = this.application;
			}
			break;
		case jdbcStmtExecuteQuery:
		case jdbcPstmtExecuteQuery:
		case jdbcStmtGetResultSet:
			ResultSetResMeter.ResultSetObjInfo rsInfo = trData.jdbcResultSetInfo;

			if (rsInfo != null) {
				rsInfo.crTrId = this.trId;
				rsInfo.crAppName = this.application;
			}
			break;
		case jdbcStmtCreate:
		case jdbcPstmtCreate:
		case jdbcCstmtCreate:
			StmtResMeter.StmtObjInfo stmtInfo = trData.jdbcStmtInfo;

			if (stmtInfo != null) {
				stmtInfo.crTrId = this.trId;
				stmtInfo.crAppName = this.application;
			}
			break;
		case httpConnect:
			HttpResMeter.HttpObjInfo httpConnInfo = trData.httpConnInfo;

			break;
		case socketConnect:
			SocketResMeter.SocketObjInfo socketInfo = trData.socketInfo;

			if (socketInfo != null) {
				socketInfo.crTrId = this.trId;
				socketInfo.crAppName = this.application;
			}
			break;
		case fileOpenR:
		case fileOpenW:
			FileResMeter.FileObjInfo fileInfo = trData.fileInfo;

			if (fileInfo != null) {
				fileInfo.crTrId = this.trId;
				fileInfo.crAppName = this.application;
			}
			break;
		}

		if (trData.socketInfo != null)
			trData.dataSize = trData.socketInfo.currentIOBytes;

		if (trData.pdp.countSqlTime)
			this.sqlTime += trData.totalElapsed;

		if (trData.pdp.countSql) {
			this.sqlCount++;
			threshold = this.currentConfig.jdbcElapsedThreshold;

			if (trData.totalElapsed >= threshold && !trData.isContainIssue(GPB.IssueType.slowRes)) {

				processDetail(trData);
				GPB.JdbcSqlDetail.Builder sqlDetail = trData.profile.getSqlDetailBuilder();

				processSlowProfile(trData, threshold, sqlDetail.getSql(), null, sqlDetail.getSqlParamList().toArray());
			}

		}

		if (trData.pdp.type == GPB.PDType.jdbcResultFetch) {
			this.sqlFetchCount++;
			this.sqlFetchTime += trData.totalElapsed;
		}

		if (trData.pdp.countExternalTime) {
			this.externalTime += trData.totalElapsed;
		}

		if (trData.pdp.countExternal) {
			this.externalCount++;
			Bpm.instance.onExternalCall();
		}
	}

	/**
	 * Builds and sends the transaction report, then always resets. A servlet that returned 404
	 * with no children and no issues is dropped. A transaction under trElpsedThreshold is either
	 * only counted (level above 0) or sent with its child profiles counted as omitted. The
	 * app-name rule is applied, final slow-response and CPU checks run, and each kept entry is
	 * sent as a profile renumbered by its position in the report.
	 */
	private void endTransaction() {
		try {
			TracedData rootTrData = this.traced.get(0);

			if (rootTrData.pdp.type == GPB.PDType.servlet) {
				GPB.HttpDetail.Builder httpDetail = rootTrData.profile.getHttpDetailBuilder();

				if (httpDetail.getHttpStatus() == OnHostBase.SC_NOT_FOUND && this.traced.size() <= 1
						&& !rootTrData.isContainIssue()) {

					this.logger.debug("Invalid page is called. URL: {} Status: {}", httpDetail.getUri(),
							Integer.valueOf(OnHostBase.SC_NOT_FOUND));
					return;
				}
			}

			boolean traceProfile;

			if (rootTrData.totalElapsed < this.currentConfig.trElpsedThreshold) {
				if (this.currentConfig.trElpsedThresholdLevel > 0) {
					Bpm.instance.onTransactionEnd(rootTrData.totalElapsed, this.agIds);
					return;
				}

				traceProfile = false;
			} else {
				traceProfile = true;
			}

			// The rule's value slots are filled from the default name, the root URI, or the root's
			// request or method parameters; a slot whose source is empty stays null.
			if (this.matchedAppNameRule != null) {
				AgentConfig.AppNameRule.ValueEnv[] VALUE_ENVS = this.matchedAppNameRule.getValueConsts();
				Object[] values = new Object[VALUE_ENVS.length];

				for (int idx = 0; idx < VALUE_ENVS.length; idx++) {
					switch (VALUE_ENVS[idx]) {
					case DEFAULT:
						values[idx] = this.application.toString();
						break;
					case URI:
						String uri = rootTrData.profile.getHttpDetailBuilder().getUri();
						if (uri.length() > 0)
							values[idx] = uri;
						break;
					case PARAMS:
						processDetail(rootTrData);

						switch (rootTrData.profile.getDetailInfoCase()) {
						case HTTP_DETAIL:
							List<String> params = rootTrData.profile.getHttpDetailBuilder().getRequestParamList();
							if (params.size() > 0) {
								values[idx] = params.toString();
							}
							break;
						case METHOD_DETAIL:
							params = rootTrData.profile.getMethodDetailBuilder().getMethodParamList();
							if (params.size() > 0) {
								values[idx] = params.toString();
							}
							break;
						default:
							values[idx] = "<Unknown>";
							break;
						}
						break;
					default:
						values[idx] = "<Unknown>";
						break;
					}
				}
				this.application.setName(this.matchedAppNameRule.getFormattedAppName(values));
				this.matchedAppNameRule = null;
			}
			this.application.setResolved(true);

			GPB.TransactionData.Builder txBuilder = GPB.TransactionData.newBuilder();
			txBuilder.setId(this.trId).setThreadId(this.threadId).setThreadName(this.threadName)
					.setCreatedAt(rootTrData.firstInvokeTime).setElapsed((int) rootTrData.totalElapsed)
					.setCpuTime(rootTrData.lastInvokedCpuTime - rootTrData.firstInvokeCpuTime)
					.setAppName(this.application.toString());

			if (this.guid != null) {
				txBuilder.setGuid(ByteString.copyFrom(this.guid.bytes));
				if (this.globalCallerId != null) {
					txBuilder.setGlobalCallerId(ByteString.copyFrom(this.globalCallerId.bytes));
				}
			}

			txBuilder.setCallerEdgeId(this.callerEdgeId);

			if (rootTrData.pdp.type == GPB.PDType.servlet) {
				if (this.clientIpBytes != null) {
					txBuilder.setClientIp2(ByteString.copyFrom(this.clientIpBytes));
				}
				if (this.clientId != null) {
					txBuilder.setClientId(ByteString.copyFrom(this.clientId.bytes));
				}
			}

			if (this.agIds != null) {
				for (long agid : this.agIds) {
					txBuilder.addAppGroupIds(agid);
				}

			}

			// Final checks for issues that were not raised while the transaction ran, using the
			// root's full elapsed time.
			if (!rootTrData.isContainIssue(GPB.IssueType.slowRes) && this.matchedSlowResRule != null) {
				long threshold = this.matchedSlowResRule.getThreshold();

				if (threshold != 0L && rootTrData.totalElapsed >= threshold)
					processSlowProfile(rootTrData, threshold, null, null, null);
			}

			if (!rootTrData.isContainIssue(GPB.IssueType.cpuOver) && this.currentConfig.cpuUsedThreshold != 0
					&& rootTrData.totalElapsed >= this.currentConfig.cpuTimeThreshold) {

				long nanoElpased = System.nanoTime() - this.startedAtNano;
				long usedCpuTime = txBuilder.getCpuTime();
				// Same formula as checkCPUOver, applied to the root's CPU span.
				float cpuUsed = (float) usedCpuTime / (float) nanoElpased / this.cpuCount * 100.0F;

				if (cpuUsed >= this.currentConfig.cpuUsedThreshold) {
					processCpuOver(rootTrData, cpuUsed, this.currentConfig.cpuUsedThreshold, rootTrData.totalElapsed);
				}
			}

			// userDefinedTime is the time inside outermost user-defined entries minus their direct
			// non-user-defined children. For example, a 100 ms user-defined entry with a 30 ms SQL
			// child gives 70.
			int userDefinedTime = 0;
			long userDefinedCpuTime = 0L;
			long prThreshold = this.currentConfig.trProfileElapsedThreshold;
			int skipTrCount = 0;
			int idx = -1;
			int trCount = this.traced.size();

			for (int i = 0; i < trCount; i++) {
				TracedData trData = this.traced.get(i);

				GPB.EdgeInfo callEdge = trData.callEdge;

				// Edge metrics sum elapsed time and data size per target node over every entry,
				// whether it is kept or skipped.
				if (callEdge != null) {
					String _metricKey = callEdge.getToNodeKey();
					EdgeMetricValue _edgeMetricVo = this.callEdgeMetrics.get(_metricKey);

					if (_edgeMetricVo == null) {
						_edgeMetricVo = new EdgeMetricValue(callEdge);
						this.callEdgeMetrics.put(_metricKey, _edgeMetricVo);
					}

					_edgeMetricVo.elapsed += trData.totalElapsed;
					_edgeMetricVo.amount += trData.dataSize;
				}

				// Merged entries are sent as type merged, with the call count and the summed time.
				// A merged entry counts toward userDefinedTime by its own type, as the others do.
				if (trData.mergeState == MergeState.MERGED) {
					if (traceProfile)
						trData.profile.setType(GPB.PDType.merged).getDefDetailBuilder().setStrData(
								String.format("OMITTED(%s) [ Profile Threshold(%s ms), Processing(%s ms) ]",
										new Object[] {
												Integer.valueOf(trData.invokeCount),
												Long.valueOf(prThreshold),
												Long.valueOf(trData.totalElapsed) }));
				}
				if (trData.pdp.type == GPB.PDType.userDefined) {
					if (trData.index == 0 || this.traced.get(trData.parentIndex)
							.pdp.type != GPB.PDType.userDefined) {
						userDefinedTime = (int) (userDefinedTime + trData.totalElapsed);
						userDefinedCpuTime = userDefinedCpuTime
								+ (trData.lastInvokedCpuTime - trData.firstInvokeCpuTime);
					}
				} else if (trData.index >= 1
						&& this.traced.get(trData.parentIndex).pdp.type == GPB.PDType.userDefined) {
					userDefinedTime = (int) (userDefinedTime - trData.totalElapsed);
					userDefinedCpuTime = userDefinedCpuTime
							- (trData.lastInvokedCpuTime - trData.firstInvokeCpuTime);
				}

				// Below the transaction threshold, every non-root entry is skipped; a merged entry
				// counts as all the calls it holds.
				if (!traceProfile && trData.index != 0) {
					if (trData.mergeState == MergeState.MERGED) {
						skipTrCount += trData.invokeCount;
					} else {
						skipTrCount++;
					}
					if (trData.isContainIssue()) {
						this.omittedIssueList.addAll(trData.issueList);
					}
				} else {
					if (trData.isContainIssue()) {

						Iterator<GPB.Issue.Builder> itor = trData.issueList.iterator();

						while (itor.hasNext()) {
							updateIssue(itor.next(), trData);
						}
					}

					processDetail(trData);

					// traced.get(parentIndex).index is the renumbered position that this loop
					// already gave that entry.
					txBuilder.addProfiles(trData.profile
							.setParentIndex((trData.parentIndex > 0)
									? this.traced.get(trData.parentIndex).index
									: 0)
							.setCreatedAt(trData.firstInvokeTime)
							.setElapsed((int) (trData.lastInvokedTime - trData.firstInvokeTime))
							.setCpuTime(trData.lastInvokedCpuTime - trData.firstInvokeCpuTime));
																
					// Renumbering to the report position; from here on, index no longer matches
					// the position in traced.
					idx++;
					trData.index = idx;
				}
			}

			for (EdgeMetricValue edgeMetic : this.callEdgeMetrics.values()) {
				GPB.EdgeMetric.Builder edgeMetricBd = GPB.EdgeMetric.newBuilder();

				long edgeId = edgeMetic.edgeInfo.getId();

				// Known edges are sent by id; an edge that has no id yet is sent in full.
				if (edgeId > 0L) {
					edgeMetricBd.setEdgeId(edgeId);
				} else {
					edgeMetricBd.setNewEdge(edgeMetic.edgeInfo);
				}
				txBuilder.addEdgeMetric(edgeMetricBd.setElapsed((int) edgeMetic.elapsed).setAmount(edgeMetic.amount)
						.build());
			}

			// Skipped entries set the omitted span from the first child. Its end is taken from the
			// last entry only when the profile limit omitted nothing.
			if (skipTrCount > 0) {
				TracedData trData = this.traced.get(1);

				this.omittedStart = trData.firstInvokeTime;
				this.omittedCpuStart = trData.firstInvokeCpuTime;

				if (this.omittedCount == 0) {
					trData = this.traced.get(trCount - 1);

					this.omittedEnd = trData.lastInvokedTime;
					this.omittedCpuEnd = trData.lastInvokedCpuTime;
				}
				this.omittedCount += skipTrCount;
			}
			// All omitted and skipped entries appear as one profile under the root, carrying their
			// issues; its text says whether the profile limit or the transaction threshold caused
			// the omission.
			if (this.omittedCount > 0) {
				GPB.ProfileData.Builder omittedProfileBuilder = GPB.ProfileData.newBuilder();

				if (this.omittedIssueList.size() > 0) {
					Iterator<GPB.Issue.Builder> itor = this.omittedIssueList.iterator();

					while (itor.hasNext()) {
						GPB.Issue.Builder issue = itor.next();

						omittedProfileBuilder.addIssueId2(issue.getId()).addIssueType2(issue.getType());

						updateIssue(issue, null);
					}
				}

				omittedProfileBuilder.setParentIndex(0).setCreatedAt(this.omittedStart)
						.setElapsed((int) (this.omittedEnd - this.omittedStart))
						.setCpuTime(this.omittedCpuEnd - this.omittedCpuStart).setType(GPB.PDType.omitted);

				if (traceProfile) {
					omittedProfileBuilder.getDefDetailBuilder()
							.setStrData(String.format("OMITTED(%s) [ Profiling Limit(%s) ]",
									new Object[] { Integer.valueOf(this.omittedCount),
											Integer.valueOf(this.currentConfig.trProfileMax) }));
				} else {
					omittedProfileBuilder.getDefDetailBuilder()
							.setStrData(String.format("OMITTED(%s) [ TX Threshold(%s ms) ]",
									new Object[] { Integer.valueOf(this.omittedCount),
											Long.valueOf(this.currentConfig.trElpsedThreshold) }));
				}

				txBuilder.addProfiles(omittedProfileBuilder);
			}

			txBuilder.setUserDefinedTime(userDefinedTime).setUserDefinedCpuTime(userDefinedCpuTime)

					.setSqlCount(this.sqlCount).setSqlTime((int) this.sqlTime)

					.setSqlFetchCount(this.sqlFetchCount).setSqlFetchTime((int) this.sqlFetchTime)

					.setExternalTime((int) this.externalTime).setExternalCallCount(this.externalCount);

			Bpm.instance.onTransactionEnd(txBuilder, this.agIds);

			if (this.enableTrace)
				this.logger.trace("transaction end. tid: {}, type: {}, app: {}, profiles: {}",
						new Object[] { Long.valueOf(this.trId), rootTrData.pdp.type, getApplication(),
								Integer.valueOf(txBuilder.getProfilesCount()) });
		} catch (Throwable t) {
			LogUtil.shouldNotHappenException(this.logger, t);
		} finally {
			// Resetting in finally keeps a failed report from leaking state into the next
			// transaction on this thread.
			resetTransaction();
		}
	}

	/**
	 * Returns the tracer to the no-transaction state, synchronized with getActiveTransactionInfo.
	 * startedAtNano and currentConfig are left as they are and are replaced when the next
	 * transaction begins.
	 */
	private synchronized void resetTransaction() {
		this.trId = 0L;
		this.guid = null;
		this.globalCallerId = null;
		this.callerEdgeId = 0L;
		this.startedAt = 0L;
		this.lastP = null;
		this.lastUpdateTraced = null;
		this.resState = null;
		this.application = null;
		this.agIds = null;
		this.matchedAppNameRule = null;
		this.matchedSlowResRule = null;
		this.clientIp = null;
		this.clientIpBytes = null;
		this.clientId = null;
		this.startCpuTime = 0L;

		this.sqlCount = 0;
		this.sqlTime = 0L;
		this.sqlFetchCount = 0;
		this.sqlFetchTime = 0L;

		this.externalTime = 0L;
		this.externalCount = 0;

		this.omittedCount = 0;
		this.omittedStart = 0L;
		this.omittedEnd = 0L;
		this.omittedCpuStart = 0L;
		this.omittedCpuEnd = 0L;

		this.sectionType = null;

		this.traced.clear();
		this.omittedIssueList.clear();
		this.callEdgeMetrics.clear();
	}

	/**
	 * Attaches an issue raised elsewhere to the current entry; its type bit then counts for merge
	 * and ignore decisions.
	 */
	void setIssueToCurrntTraced(GPB.Issue.Builder issue) {
		if (issue != null && this.lastP != null) {
			this.lastP.addIssue(issue);
		}
	}

	/**
	 * Index of the current entry, capped at trProfileMax, because entries past the limit are
	 * folded into the omitted profile.
	 */
	int getCurrentTracedIndex() {
		if (this.lastP == null) {
			return 0;
		}
		try {
			if (this.currentConfig.trProfileMax > 0 && this.lastP.index >= this.currentConfig.trProfileMax) {
				return this.currentConfig.trProfileMax;
			}
			return this.lastP.index;
		} catch (NullPointerException ne) {
			return 0;
		}
	}

	Application getApplication() {
		return this.application;
	}

	public long[] getAppGroupIds() {
		return this.agIds;
	}

	/**
	 * Creates a random global id on first use, so an outgoing call can carry one even when none
	 * was received; resetTransaction clears it.
	 */
	public UUID getGUID() {
		if (this.guid == null) {
			this.guid = UUID.randomUUID();
		}

		return this.guid;
	}

	/**
	 * Replaces the global id with one built from the bytes of the value's text.
	 */
	public void setGUID(Object value) {
		if (value == null) {
			return;
		}
		this.guid = UUID.fromBytes(value.toString().getBytes());
	}

	public UUID getUUID() {
		return this.clientId;
	}

	public void setUUID(Object value) {
		if (value == null) {
			return;
		}
		this.clientId = UUID.fromBytes(value.toString().getBytes());
	}

	public GPB.PDType getSectionType() {
		return this.sectionType;
	}

	public void setSectionType(GPB.PDType type) {
		this.sectionType = type;
	}

	public void setCurrentDetail(DetailInfo detail) {
		if (this.lastP != null)
			this.lastP.setDetail(detail);
	}

	/**
	 * Stores an exception for the current entry, to be reported at its end if end itself receives
	 * none; the value must be a Throwable.
	 */
	public void setException(Object exception) {
		if (this.lastP != null)
			this.lastP.exception = (Throwable) exception;
	}
}
