/*
 * Keeps a process-wide registry of topology edges and of this agent's own node records, with edges
 * keyed by strings of the form "<nodeType>/<target>". Each getOrCreateEdge overload builds that
 * key from one kind of resource info: a plain signature, a client socket, a JDBC connection
 * (statements reuse their connection's key) or an HTTP target. It returns the cached edge for that
 * key, or else builds one through createEdgeInfo, which clips the key and description and then
 * stores the edge. Edges sit in two maps, one by key and one by positive id. All static accessors
 * work on the shared singleton, and reset empties the node map and both edge maps.
 */
package com.zentenia.bpmagent.topology;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.Bpm;
import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmagent.http.HttpResMeter.HttpObjInfo;
import com.zentenia.bpmagent.jdbc.AbstractConnResMeter.ConnObjInfo;
import com.zentenia.bpmagent.jdbc.StmtResMeter.StmtObjInfo;
import com.zentenia.bpmagent.socket.SocketResMeter.SocketObjInfo;
import com.zentenia.bpmcommon.GPB.AgentNodeInfo;
import com.zentenia.bpmcommon.GPB.EdgeInfo;
import com.zentenia.bpmcommon.GPB.NodeType;
import com.zentenia.java.util.concurrent.ConcurrentHashMap;

public class TopologyMeta {
	/**
	 * Singleton that every static method in this class reads and writes.
	 */
	public static final TopologyMeta instance = new TopologyMeta();
	private boolean enableActiveTopology = false;

	/**
	 * Edges by node key; any stored key is at most 64 characters because createEdgeInfo clips it.
	 */
	private final ConcurrentHashMap<String, EdgeInfo> myEdgeMap = new ConcurrentHashMap<String, EdgeInfo>();
	/**
	 * Edges by id; updateEdgeInfo puts an edge here only when its id is positive.
	 */
	private final ConcurrentHashMap<Long, EdgeInfo> myEdgeMap2 = new ConcurrentHashMap<Long, EdgeInfo>();
	
	private final ConcurrentHashMap<String, AgentNodeInfo> myNodeMap = new ConcurrentHashMap<String, AgentNodeInfo>();
	
	private final Logger logger = Bpm.instance.getLogger();
	
	/**
	 * Loopback names are swapped for the configured agent IP, so a local target gets the same key
	 * however it was addressed.
	 */
	private final String LOCAL_IP = "127.0.0.1";
	private final String LOCAL_HOST = "localhost";
	final private String LOCAL_REAL_IP = AgentConfig.getConfig().agentIp;
	
	public EdgeInfo getOrCreateEdge(final String signature, final NodeType nodeType){
		final String nodeKey = nodeType + "/" + signature;
		EdgeInfo edge = getEdgeInfo(nodeKey);
		if(edge != null) {
			return edge;
		}
		// A plain signature has no ip and port 0, so createEdgeInfo sets neither and the signature
		// alone becomes the description.
		return createEdgeInfo(nodeKey, nodeType, null, 0, signature);
	}

	public EdgeInfo getOrCreateEdge(final SocketObjInfo socektInfo, final NodeType nodeType){
		// Only client-side sockets produce edges; any other socket type yields null.
		if(socektInfo.socketType != SocketObjInfo.SocketType.client) return null;
		String rmAddr = socektInfo.rmAddr;
		if(rmAddr.equals(LOCAL_IP) || rmAddr.equals(LOCAL_HOST)) {
			rmAddr = LOCAL_REAL_IP;
		}
		final String nodeKey = nodeType + "/" + rmAddr + ":" + socektInfo.rmPort;
		EdgeInfo edge = getEdgeInfo(nodeKey);
		if(edge != null) return edge;

		final int rmPort = socektInfo.rmPort;
		final String desc = rmAddr+ ":" + rmPort;
		return createEdgeInfo(nodeKey, nodeType, rmAddr, rmPort, desc);
	}
	
	public EdgeInfo getOrCreateEdge(final ConnObjInfo connInfo, final NodeType nodeType){
		// The key uses address and port, not the URL, so connections to one host:port share an
		// edge whose description is the URL of the first one seen.
		final String nodeKey = nodeType + "/" + connInfo.address + ":" + connInfo.port;
		EdgeInfo edge = getEdgeInfo(nodeKey);
		if(edge != null) return edge;
		return createEdgeInfo(nodeKey, nodeType, connInfo.address, connInfo.port, connInfo.url);
	}

