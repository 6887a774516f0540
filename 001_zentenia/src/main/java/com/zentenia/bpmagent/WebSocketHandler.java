/*
 * Runs a daemon thread that carries agent data to a manager over a WebSocket and passes the
 * manager's requests to services. Producers call the send overloads, which put message builders
 * into one of three bounded queues: performance, general and responses. The run loop drains these
 * into a chunk on a 300 ms tick. It swaps repeated strings in transaction and issue messages for
 * cached ids, trims or drops oversize messages, and writes the rest through the WsClientHandler in
 * buffers of at most wsBufferSize bytes. When the socket is down, the loop calls connect, which
 * fetches configuration and a credential over HTTP before opening the socket. Incoming frames
 * reach onMessage, whose replies go back through the same loop; disconnect and onClose both call
 * clearAll.
 */
package com.zentenia.bpmagent;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmagent.service.Service;
import com.zentenia.bpmagent.service.ServiceFactory;
import com.zentenia.bpmagent.topology.TopologyMeta;
import com.zentenia.bpmagent.websocket.Java_WebSocketHandler;
import com.zentenia.bpmagent.websocket.TyrusHandler;
import com.zentenia.bpmagent.websocket.WsClientHandler;
import com.zentenia.bpmagent.websocket.WsMessageHandler;
import com.zentenia.bpmcommon.GPB;
import com.zentenia.bpmcommon.GPBUtil;
import com.zentenia.bpmcommon.HttpUtil;
import com.zentenia.bpmcommon.Util;
import com.zentenia.java.util.LinkedList;
import com.zentenia.java.util.concurrent.LinkedBlockingQueue;
import com.zentenia.suji.LogUtil;
import com.zentenia.suji.YamlHelper;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zentenia.bpmagent.websocket.ConnectionError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One object is both the sending thread and the client's message callback, so replies built in
 * onMessage are queued here and sent by run.
 */
public class WebSocketHandler extends Thread implements WsMessageHandler, BpmDaemon{

	private final Logger logger;
	private final String managerEndpoint;
	private String wsEndpoint;
	private final String initParam;
	private final int wsBufferSize;
	private final int wsChunkCount;
	private final int wsChunkingSize;
	private final int maxQueueSize;
	/**
	 * String cache shared by replaceStrings and recoverStrings; its capacity and maximum cached
	 * string size come from AgentConfig.
	 */
	private final StringCache sc;
	/**
	 * Performance queue: batches, aggregated batches and topology data; the run loop drains it
	 * without limit each cycle.
	 */
	private final BlockingQueue<GPB.Message.Builder> toPerSend;
	/**
	 * General queue for transactions, E2E reports and issues; each cycle takes only as many as fit
	 * the remaining chunk room.
	 */
	private final BlockingQueue<GPB.Message.Builder> toSend;
	/**
	 * Response queue for service replies and node info; each cycle takes at most one entry.
	 */
	private final BlockingQueue<GPB.Message.Builder> toResSend;
	
	public static WebSocketHandler create(Logger logger, String managerEndpoint, String initParam){
		try {
			AgentConfig config = AgentConfig.getConfig();
			boolean useUnsafe = checkNSetUnsafe(logger, config.useUnsafe);
			logger.info("[WSH] unsafe operations: {}", useUnsafe);
			String wsEndPoint = null;
			if(managerEndpoint.toLowerCase().startsWith("http://")){
				wsEndPoint = "ws://" + managerEndpoint.substring("http://".length());
			}else if(managerEndpoint.toLowerCase().startsWith("https://")){
				wsEndPoint = "wss://" + managerEndpoint.substring("https://".length());
			}
			WsClientHandler clientHandler = null;
			if("java_websocket".equals(config.wsClientHandler)){
				clientHandler = new Java_WebSocketHandler(logger, wsEndPoint);
			}else{
				Map<String, Object> wsProps = config.getProperties("org.glassfish.tyrus.client");
				clientHandler = new TyrusHandler(logger, wsEndPoint, wsProps);
			}
			logger.info("WebSocket client handler {}", clientHandler.getClass());
			return new WebSocketHandler(logger, managerEndpoint, initParam, clientHandler);
		} catch (Throwable t) {
			LogUtil.shouldNotHappenException(logger, t);
			return null;
		}
	}
	/**
	 * Tells whether protobuf should use Unsafe: not when the config disables it, nor on 64-bit
	 * IBM Java 6. Stock protobuf-java keeps its Unsafe flags final, so the answer is only logged.
	 */
	private static final boolean checkNSetUnsafe(Logger logger, boolean useUnsafe){
		if(useUnsafe == false){
			return false;
		}
		int version = 0;
		try {
			// If the version cannot be read, the configured value is kept unchanged.
			version = Util.JVM.getVersionNo();
		} catch (Exception e) {
			logger.error("jdk version check error. unknown version.", e);
			return useUnsafe;
		}
		int bit = Util.JVM.getBitMode();
		String vendor = Util.JVM.getVendor();
		
		// Only a 64-bit Java 6 whose vendor name contains "ibm", in any case, turns the option
		// off.
		if (version == 6 && bit == 64 && vendor != null && vendor.toLowerCase().contains("ibm")) {
			return false;
			
		}
		return useUnsafe;
	}
	
