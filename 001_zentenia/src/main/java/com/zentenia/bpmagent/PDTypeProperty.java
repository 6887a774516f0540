/*
 * Keeps a fixed table of flags for each listed GPB.PDType, filled once during class initialization
 * and read through getProperty. Each PDTypeProperty is immutable and records whether the type may
 * start a transaction, which children it accepts, its detail kind, when it may be collected, which
 * SQL and external-call totals it feeds, and whether it may be merged or appear in the topology.
 * Types without an entry give null. Four userDefined variants are built, but only the first is
 * registered; the other three are reached through package-level fields.
 */
package com.zentenia.bpmagent;

import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmcommon.GPB;
import com.zentenia.java.util.HashMap;

public class PDTypeProperty {

	/**
	 * Which entries may nest under this one: any, any except one of the same type, or none.
	 */
	enum AllowChildEntry {
		all, allButTheSameType, none
	};

	/**
	 * onlyIssue is assigned only to the statement, prepared and callable statement creation,
	 * getResultSet and getMoreResults entries; every other entry uses always.
	 */
	enum AllowCollection {
		always, onlyIssue
	};

	/**
	 * Names the supplementary record kind attached to a type; none means no detail record.
	 */
	enum DetailType {
		none, httpDetail, jdbcDBDetail, jdbcSqlDetail, jdbcStmtDetail, jdbcResultDetail, socketDetail, fileDetail, methodDetail, externalDetail, jndiDetail, generalDetail
	};

	/**
	 * Arguments are positional; after type, canStartTransaction, allowChild, detail and
	 * collection, the booleans run countSqlTime, countSql, countExternalTime, countExternal,
	 * merge, topology, so a swapped pair silently changes the behaviour.
	 */
	private PDTypeProperty(GPB.PDType type, boolean canStartTransaction, AllowChildEntry allowChild, DetailType dtlType, AllowCollection collection, boolean countSqlTime,
			boolean countSql, boolean countExternalTime, boolean countExternal, boolean merge, boolean topology) {
		this.type = type;
		this.canStartTransaction = canStartTransaction;
		this.allowChild = allowChild;
		this.detailType = dtlType;
		this.allowCollection = collection;
		this.countSqlTime = countSqlTime;
		this.countSql = countSql;
		this.countExternalTime = countExternalTime;
		this.countExternal = countExternal;
		this.allowMerge = merge;
		this.allowTopoloty = topology;
	}

	/**
	 * Static initializers run in text order, so this map must be created before the block below
	 * fills it.
	 */
	private final static HashMap<GPB.PDType, PDTypeProperty> all = new HashMap<GPB.PDType, PDTypeProperty>();

	/**
	 * The four userDefined variants differ only in canStartTransaction and allowChild: 1 cannot
	 * start a transaction and takes all children, 2 cannot and takes none, 3 can and takes all, 4
	 * can and takes none.
	 */
	static final PDTypeProperty userDefinedPdp;
	static final PDTypeProperty userDefinedPdp2;
	static final PDTypeProperty userDefinedPdp3;
	static final PDTypeProperty userDefinedPdp4;