	public EdgeInfo getOrCreateEdge(final StmtObjInfo stmtInfo, final NodeType nodeType){
		return getOrCreateEdge(stmtInfo.getConnectionInfo(), nodeType);
	}

	public EdgeInfo getOrCreateEdge(final HttpObjInfo httpInfo, final NodeType nodeType){
		// The key uses the authority only, so two protocols on the same authority share one edge,
		// described with the first caller's protocol.
		final String nodeKey = nodeType + "/" + httpInfo.getAuthority();
		EdgeInfo edge = getEdgeInfo(nodeKey);
		if(edge != null) return edge;
		String desc = httpInfo.getProtocol() +"://" + httpInfo.getAuthority();
		return createEdgeInfo(nodeKey, nodeType, httpInfo.getHost(), httpInfo.getPort(), desc);
	}

	
	private EdgeInfo createEdgeInfo(String nodeKey, final NodeType nodeType, final String ip, final int port, String desc) {
		EdgeInfo.Builder edgeBd = EdgeInfo.newBuilder();
		// nodeKey 가 key이기 때문에 64자 제한
		if(nodeKey.length() > 64){
			logger.warn("[Topology] Node key string length limit exceeded. key: {} type: {} id: {}",nodeKey, nodeType);
			nodeKey = nodeKey.substring(0, 64);
		}
		edgeBd.setToNodeKey(nodeKey)
			  .setTyp(nodeType);
		if(ip != null) edgeBd.setIp(ip);
		// A port of 0 or below is left unset on the builder.
		if(port > 0) edgeBd.setPort(port);
		
		// A 300-character description becomes its first 253 characters plus "...", 256 in total; a
		// null description skips this check.
		if(desc != null && desc.length() > 256){
			logger.warn("[Topology] Description string length limit exceeded. desc: {} key: {} type: {} id: {}",desc , nodeKey, nodeType);
			desc = desc.substring(0, 253)  + "...";
		}
		edgeBd.setDesc(desc);
		final EdgeInfo edge = edgeBd.build();
		// The edge is stored before it is returned, so the next lookup for this key finds it.
		updateEdgeInfo(edge);
		logger.debug("[Topology] created a new edge. key: {} type: {} id: {}", edge.getToNodeKey(), edge.getTyp(), edge.getId());
		return edge;
	}
	
	public static void updateEdgeInfo(final EdgeInfo edge){
		instance.myEdgeMap.put(edge.getToNodeKey(), edge);
		// Edges without a positive id are reachable only through their node key.
		if(edge.getId() > 0) {
			instance.myEdgeMap2.put(edge.getId(), edge);
		}
	}
	
	public static EdgeInfo getEdgeInfo(String nodeKey){
		// Same 64-character cut as createEdgeInfo, so keys match what was stored.
		if(nodeKey.length() > 64){
			nodeKey = nodeKey.substring(0, 64);
		};
		return instance.myEdgeMap.get(nodeKey);
	}
	
	public static EdgeInfo getEdgeInfo(long id){
		return instance.myEdgeMap2.get(id);
	}

	public static void clearEdgeInfo(){
		instance.myEdgeMap.clear();
		instance.myEdgeMap2.clear();
	}
	
	public static void updateMyNodeInfo(final AgentNodeInfo agentNode){
		instance.myNodeMap.put(agentNode.getNodeKey(), agentNode);
	}
	
	public static void reset(){
		clearMyNodeInfo();
		clearEdgeInfo();
	}

	public static AgentNodeInfo getMyNodeInfo(String nodeKey){
		return instance.myNodeMap.get(nodeKey);
	}
	
	public static void clearMyNodeInfo(){instance.myNodeMap.clear();}

	public static boolean isEnableActiveTopology() {
		return instance.enableActiveTopology;
	}
	
	public static void setEnableActiveTopology(boolean enableActiveTopology) {
		instance.enableActiveTopology = enableActiveTopology;
	}
}