	@Override
	public void start(){
		logger.info("{} starts.", getName());
		
		boolean sentTmp = false;
		String credential = AgentConfig.getConfig().getString("credential", null);
		if(credential != null){
			sentTmp = toSend.offer(TMP_MSG);
		}
		super.start();
		if(!sentTmp){
			return;
		}
		// waiting for sending empty message.
		logger.info("waiting for sending empty message complete...");
		for(int i=0;i<30;i++){
			try{
				Thread.sleep(1000);
			}catch(InterruptedException e){
				logger.info("start interrupted.");
				break;
			}
			// totalSentCount is updated by the handler thread in flush and reset to 0 by connect
			// and clearAll, so only messages of the current connection count.
			if(getTotalSentCount() > 0){
				logger.info("... sending empty message complete.");
				return;
			}
		}
		logger.error("could not send the initial websocket message.");
	}
	private boolean response(GPB.Message.Builder res){
		// Replies share toResSend, which the run loop drains one message per cycle.
		return send(toResSend, res);
	}
	
	/**
	 * Queues each part of a split reply in order; a null list is ignored, and a part refused by
	 * send is not reported.
	 */
	private void send(List<GPB.Message.Builder> res) {
		if(res == null) return;
		Iterator<GPB.Message.Builder> itor = res.iterator();
		while(itor.hasNext()){
			send(toResSend, itor.next());
		}
	}
	/**
	 * Each overload wraps its payload in a Message: performance, aggregated and topology data go
	 * to toPerSend, transactions, E2E reports and issues go to toSend, and node info goes to
	 * toResSend.
	 */
	public boolean send(GPB.PerfValuesBatch.Builder pvb) {
		return send(toPerSend, GPB.Message.newBuilder().setPvb(pvb));
	}
	public boolean send(GPB.PerfValuesBatchForAg.Builder agPvb) {
		return send(toPerSend, GPB.Message.newBuilder().setPvbag(agPvb));
	}
	public boolean send(GPB.TransactionData.Builder td) {
		return send(toSend, GPB.Message.newBuilder().setTd(td));
	}
	public boolean send(GPB.E2EReport.Builder e2er){
		return send(toSend, GPB.Message.newBuilder().setE2Er(e2er));
	}	
	public boolean send(GPB.Issue.Builder issue) {
		return send(toSend, GPB.Message.newBuilder().setIssue(issue));
	}
	public boolean send(GPB.ActiveDataForTopology.Builder tPvb){
		return send(toPerSend, GPB.Message.newBuilder().setTpvb(tPvb));
	}
	public boolean send(GPB.AgentNodeInfo nodeInfo){
		return send(toResSend, GPB.Message.newBuilder().setAgentNodeInfo(nodeInfo));
	}
	
	public long getConnectedTime(){
		return wsClientHandler.getConnectedTime(); 
	}
	public long getTotalSentCount(){
		return totalSentCount;
	}
	/**
	 * Returns false without queueing while the client is not connected. On a full queue it removes
	 * the oldest entry and offers b once more, logging the overflow at most once per 60000 ms
	 * through lastFullMsg. Example: at capacity 1000 with 1000 queued, the head is dropped and b
	 * is appended, returning true unless another producer filled the gap first.
	 */
	private boolean send(BlockingQueue<GPB.Message.Builder> ts, GPB.Message.Builder b){
		if(wsClientHandler.isConnected() == false) return false;
		if(ts.offer(b)) return true;
		long now = System.currentTimeMillis();
		if(now - lastFullMsg >= 60000){
			logger.error("send queue size too big. max: {}", maxQueueSize);
			lastFullMsg = now;
		}
		// queue is full: drop the oldest message to make room
		try{
			ts.poll(0, TimeUnit.MILLISECONDS);
		}catch (InterruptedException e) {
			logger.info("thread interrupted. send cancelled.");
			return false;
		}
		return ts.offer(b);
	}
	/**
	 * Builders gathered and written in one run-loop cycle; entries are removed as soon as their
	 * buffer has been flushed.
	 */
	private final LinkedList<GPB.Message.Builder> chunk = new LinkedList<GPB.Message.Builder>();
	private final long wsSendInterval;
	/**
	 * Time of the last queue-full error log, used to throttle that message.
	 */
	private long lastFullMsg = 0;
	/**
	 * Milliseconds the run loop waits after connect leaves the client disconnected.
	 */
	private final long intervalAfterConnectionFailure = 30000;
	/**
	 * volatile because start() polls it from the caller's thread while flush updates it on this
	 * thread.
	 */
	private volatile long totalSentCount = 0;
	/**
	 * sendingStarts, bytesToSend and sentMessageCount describe the current unflushed buffer; open
	 * resets them and flush clears them.
	 */
	private long sendingStarts = 0;
	private int bytesToSend = 0;
	private int sentMessageCount = 0;
	private boolean enableTrace = false;
	/**
	 * One shared empty-message builder, added by start and by every status-1 cycle.
	 */
	private final GPB.Message.Builder TMP_MSG = 
			GPB.Message.newBuilder().setEmpty(GPB.EmptyMessage.newBuilder());
	