	static {
		// Initialize by property type
		all.put(GPB.PDType.servlet, new PDTypeProperty(GPB.PDType.servlet, true, AllowChildEntry.allButTheSameType, DetailType.httpDetail, AllowCollection.always, false, false,
				false, false, false, false));

		// File entries take no children, carry a file detail and set none of the counting, merge
		// or topology flags.
		all.put(GPB.PDType.fileOpenR, new PDTypeProperty(GPB.PDType.fileOpenR, false, AllowChildEntry.none, DetailType.fileDetail, AllowCollection.always, false, false, false, false,
				false, false));
		all.put(GPB.PDType.fileOpenW, new PDTypeProperty(GPB.PDType.fileOpenW, false, AllowChildEntry.none, DetailType.fileDetail, AllowCollection.always, false, false, false, false,
				false, false));
		all.put(GPB.PDType.fileRead, new PDTypeProperty(GPB.PDType.fileRead, false, AllowChildEntry.none, DetailType.fileDetail, AllowCollection.always, false, false, false, false,
				false, false));
		all.put(GPB.PDType.fileWrite, new PDTypeProperty(GPB.PDType.fileWrite, false, AllowChildEntry.none, DetailType.fileDetail, AllowCollection.always, false, false, false, false,
				false, false));

		// Socket entries differ from the file entries only in their detail kind and in being
		// placed in the topology.
		all.put(GPB.PDType.socketConnect, new PDTypeProperty(GPB.PDType.socketConnect, false, AllowChildEntry.none, DetailType.socketDetail, AllowCollection.always, false, false,
				false, false, false, true));
		all.put(GPB.PDType.socketRead, new PDTypeProperty(GPB.PDType.socketRead, false, AllowChildEntry.none, DetailType.socketDetail, AllowCollection.always, false, false, false,
				false, false, true));
		all.put(GPB.PDType.socketWrite, new PDTypeProperty(GPB.PDType.socketWrite, false, AllowChildEntry.none, DetailType.socketDetail, AllowCollection.always, false, false, false,
				false, false, true));

		// Every JDBC entry from here down to the generic jdbc entry sets countSqlTime.
		all.put(GPB.PDType.jdbcDataSourceGetConn, new PDTypeProperty(GPB.PDType.jdbcDataSourceGetConn, false, AllowChildEntry.none, DetailType.jdbcDBDetail, AllowCollection.always, true,
				false, false, false, false, false));
		// Above an initProtocolVersion of 1333, pool connections get their own property; otherwise
		// the data-source object is reused, so its type field reads jdbcDataSourceGetConn. This
		// needs jdbcDataSourceGetConn put first and AgentConfig usable during class
		// initialization.
		all.put(GPB.PDType.jdbcPoolGetConn,
				AgentConfig.getConfig().initProtocolVersion > 1333 ? new PDTypeProperty(GPB.PDType.jdbcPoolGetConn, false, AllowChildEntry.none, DetailType.jdbcDBDetail, AllowCollection.always, true, false,
						false, false, false, false) : all.get(GPB.PDType.jdbcDataSourceGetConn));
		// Unlike the data-source and pool entries, DriverManager connections are placed in the
		// topology.
		all.put(GPB.PDType.jdbcDriverManagerGetConn, new PDTypeProperty(GPB.PDType.jdbcDriverManagerGetConn, false, AllowChildEntry.none, DetailType.jdbcDBDetail, AllowCollection.always,
				true, false, false, false, false, true));
		// Commit and rollback carry no detail and are mergeable.
		all.put(GPB.PDType.jdbcConnCommit,
				new PDTypeProperty(GPB.PDType.jdbcConnCommit, false, AllowChildEntry.none, DetailType.none, AllowCollection.always, true, false, false, false, true, false));
		all.put(GPB.PDType.jdbcConnRollback, new PDTypeProperty(GPB.PDType.jdbcConnRollback, false, AllowChildEntry.none, DetailType.none, AllowCollection.always, true, false, false,
				false, true, false));
		// Statement creation is mergeable and collected only as onlyIssue, unlike the execute
		// entries below.
		all.put(GPB.PDType.jdbcStmtCreate,
				new PDTypeProperty(GPB.PDType.jdbcStmtCreate, false, AllowChildEntry.none, DetailType.jdbcStmtDetail, AllowCollection.onlyIssue, true, false, false, false, true, false));
		// The execute, executeUpdate, executeBatch and executeQuery entries for statements and
		// prepared statements are the only ones that set countSql, and they also join the
		// topology: here the flags read true, true, false, false, false, true.
		all.put(GPB.PDType.jdbcStmtExecute,
				new PDTypeProperty(GPB.PDType.jdbcStmtExecute, false, AllowChildEntry.none, DetailType.jdbcSqlDetail, AllowCollection.always, true, true, false, false, false, true));
		all.put(GPB.PDType.jdbcStmtExecuteUpdate, new PDTypeProperty(GPB.PDType.jdbcStmtExecuteUpdate, false, AllowChildEntry.none, DetailType.jdbcSqlDetail, AllowCollection.always, true,
				true, false, false, false, true));
		all.put(GPB.PDType.jdbcStmtExecuteBatch, new PDTypeProperty(GPB.PDType.jdbcStmtExecuteBatch, false, AllowChildEntry.none, DetailType.jdbcSqlDetail, AllowCollection.always, true,
				true, false, false, false, true));
		// addBatch keeps only countSqlTime, so it is timed but not counted in countSql and is kept
		// out of the topology.
		all.put(GPB.PDType.jdbcStmtAddBatch,
				new PDTypeProperty(GPB.PDType.jdbcStmtAddBatch, false, AllowChildEntry.none, DetailType.jdbcSqlDetail, AllowCollection.always, true, false, false, false, false, false));
		all.put(GPB.PDType.jdbcStmtExecuteQuery, new PDTypeProperty(GPB.PDType.jdbcStmtExecuteQuery, false, AllowChildEntry.none, DetailType.jdbcSqlDetail, AllowCollection.always, true,
				true, false, false, false, true));
		all.put(GPB.PDType.jdbcStmtGetResultSet,
				new PDTypeProperty(GPB.PDType.jdbcStmtGetResultSet, false, AllowChildEntry.none, DetailType.none, AllowCollection.onlyIssue, true, false, false, false, true, false));
		all.put(GPB.PDType.jdbcStmtGetMoreResults, new PDTypeProperty(GPB.PDType.jdbcStmtGetMoreResults, false, AllowChildEntry.none, DetailType.methodDetail, AllowCollection.onlyIssue,
				true, false, false, false, true, false));
		all.put(GPB.PDType.jdbcPstmtCreate, new PDTypeProperty(GPB.PDType.jdbcPstmtCreate, false, AllowChildEntry.none, DetailType.jdbcStmtDetail, AllowCollection.onlyIssue, true, false,
				false, false, true, false));
		all.put(GPB.PDType.jdbcPstmtExecute,
				new PDTypeProperty(GPB.PDType.jdbcPstmtExecute, false, AllowChildEntry.none, DetailType.jdbcSqlDetail, AllowCollection.always, true, true, false, false, false, true));
		all.put(GPB.PDType.jdbcPstmtExecuteUpdate, new PDTypeProperty(GPB.PDType.jdbcPstmtExecuteUpdate, false, AllowChildEntry.none, DetailType.jdbcSqlDetail, AllowCollection.always, true,
				true, false, false, false, true));
		all.put(GPB.PDType.jdbcPstmtExecuteBatch, new PDTypeProperty(GPB.PDType.jdbcPstmtExecuteBatch, false, AllowChildEntry.none, DetailType.jdbcSqlDetail, AllowCollection.always, true,
				true, false, false, false, true));
		all.put(GPB.PDType.jdbcPstmtAddBatch,
				new PDTypeProperty(GPB.PDType.jdbcPstmtAddBatch, false, AllowChildEntry.none, DetailType.jdbcSqlDetail, AllowCollection.always, true, false, false, false, false, false));
		all.put(GPB.PDType.jdbcPstmtExecuteQuery, new PDTypeProperty(GPB.PDType.jdbcPstmtExecuteQuery, false, AllowChildEntry.none, DetailType.jdbcSqlDetail, AllowCollection.always, true,
				true, false, false, false, true));
		// Callable statement creation carries no detail record, unlike statement and prepared
		// statement creation.
		all.put(GPB.PDType.jdbcCstmtCreate, new PDTypeProperty(GPB.PDType.jdbcCstmtCreate, false, AllowChildEntry.none, DetailType.none, AllowCollection.onlyIssue, true, false, false, false,
				true, false));
		all.put(GPB.PDType.jdbcResultFetch, new PDTypeProperty(GPB.PDType.jdbcResultFetch, false, AllowChildEntry.none, DetailType.jdbcResultDetail, AllowCollection.always, true, false,
				false, false, false, false));
		// The generic jdbc entry carries database detail and is mergeable.
		all.put(GPB.PDType.jdbc, new PDTypeProperty(GPB.PDType.jdbc, false, AllowChildEntry.none, DetailType.jdbcDBDetail, AllowCollection.always, true, false, false, false, true, false));

		// Apart from servlet, ejbBean and batchJob are the only registered entries that can start
		// a transaction, and both accept every child type.
		all.put(GPB.PDType.ejbBean,
				new PDTypeProperty(GPB.PDType.ejbBean, true, AllowChildEntry.all, DetailType.methodDetail, AllowCollection.always, false, false, false, false, true, false));
		// The EJB local, remote and home entries accept children of other types and are mergeable;
		// only ejbRemote joins the topology.
		all.put(GPB.PDType.ejbLocal,
				new PDTypeProperty(GPB.PDType.ejbLocal, false, AllowChildEntry.allButTheSameType, DetailType.none, AllowCollection.always, false, false, false, false, true, false));
		all.put(GPB.PDType.ejbRemote, new PDTypeProperty(GPB.PDType.ejbRemote, false, AllowChildEntry.allButTheSameType, DetailType.methodDetail, AllowCollection.always, false, false,
				false, false, true, true));
		all.put(GPB.PDType.ejbLocalHome,
				new PDTypeProperty(GPB.PDType.ejbLocalHome, false, AllowChildEntry.allButTheSameType, DetailType.none, AllowCollection.always, false, false, false, false, true, false));
		all.put(GPB.PDType.ejbRemoteHome, new PDTypeProperty(GPB.PDType.ejbRemoteHome, false, AllowChildEntry.allButTheSameType, DetailType.methodDetail, AllowCollection.always, false,
				false, false, false, true, false));

		// jndi and jndiLookUp take no children and are mergeable; only the lookup carries a detail
		// record.
		all.put(GPB.PDType.jndi, new PDTypeProperty(GPB.PDType.jndi, false, AllowChildEntry.none, DetailType.none, AllowCollection.always, false, false, false, false, true, false));
		all.put(GPB.PDType.jndiLookUp,
				new PDTypeProperty(GPB.PDType.jndiLookUp, false, AllowChildEntry.none, DetailType.jndiDetail, AllowCollection.always, false, false, false, false, true, false));

		// Every HTTP, TP and SAP entry from here sets countExternalTime; http itself takes
		// children of other types, is mergeable and joins the topology.
		all.put(GPB.PDType.http,
				new PDTypeProperty(GPB.PDType.http, false, AllowChildEntry.allButTheSameType, DetailType.socketDetail, AllowCollection.always, false, false, true, false, true, true));
		// countExternal is set only for httpConnect, tpSyncCall, tpAsyncCall and sapExecute.
		all.put(GPB.PDType.httpConnect, new PDTypeProperty(GPB.PDType.httpConnect, false, AllowChildEntry.none, DetailType.httpDetail, AllowCollection.always, false, false, true, true,
				false, true));
		all.put(GPB.PDType.httpDisconnect,
				new PDTypeProperty(GPB.PDType.httpDisconnect, false, AllowChildEntry.none, DetailType.none, AllowCollection.always, false, false, true, false, true, false));
		all.put(GPB.PDType.httpGetContent,
				new PDTypeProperty(GPB.PDType.httpGetContent, false, AllowChildEntry.none, DetailType.none, AllowCollection.always, false, false, true, false, false, false));

		// tp, like http and sap, is both mergeable and in the topology, but it takes no children.
		all.put(GPB.PDType.tp,
				new PDTypeProperty(GPB.PDType.tp, false, AllowChildEntry.none, DetailType.none, AllowCollection.always, false, false, true, false, true, true));
		// TP connect and call entries carry external detail and join the topology; reply and
		// termination entries are mergeable instead.
		all.put(GPB.PDType.tpConnect, new PDTypeProperty(GPB.PDType.tpConnect, false, AllowChildEntry.none, DetailType.externalDetail, AllowCollection.always, false, false, true, false,
				false, true));
		all.put(GPB.PDType.tpSyncCall, new PDTypeProperty(GPB.PDType.tpSyncCall, false, AllowChildEntry.none, DetailType.externalDetail, AllowCollection.always, false, false, true, true,
				false, true));
		all.put(GPB.PDType.tpAsyncCall, new PDTypeProperty(GPB.PDType.tpAsyncCall, false, AllowChildEntry.none, DetailType.externalDetail, AllowCollection.always, false, false, true,
				true, false, true));
		all.put(GPB.PDType.tpGetrply, new PDTypeProperty(GPB.PDType.tpGetrply, false, AllowChildEntry.none, DetailType.none, AllowCollection.always, false, false, true, false, true, false));
		all.put(GPB.PDType.tpTerm, new PDTypeProperty(GPB.PDType.tpTerm, false, AllowChildEntry.none, DetailType.none, AllowCollection.always, false, false, true, false, true, false));

		// Among the SAP entries, only sap itself carries method detail; sapConnect and sapExecute
		// join the topology without being mergeable.
		all.put(GPB.PDType.sap, new PDTypeProperty(GPB.PDType.sap, false, AllowChildEntry.none, DetailType.methodDetail, AllowCollection.always, false, false, true, false, true, true));
		all.put(GPB.PDType.sapConnect,
				new PDTypeProperty(GPB.PDType.sapConnect, false, AllowChildEntry.none, DetailType.none, AllowCollection.always, false, false, true, false, false, true));
		all.put(GPB.PDType.sapDisconnect,
				new PDTypeProperty(GPB.PDType.sapDisconnect, false, AllowChildEntry.none, DetailType.none, AllowCollection.always, false, false, true, false, true, false));
		all.put(GPB.PDType.sapExecute,
				new PDTypeProperty(GPB.PDType.sapExecute, false, AllowChildEntry.none, DetailType.none, AllowCollection.always, false, false, true, true, false, true));

		// batchJob uses the same flags as ejbBean: it may start a transaction, takes all children
		// and is mergeable.
		all.put(GPB.PDType.batchJob,
				new PDTypeProperty(GPB.PDType.batchJob, true, AllowChildEntry.all, DetailType.methodDetail, AllowCollection.always, false, false, false, false, true, false));

		// For user defined methods
		userDefinedPdp = new PDTypeProperty(GPB.PDType.userDefined, false, AllowChildEntry.all, DetailType.methodDetail, AllowCollection.always, false, false, false, false, true, false);
		userDefinedPdp2 = new PDTypeProperty(GPB.PDType.userDefined, false, AllowChildEntry.none, DetailType.methodDetail, AllowCollection.always, false, false, false, false, true, false);
		userDefinedPdp3 = new PDTypeProperty(GPB.PDType.userDefined, true, AllowChildEntry.all, DetailType.methodDetail, AllowCollection.always, false, false, false, false, true, false);
		userDefinedPdp4 = new PDTypeProperty(GPB.PDType.userDefined, true, AllowChildEntry.none, DetailType.methodDetail, AllowCollection.always, false, false, false, false, true, false);

		// Only the first variant is registered, so getProperty(userDefined) returns
		// userDefinedPdp; the other three are reached only through their fields.
		all.put(GPB.PDType.userDefined, userDefinedPdp);
	}

	// Final fields
	public final GPB.PDType type;
	// Allow to be root
	public final boolean canStartTransaction;
	// Allow child type
	public final AllowChildEntry allowChild;
	// Supplementary data type
	public final DetailType detailType;
	// When it may be collected
	public final AllowCollection allowCollection;
	// Whether it counts sql execution time
	public final boolean countSqlTime;
	// Whether it counts sql execution count
	public final boolean countSql;
	// Whether it counts external call time
	public final boolean countExternalTime;
	// Whether it counts external call count
	public final boolean countExternal;
	// Allow to be included in merge targets
	public final boolean allowMerge;
	// Allow to be included in the topology
	public final boolean allowTopoloty;

	/**
	 * Returns null for any PDType not put into the table above; the map is written only during
	 * class initialization.
	 */
	public static PDTypeProperty getProperty(GPB.PDType type) {
		return all.get(type);
	}

}