	/**
	 * Joins BpmBase.BPM_GROUP as a daemon thread with the configured priority and registers itself
	 * so incoming frames reach onMessage. enableTrace is sampled once here, so a later change of
	 * log level does not switch the per-flush trace. All three queues get the same capacity,
	 * maxSendQueueSize.
	 */
	private WebSocketHandler(Logger logger, String mEndpoint, String initParam, WsClientHandler clientHandler) {
		super(BpmBase.BPM_GROUP, "[BPM] WSH");
		super.setDaemon(true);
		AgentConfig config = AgentConfig.getConfig();
		super.setPriority(config.priority);
		this.logger = logger;
		this.managerEndpoint = mEndpoint;
		this.initParam = initParam;
		if(managerEndpoint.toLowerCase().startsWith("http://")){
			wsEndpoint = "ws://" + managerEndpoint.substring("http://".length());
		}else if(managerEndpoint.toLowerCase().startsWith("https://")){
			wsEndpoint = "wss://" + managerEndpoint.substring("https://".length());
		}
		this.wsClientHandler = clientHandler;
		this.wsClientHandler.setMessageHandler(this);
		enableTrace = logger.getEffectiveLevel().levelInt <= Level.TRACE_INT; 
		
		this.wsBufferSize = config.wsBufferSize;
		this.wsChunkCount = config.wsChunkCount;
		this.wsChunkingSize = config.wsChunkingSize;
		maxQueueSize = config.maxSendQueueSize;
		sc = new StringCache(logger, config.stringCacheCapacity, config.maxCachedStringSize);
		toPerSend = new LinkedBlockingQueue<GPB.Message.Builder>(config.maxSendQueueSize);
		toSend = new LinkedBlockingQueue<GPB.Message.Builder>(config.maxSendQueueSize);
		toResSend = new LinkedBlockingQueue<GPB.Message.Builder>(config.maxSendQueueSize);
		// Fixed at 300 ms: the pacing period of the run loop and the threshold for flush's
		// slow-send warning.
		wsSendInterval = 300L;
		logger.info("[wsh] Initialized. [Buffer: {}, Chunk: {}, Chunking: {}, Max Queue: {}, Interval: {} ]", 
				wsBufferSize, wsChunkCount, wsChunkingSize, maxQueueSize, wsSendInterval);
	}

	/**
	 * Cleared by shutdown; the loop checks it once per cycle.
	 */
	private boolean run = true;
	private WsClientHandler wsClientHandler;
	
	@Override
	public void run(){
		LogUtil.logThreadStart(logger);
		String exitReason = "";
		try{
			long nextSend = System.currentTimeMillis() + wsSendInterval;
			while(run){
				try{
					if(wsClientHandler.isConnected() == false){
						// Status 0 (NOT_APPLIED) ends the thread before any reconnect is tried.
						int status = AgentConfig.getConfig().status;
						// 0: NOT_APPLIED
						if(status == 0){
							logger.info("collection status of the agent has changed. to [NOT_APPLIED]. Will be terminated.");
							exitReason = "by command (" + status + ")";
							return;
						}
						
						connect();
						// connect returns in every outcome, so the connection state must be
						// checked again here; a failure waits 30 s before the next cycle.
						if(wsClientHandler.isConnected() == false){
							// retry
							logger.error("multiple connection attempt failed. will retry after {} seconds.", intervalAfterConnectionFailure / 1000);
							Thread.sleep(intervalAfterConnectionFailure);
							continue;
						}
					}

					// Status 1 discards pending performance and general data and sends only the
					// empty message plus at most one reply. Status 2 takes all performance data,
					// then general messages up to the remaining room, then one reply. Any other
					// status clears everything. Because toPerSend is drained without limit, the
					// chunk can grow past wsChunkCount.
					if(chunk.size() < wsChunkCount){
						int status = AgentConfig.getConfig().status;
						switch(status){
						case 0:
							logger.info("collection status of the agent has changed. to [NOT_APPLIED]. Will be terminated.");
							exitReason = "by command (" + status + ")";
							return;
						case 1:
							toPerSend.clear();
							toSend.clear();
							chunk.add(TMP_MSG);
							// drain at most one response
							toResSend.drainTo(chunk, 1);
							break;
						case 2:
							toPerSend.drainTo(chunk);
							toSend.drainTo(chunk, wsChunkCount - chunk.size());
							// drain at most one response
							toResSend.drainTo(chunk, 1);
							break;
						default:
							clearAll();
							break;
						}
					}
					
					long now = System.currentTimeMillis();
					// A chunk below wsChunkCount waits for the tick. Example with a 300 ms
					// interval: nextSend=1000, now=1650 and an empty chunk move nextSend to 1800,
					// giving a 150 ms sleep. A full chunk skips the wait.
					if(chunk.size() < wsChunkCount){
						if(chunk.size() == 0){
							// reset the next send time.
							while(nextSend <= now){
								nextSend += wsSendInterval;
							}
						}
						long sleepTime = nextSend - now;
						if(sleepTime > 0){
							Thread.sleep(sleepTime);
							continue;
						}
					}
					// Moves nextSend past now, so the next cycle waits a full tick after this
					// send.
					while(nextSend <= now){
						nextSend += wsSendInterval;
					}
					
					try{
						long sendStartAt = System.currentTimeMillis();
						int chunkCount = chunk.size();
						// One CachedString builder per chunk, cleared before each transaction or
						// issue so it holds only the new definitions for that message.
						GPB.CachedString.Builder csb = GPB.CachedString.newBuilder();
						boolean pkDump = AgentConfig.getConfig().packetDump;
						int i = 0;
						while(i < chunk.size()){
							GPB.Message.Builder mb = chunk.get(i);
							GPB.Message.MsgCase cas = mb.getMsgCase();
							if(cas == GPB.Message.MsgCase.TD){
								csb.clear();
								replaceStrings(csb, mb.getTdBuilder());
							}else if(cas == GPB.Message.MsgCase.ISSUE){
								csb.clear();
								replaceStrings(csb, mb.getIssueBuilder());
							}
							GPB.Message m = mb.build();
							int mSize = m.getSerializedSize();
							// The size includes the varint length prefix written before each
							// message. Example: a 200-byte message needs a 2-byte prefix, giving
							// 202.
							mSize += CodedOutputStream.computeInt32SizeNoTag(mSize);
							// Only a transaction with at least one profile can be truncated; every
							// other oversize message is discarded.
							if(mSize > wsBufferSize){
								// create discard message, or truncate.
								int orgMSize = mSize;
								long trId = 0;
								boolean discard = true;
								if(cas == GPB.Message.MsgCase.TD){
									discard = false;
									GPB.TransactionData.Builder tb = mb.getTdBuilder();
									trId = tb.getId();
									int orgProfilesCount = tb.getProfilesCount();
									if(discard == false){
										if(orgProfilesCount == 0){
											discard = true;
										}
									}
									if(discard == false){
										GPB.ProfileData.Builder pb0 = tb.getProfilesBuilder(0);
										// The marker profile starts where the first profile ends,
										// has zero elapsed time, and counts the removed profiles:
										// 120 profiles give "OMITTED(119)".
										GPB.ProfileData.Builder omitted = GPB.ProfileData.newBuilder()
												.setParentIndex(0)
												.setCreatedAt(pb0.getCreatedAt() + pb0.getElapsed())
												.setElapsed(0)
												.setType(GPB.PDType.omitted)
												.setDefDetail(GPB.GeneralDetail.newBuilder().setStrData(
														String.format("OMITTED(%d) [ Size Limit Exceeded %d > %d ]",
																orgProfilesCount - 1, mSize, wsBufferSize)));
										tb.clearProfiles().addProfiles(pb0).addProfiles(omitted);// remove others.
										// The first replaceStrings call already moved these
										// strings into sid fields, and replaceStrings only acts on
										// non-empty strings. Restore them first so that the second
										// pass sets the sid fields again. csb keeps the definitions
										// from the first pass, since cached strings are not recorded again.
										recoverStrings(tb);
										replaceStrings(csb, tb);
										GPB.Message.Builder replacedTd = GPB.Message.newBuilder().setTd(tb);
										// Replacing the chunk entry keeps the chunk in step with
										// the message actually written.
										chunk.set(i, replacedTd);
										m = replacedTd.build();
										mSize = m.getSerializedSize();
										mSize += CodedOutputStream.computeInt32SizeNoTag(mSize);
									}
									// Even the first profile plus the marker can exceed the
									// buffer, for example with a very small wsBufferSize; such a
									// transaction is discarded as well.
									if(mSize > wsBufferSize){
										// maybe config error, even the TD alone is bigger than buffer size.
										LogUtil.shouldNotHappen(logger, "message too big even after truncation! {} {} {}", 
												mSize, wsBufferSize, trId);
										discard = true;
									}
								}
								if(discard){
									logger.error("message too big. discarded. {} {}", cas, mSize);
									// i is not advanced, so the message that shifts into slot i is
									// handled next.
									chunk.remove(i);
									m = null;
									continue;
								}else{
									logger.error("TransactionData too big, and truncated. {} {} {}", 
											orgMSize, wsBufferSize, trId);
								}
							}
							boolean flushed = false;
							// Cached-string definitions are split to fit wsBufferSize and written
							// ahead of the message that uses their ids.
							if(csb.getIdCount() > 0){
								GPB.Message.Builder csmb = GPB.Message.newBuilder().setCs(csb);
								List<GPB.Message.Builder> csbList = GPBUtil.splitMessage(logger, csmb, wsBufferSize);
								Iterator<GPB.Message.Builder> cItor = csbList.iterator();
								while(cItor.hasNext()){
									flushed |= write(cItor.next().build(), false);
								}
							}
							flushed |= write(m, pkDump);
							// A flush means everything before slot i has gone out; removing those
							// entries leaves the current message at slot 0, and i++ moves on to
							// slot 1.
							if(flushed){
								// drop the already flushed messages
								chunk.subList(0, i).clear();
								i = 0;
							}
							i++;
						}
						// Sends whatever is left in the open buffer; flush does nothing if nothing
						// was written.
						flush();
						
						chunk.clear();
						long ckElpased = System.currentTimeMillis() - sendStartAt;
						// This warning covers the whole chunk with a fixed 1000 ms limit, separate
						// from flush's per-buffer check against wsSendInterval.
						long interval = 1000L;
						if(ckElpased > interval){
							logger.warn("sending chunk took too long. {} ms, interval: {}, count: {}", 
									ckElpased, interval, chunkCount);
						}
					}catch (Exception e) {
						// disconnect also runs clearAll, so the unsent rest of the chunk and all
						// queued messages are dropped before the 5 s pause and the reconnect.
						LogUtil.logException(logger, e, "error while sending messages. will reconnect and retry. exception: {}", e);
						disconnect();
						Thread.sleep(5000);
					}
				}catch (InterruptedException e) {
					// An interrupt only records the reason; the loop continues while run is true,
					// so shutdown ends it by clearing run before interrupting.
					exitReason = "by interrupt";
				}catch(VirtualMachineError e){
					// The error is also printed to standard output; the thread then disconnects,
					// pauses 5 s and keeps looping.
					System.out.println("[zenius] JVM error. " + e.getClass().getName() + ", " + e.getMessage());
					e.printStackTrace();
					disconnect();
					LogUtil.shouldNotHappenException(logger, e, "JVM error {}", e.getMessage());
					try {
						Thread.sleep(5000);
					} catch (InterruptedException ie) {}
				}catch (Throwable t) {
					// Any other Throwable is logged and the loop continues with the next cycle.
					LogUtil.shouldNotHappenException(logger, t);
				}
			}// end of run loop
		}catch (Throwable t) {
			LogUtil.shouldNotHappenException(logger, t);
			exitReason = "by error. " + t.getMessage();
		}finally{
			// Every exit path leaves the shared agent status at 0 (NOT_APPLIED).
			AgentConfig.getConfig().status = 0;
			// The lost count covers toSend and the chunk but not the performance or response
			// queues.
			int l = toSend.size() + chunk.size();
			if(l > 0)
				logger.error("Will be terminated, but toSend is not empty, and will be lost. size: {}", l);
			disconnect();
			
			LogUtil.logThreadEnd(logger, exitReason);
		}
	}
	/**
	 * Serializes the message with its length prefix, as it goes on the wire, and logs the bytes at
	 * debug level; failures are only logged.
	 */
	private void dumpPacket(GPB.Message m) {
		ByteArrayOutputStream bos = null;
		CodedOutputStream cos = null;
		try {
			bos = new ByteArrayOutputStream();
			cos = CodedOutputStream.newInstance(bos);
			cos.writeMessageNoTag(m);
			cos.flush();
			byte[] b = bos.toByteArray();
			logger.debug("Packet [{}]", Util.bytes2String(b, 0, b.length, 512));
		} catch (Throwable t) {
			logger.error(t.getMessage());
		} finally {
			cos = null;
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public void onMessage(byte[] b) {
		GPB.Message msg = null;
		try{
			// Frames that do not parse as a Message are logged and dropped without a reply.
			msg = GPB.Message.parseFrom(b);
		}catch(InvalidProtocolBufferException e){
			logger.info("invalid message ignored. {} {}", e.toString(), b.length);
			return;
		}
		logger.debug("message. {} {}", msg.getMsgCase() , b.length);
		GPB.Message.MsgCase msgCase = msg.getMsgCase();
		// The service is chosen by the message case; a case with no registered service is logged
		// and gets no reply.
		Service svc = ServiceFactory.getFactory().getService(msgCase);
		if(svc == null){
			LogUtil.shouldNotHappen(
					logger, "An unregistered service has been called. case: {}. may be incompatible with your manager.", msgCase);
			return;
		}
		Object res = svc.service(msg);
		// A null result from the service means no reply is sent.
		if(res == null){
			return;
		}
		if(res instanceof GPB.Message.Builder){
			GPB.Message.Builder mb = (GPB.Message.Builder)res;
			switch(msgCase){
			case REQ_LOADED_CLASS:
			case REQ_LOADED_MODULES:
			case REQ_MODULE_ENTRIES:
			case REQ_COLL:
			case REQ_CLASSES:
			case REQ_USER_PROFILING:
				// Listing replies are split into parts no larger than wsChunkingSize, and each
				// part is queued. Since the run loop takes one reply per cycle, 5 parts need at
				// least 5 cycles, about 1.5 s at 300 ms.
				List<GPB.Message.Builder> smbs = GPBUtil.splitMessage(logger, mb, wsChunkingSize);
				if(smbs != null){
					send(smbs);
					return;
				}
				break;
			case REQ_SOCKET:
			case REQ_THREAD:
			case REQ_FILE:
				// Socket, thread and file replies are cut down to one message of at most
				// wsChunkingSize.
				GPB.Message.Builder tcmbs = GPBUtil.truncateMessage(logger, mb, wsChunkingSize);
				if(tcmbs != null){
					response(tcmbs);
					return;
				}
				break;
			default:
				break;
			}
			// Reached for other cases, or when the split or truncate helper returned null; the
			// whole reply is queued.
			response(mb);
		}else{
			LogUtil.shouldNotHappen(logger, "Unknown response message. {}", res.getClass().getName());
		}
	}

	@Override
	public void onError(Throwable error) {
	}
	@Override
	public void onOpen(){
	}
	
	@Override
	public void onClose(int code, String reason) {
		// A closed socket drops all queued data, the chunk and the string cache through clearAll.
		clearAll();
	}
	
	/*---------------------------------------------
	* 
	* ws
	* 
	* ---------------------------------------------*/
	private void open() throws IOException{
		// Counters reset only when a new connection is opened; an already open client keeps its
		// current buffer state.
		if(wsClientHandler.isOpen()) return;
		sendingStarts = System.currentTimeMillis();
		bytesToSend = 0;
		sentMessageCount = 0;
		wsClientHandler.open();
	}
	/**
	 * Returns true when the earlier buffer had to be flushed to make room. Example: with
	 * wsBufferSize 65536 and 65000 bytes buffered, a 1000-byte message triggers a flush, then
	 * starts a new buffer with bytesToSend=1000.
	 */
	private boolean write(GPB.Message m, boolean dump) throws IOException {
		open();
		boolean flushed = false;
		int size = m.getSerializedSize();
		size += CodedOutputStream.computeInt32SizeNoTag(size);
		if(bytesToSend + size > wsBufferSize){
			flush();
			flushed = true;
			open();
		}
		wsClientHandler.write(m);
		bytesToSend += size;
		sentMessageCount++;
		if (dump) {
			dumpPacket(m);
		}
		return flushed;
	}
	
	private void flush() throws IOException {
		// Does nothing when nothing was written, so the final flush of an empty cycle is free.
		if(bytesToSend == 0) return;
		wsClientHandler.flush();
		// This count is what start() waits on after queueing the empty message.
		totalSentCount += sentMessageCount;
		long now = System.currentTimeMillis();
		long sentElap = now - sendingStarts;
		if(enableTrace){
			logger.trace("messages sent. cnt: {} size: {} elap: {} itv: {}", sentMessageCount, bytesToSend, sentElap, wsSendInterval);
		}
		// Elapsed time runs from the open that started the buffer, so a slow open also counts
		// against the 300 ms interval.
		if(sentElap > wsSendInterval){
			logger.warn("sending messages took too long. {} ms, interval: {}, message count: {}, bytes: {}", 
					sentElap, wsSendInterval, sentMessageCount, bytesToSend);
		}
		bytesToSend = 0;
		sentMessageCount = 0;
	}
	
	/*---------------------------------------------
	* 
	* replace and recover strings
	* 
	* ---------------------------------------------*/
	private void replaceStrings(final GPB.CachedString.Builder csb, final GPB.TransactionData.Builder td){
		String threadName = td.getThreadName();
		if(threadName.length() > 0){
			td.clearThreadName();
			td.setThreadNameSid(sc.getId(threadName, csb));
		}
		String appName = td.getAppName();
		if(appName.length() > 0){
			td.clearAppName();
			td.setAppNameSid(sc.getId(appName, csb));
		}
		for(GPB.ProfileData.Builder p : td.getProfilesBuilderList()){
			GPB.ExceptionData.Builder exception = p.getExceptionBuilder();
			String clazz = exception.getExceptionClass();
			if(clazz.length() > 0){
				exception.clearExceptionClass();
				exception.setExceptionClassSid(sc.getId(clazz, csb));
			}
			switch(p.getDetailInfoCase()){
			case DEF_DETAIL:
				GPB.GeneralDetail.Builder dtl = p.getDefDetailBuilder();
				String cachedStr = dtl.getCachedStr();
				if(cachedStr.length() > 0){
					dtl.clearCachedStr();
					dtl.setCachedStrSid(sc.getId(cachedStr, csb));
				}
				break;
			case DB_DETAIL:
				GPB.JdbcDBDetail.Builder dbDtl = p.getDbDetailBuilder();
				String url = dbDtl.getUrl();
				if(url.length() > 0){
					dbDtl.clearUrl();
					dbDtl.setUrlSid(sc.getId(url, csb));
				}
				String driverName = dbDtl.getDriverName();
				if(driverName.length() > 0){
					dbDtl.clearDriverName();
					dbDtl.setDriverNameSid(sc.getId(driverName, csb));
				}
				break;
			case EXTERNAL_DETAIL:
				GPB.ExternalDetail.Builder extDtl = p.getExternalDetailBuilder();
				String svcName = extDtl.getServiceName();
				if(svcName.length() > 0){
					extDtl.clearServiceName();
					extDtl.setServiceNameSid(sc.getId(svcName, csb));
				}
				break;
			case HTTP_DETAIL:
				GPB.HttpDetail.Builder httpDtl = p.getHttpDetailBuilder();
				String uri = httpDtl.getUri();
				if(uri.length() > 0){
					httpDtl.clearUri();
					httpDtl.setUriSid(sc.getId(uri, csb));
				}
				break;
			case JNDI_DETAIL:
				GPB.JndiDetail.Builder jndiDtl = p.getJndiDetailBuilder();
				String lookupName = jndiDtl.getLookupName();
				if(lookupName.length() > 0){
					jndiDtl.clearLookupName();
					jndiDtl.setLookupNameSid(sc.getId(lookupName, csb));
				}
				String resourceClass = jndiDtl.getResourceClass();
				if(resourceClass.length() > 0){
					jndiDtl.clearResourceClass();
					jndiDtl.setResourceClassSid(sc.getId(resourceClass, csb));
				}
				break;
			case METHOD_DETAIL:
				GPB.MethodDetail.Builder methodDtl = p.getMethodDetailBuilder();
				String methodFullName = methodDtl.getMethodFullName();
				if(methodFullName.length() > 0){
					methodDtl.clearMethodFullName();
					methodDtl.setMethodFullNameSid(sc.getId(methodFullName, csb));
				}
				break;
			case SQL_DETAIL:
				GPB.JdbcSqlDetail.Builder sqlDtl = p.getSqlDetailBuilder();
				String sql = sqlDtl.getSql();
				if(sql.length() > 0){
					sqlDtl.clearSql();
					sqlDtl.setSqlSid(sc.getId(sql, csb));
				}
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Same replacement for issues: class name, stack trace, SQL and app name.
	 */
	private void replaceStrings(final GPB.CachedString.Builder csb, final GPB.Issue.Builder issue){
		String className = issue.getClassName();
		if(className.length() > 0){
			issue.clearClassName();
			issue.setClassNameSid(sc.getId(className, csb));
		}
		String stacktrace = issue.getStacktrace();
		if(stacktrace.length() > 0){
			issue.clearStacktrace();
			issue.setStacktraceSid(sc.getId(stacktrace, csb));
		}
		String sql = issue.getSql();
		if(sql.length() > 0){
			issue.clearSql();
			issue.setSqlSid(sc.getId(sql, csb));
		}
		String appName = issue.getAppName();
		if(appName.length() > 0){
			issue.clearAppName();
			issue.setAppNameSid(sc.getId(appName, csb));
		}
	}
	/**
	 * Reverses replaceStrings by looking each id up in sc. An id of 0 is the protobuf default and
	 * means unset, so it is skipped. Only the truncation path in run calls this.
	 */
	private void recoverStrings(final GPB.TransactionData.Builder td){
		int threadNameSid = td.getThreadNameSid();
		if(threadNameSid != 0){
			td.clearThreadNameSid();
			td.setThreadName(sc.getString(threadNameSid));
		}
		int appNameSid = td.getAppNameSid();
		if(appNameSid != 0){
			td.clearAppNameSid();
			td.setAppName(sc.getString(appNameSid));
		}
		for(GPB.ProfileData.Builder p : td.getProfilesBuilderList()){
			GPB.ExceptionData.Builder exception = p.getExceptionBuilder();
			int exceptionClassSid = exception.getExceptionClassSid();
			if(exceptionClassSid != 0){
				exception.clearExceptionClassSid();
				exception.setExceptionClass(sc.getString(exceptionClassSid));
			}
			switch(p.getDetailInfoCase()){
			case DEF_DETAIL:
				GPB.GeneralDetail.Builder dtl = p.getDefDetailBuilder();
				int cachedStrSid = dtl.getCachedStrSid();
				if(cachedStrSid != 0){
					dtl.clearCachedStrSid();
					dtl.setCachedStr(sc.getString(cachedStrSid));
				}
				break;
			case DB_DETAIL:
				GPB.JdbcDBDetail.Builder dbDtl = p.getDbDetailBuilder();
				int urlSid = dbDtl.getUrlSid();
				if(urlSid != 0){
					dbDtl.clearUrlSid();
					dbDtl.setUrl(sc.getString(urlSid));
				}
				int driverNameSid = dbDtl.getDriverNameSid();
				if(driverNameSid != 0){
					dbDtl.clearDriverNameSid();
					dbDtl.setDriverName(sc.getString(driverNameSid));
				}
				break;
			case EXTERNAL_DETAIL:
				GPB.ExternalDetail.Builder extDtl = p.getExternalDetailBuilder();
				int serviceNameSid = extDtl.getServiceNameSid();
				if(serviceNameSid != 0){
					extDtl.clearServiceNameSid();
					extDtl.setServiceName(sc.getString(serviceNameSid));
				}
				break;
			case HTTP_DETAIL:
				GPB.HttpDetail.Builder httpDtl = p.getHttpDetailBuilder();
				int uriSid = httpDtl.getUriSid();
				if(uriSid != 0){
					httpDtl.clearUriSid();
					httpDtl.setUri(sc.getString(uriSid));
				}
				break;
			case JNDI_DETAIL:
				GPB.JndiDetail.Builder jndiDtl = p.getJndiDetailBuilder();
				int lookupNameSid = jndiDtl.getLookupNameSid();
				if(lookupNameSid != 0){
					jndiDtl.clearLookupNameSid();
					jndiDtl.setLookupName(sc.getString(lookupNameSid));
				}
				int resourceClassSid = jndiDtl.getResourceClassSid();
				if(resourceClassSid != 0){
					jndiDtl.clearResourceClassSid();
					jndiDtl.setResourceClass(sc.getString(resourceClassSid));
				}
				break;
			case METHOD_DETAIL:
				GPB.MethodDetail.Builder methodDtl = p.getMethodDetailBuilder();
				int methodFullNameSid = methodDtl.getMethodFullNameSid();
				if(methodFullNameSid != 0){
					methodDtl.clearMethodFullNameSid();
					methodDtl.setMethodFullName(sc.getString(methodFullNameSid));
				}
				break;
			case SQL_DETAIL:
				GPB.JdbcSqlDetail.Builder sqlDtl = p.getSqlDetailBuilder();
				int sqlSid = sqlDtl.getSqlSid();
				if(sqlSid != 0){
					sqlDtl.clearSqlSid();
					sqlDtl.setSql(sc.getString(sqlSid));
				}
				break;
			default:
				break;
			}
		}
	}

	/*---------------------------------------------
	* 
	* connection to manager
	* 
	* ---------------------------------------------*/
	private final long MAX_TRY_CNT = 10;
	/**
	 * With MAX_TRY_CNT above: up to 10 attempts, 5000 ms apart.
	 */
	private final long TRY_INTERVAL = 5000;
	
	// hides the credential query parameter for logging
	private static String maskCredential(Object uri){
		return String.valueOf(uri).replaceAll("credential=[^&]*", "credential=***");
	}
	
	/**
	 * Performs the HTTP init exchange, applies the returned YAML configuration, then opens the
	 * WebSocket. It returns on success and on every failure, so the caller must check isConnected.
	 */
	private void connect() throws InterruptedException {
		AgentConfig config = AgentConfig.getConfig();
		int connTimeOut = config.getInt("httpConnTimeOut", 10000);
		int readTimeOut = config.getInt("httpReadTimeOut", 60000);
		int failCount = 0;
		// will try at most MAX_TRY_CNT times within 60 seconds.
		final long TRY_MAX_TIME = System.currentTimeMillis() + 60000L;
		while(true){
			try{
				/*---------------------------------------------
				* 
				* get config from the config server
				* 
				* ---------------------------------------------*/
				String uriStr = null;
				HttpUtil.Response res;
				String credential = config.getString("credential", null);
				// Without a credential, initParam is POSTed to /init; with one, /init is fetched
				// by GET with instanceId and version=5 as query parameters.
				if(credential == null){
					uriStr = String.format("%s%s", managerEndpoint, "/init");
					logger.info("Connect to the manager. {}. handler: {}", uriStr, getClass().getSimpleName());
					res = HttpUtil.doPost(logger, uriStr, initParam, connTimeOut, readTimeOut);
				}else{
					uriStr = String.format("%s%s?%s=%d&%s=%d", managerEndpoint, "/init",
							"instanceId", config.instanceId, "version", 5);
					logger.info("ReConnect to the manager. {}. handler: {}", uriStr, getClass().getSimpleName());
					res = HttpUtil.doGet(logger, uriStr, connTimeOut, readTimeOut);
				}
				if(res == null){
					throw new ConnectionError("no response from the manager. " + uriStr);
				}else if(res.isSuccessful() == false){
					throw new ConnectionError(
							String.format("manager connection failed. %s, staus: %d, msg [%s]", 
									uriStr, res.code, res.content));
				}
				String cfgText = res.content; // yaml format
				// An empty body ends the attempt without a retry; the run loop then waits 30 s.
				if(cfgText == null || cfgText.trim().length() == 0){
					logger.error("received null from manager. {}", uriStr);
					return;
				}
				logger.debug("config received: \n[{}]", cfgText);
				Map<String, Object> cfgMap = YamlHelper.getYaml(logger, cfgText);
				// update returns true when the configuration changed, and the config object is
				// then read again.
				if(AgentConfig.update(cfgMap)){
					config = AgentConfig.getConfig();
				}
				/*---------------------------------------------
				* 
				* check if credential is not empty
				* 
				* ---------------------------------------------*/
				credential = config.getString("credential", null);
				// The credential must be present after the update; without it, no socket is
				// opened.
				if(credential == null){
					logger.error("no credential given. {}", uriStr);
					return;
				}
				
				/*---------------------------------------------
				* 
				* now ready to create websocket connection
				* 
				* ---------------------------------------------*/
				String wsUriStr = String.format("%s%s?%s=1&%s=%d&%s=%s", 
						wsEndpoint, "/ws", 
						"isAgent", "instanceId", config.instanceId, "credential", credential);
				wsClientHandler.setUri(wsUriStr);
				logger.info("Connect to the manager. {}. handler: {}", maskCredential(wsUriStr), getClass().getSimpleName());
				wsClientHandler.connect(connTimeOut);
				// totalSentCount starts again at 0 for each new connection.
				totalSentCount = 0;
				return;
			}catch(ConnectionError ce){
				logger.error("connection attempt failed. {}", ce.getMessage(), ce);
				failCount++;
				if(failCount >= MAX_TRY_CNT){
					logger.info("exceeded initial connection attempts. {}", MAX_TRY_CNT);
					return;
				}else if(System.currentTimeMillis() >= TRY_MAX_TIME){
					logger.info("connection timeout. {} ms", TRY_MAX_TIME);
					return;
				}else{
					logger.info("wait for retry. {}, {} ms", failCount + 1, TRY_INTERVAL);
				}
				Thread.sleep(TRY_INTERVAL);
			}catch (Throwable e) {
				logger.error("connection attempt failed. {}", e.getMessage(), e);
				return;
			}
		}// end of try loop
	}
	
	private void disconnect() {
		// Logs the masked URI, closes the client, then drops all pending data through clearAll.
		logger.info("disconnect from the manager. {}. handler: {}", maskCredential(wsClientHandler.getUri()), getClass().getSimpleName());
		wsClientHandler.disconnect();
		clearAll();
	}

	/**
	 * Resets the sent counter, empties all three queues, the string cache and the chunk, and
	 * resets TopologyMeta.
	 */
	private void clearAll(){
		totalSentCount = 0;
		toPerSend.clear();
		toSend.clear();
		toResSend.clear();
		sc.clear();
		chunk.clear();
		TopologyMeta.reset();
		logger.info("cleared {}", getClass().getSimpleName());
	}
	@Override
	public void shutdown() {
		// Clearing run before the interrupt means the loop ends once its current sleep or wait is
		// broken.
		run = false;
		this.interrupt();
	}
}
