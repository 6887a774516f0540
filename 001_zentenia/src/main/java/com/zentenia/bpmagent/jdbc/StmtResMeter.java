/*
 * Tracks JDBC statement objects for the monitoring agent through one shared instance created by
 * init, which must run first because StmtObjInfo methods use the static instance. addResource
 * wraps each statement in a StmtObjInfo weak reference that records its type, creation stack and
 * SQL. setExecute and setExecuted bracket each execution to keep live and peak counts, per-type
 * call counts and total elapsed time, which the getters read and can reset. SqlMeta lazily
 * rewrites the SQL into placeholder form, collecting inline literals and classifying the statement
 * by keyword, then merges those literals with bound values. When onLeak receives a statement
 * reference, an unclosed-statement issue is built from the recorded data and handed to Bpm.
 */
package com.zentenia.bpmagent.jdbc;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.Bpm;
import com.zentenia.bpmagent.ResourceMeter;
import com.zentenia.bpmagent.Tracer2;
import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmcommon.GPB;
import com.zentenia.bpmcommon.util.StringUtil;
import com.zentenia.java.util.ArrayList;
import com.zentenia.suji.LogUtil;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.util.concurrent.atomic.AtomicInteger;

public class StmtResMeter extends ResourceMeter<Object> {

	public static StmtResMeter instance = null;
	public static enum STMT_TYPE {
		stmt, pstmt, cstmt
	}

	/**
	 * 싱글톤 인스턴스를 한 번만 생성한다.
	 * 
	 * @param logger
	 */
	public synchronized static void init(Logger logger) {
		// A second call only logs, leaving the existing instance unchanged.
		if (instance != null) {
			LogUtil.shouldNotHappen(logger, "Duplicate Initialized. {}", StmtResMeter.class);
			return;
		}
		instance = new StmtResMeter(logger);
	}

	private StmtResMeter(Logger logger) {
		super(logger);
	}

	/**
	 * Completed executions per SQL type, indexed 0 insert, 1 select, 2 update, 3 delete, 4
	 * procedure; written and swapped only while holding this object's monitor.
	 */
	private int[] executedSqlCountByType = new int[5];
	/**
	 * Sum in milliseconds of execution times measured by setExecuted since the last reset; guarded
	 * by the same monitor.
	 */
	private long sqlElpasedTime = 0;
	/**
	 * Statements currently between setExecute and setExecuted, across all threads.
	 */
	private final AtomicInteger executingCount = new AtomicInteger();
	/**
	 * Peak of executingCount since the last getMaxExecutingCount(true).
	 */
	private final AtomicInteger maxExecutingCount = new AtomicInteger();
		
	/**
	 * Weak reference to one statement, queued on the meter's reference queue, carrying what a leak
	 * report needs: type, creation time and stack, owning connection info and a SqlMeta created
	 * from the first SQL seen.
	 */
	public static class StmtObjInfo extends ResourceMeter.ResourceReference<Object> implements Tracer2.DetailInfo {
		private final static Tracer2.DetailInfo.Type infoType = Tracer2.DetailInfo.Type.JDBCStmtInfo;
		
		public final int id;
		public final Class<?> clazz;
		public final long crTime;
		public long crTrId;
		public int exeTrIdx;
		private final AbstractConnResMeter.ConnObjInfo connInfo;
		private SqlMeta sqlMeta;
		public Tracer2.Application crAppName = null;
		public final Throwable stack;
		public Object tracedData = null;
		private boolean executing = false;
		private long executedAt = 0;
		public final STMT_TYPE stmtType;

		public StmtObjInfo(AbstractConnResMeter.ConnObjInfo connInfo, Object stmt, ReferenceQueue<Object> queue) {
			super(stmt, queue);
			this.clazz = stmt.getClass();
			// The hash comes from the reference object through super, not from the statement
			// itself.
			this.id = super.hashCode();
			this.crTrId = 0;
			this.crTime = System.currentTimeMillis();
			
			// CallableStatement is tested first because it extends PreparedStatement; in the other
			// order, callable statements would be typed pstmt.
			if (stmt instanceof CallableStatement) {
				this.stmtType = STMT_TYPE.cstmt;
			} else if (stmt instanceof PreparedStatement) {
				this.stmtType = STMT_TYPE.pstmt;
			} else {
				this.stmtType = STMT_TYPE.stmt;
			}
			this.connInfo = connInfo;
			// Captures the creating call path now; sendIssue later turns it into the issue stack
			// trace.
			this.stack = new Throwable("Zenius CallTrace");
		}
	
		public AbstractConnResMeter.ConnObjInfo getConnectionInfo() {
			return this.connInfo;
		}

		/**
		 * Returns the placeholder form of the SQL. When sqlLengthLimit is positive it truncates:
		 * with a limit of 10 and a 25-character result, the first 10 characters plus "... more"
		 * come back; zero or negative keeps the full text.
		 */
		public String getSql() {
			if (this.sqlMeta == null) return "<Unknown>";
			int sqlLenthLimit = AgentConfig.getConfig().sqlLengthLimit;
			String sql = this.sqlMeta.getConvertedPstmtStyleSql();
			if (sqlLenthLimit > 0 && sql.length() > sqlLenthLimit)
				return sql.substring(0, sqlLenthLimit)+"... more";
			return sql;
		}
		
		/**
		 * Null when no SQL was ever set or the merge in getAllParameters failed; otherwise
		 * literals and bound values in statement order.
		 */
		public Object[] getParameters() {
			if (this.sqlMeta == null) return null;
			ArrayList<String> list = this.sqlMeta.getAllParameters();
			if ( list == null) return null;
			return list.toArray();
		}

		/**
		 * Bound values are dropped when no SQL was set, since SqlMeta is where they are stored.
		 */
		public void setPstmtParam(int index, Object value) {
			if (this.sqlMeta == null) return;
			this.sqlMeta.setPstmtParam(index, value);
		}

		/**
		 * Only the first non-null SQL creates a SqlMeta; later SQL is ignored. EXEC_TYPE_QUERY
		 * marks a still-unclassified statement as select without parsing; addResource passes
		 * TYPE_UNKNOWN, which is 0 and matches no EXEC_TYPE value.
		 */
		public void setSql(String sql, int executType) {
			if (this.sqlMeta == null && sql != null) { 
				// SqlMeta is an inner class, so the singleton supplies its enclosing instance and
				// the logger it uses.
				this.sqlMeta = instance.new SqlMeta(this, sql);
			}
			if (executType == SqlMeta.EXEC_TYPE_QUERY && this.sqlMeta != null && (this.sqlMeta.sqlType == SqlMeta.TYPE_UNKNOWN)) {
				this.sqlMeta.sqlType = SqlMeta.SQL_TYPE_SELECT;
			}
		}

		/**
		 * Must be paired with setExecuted, which decrements the shared counter on every call.
		 */
		public void setExecute() {
			this.executing = true;
			this.executedAt = System.currentTimeMillis();
			
			int exeCount = instance.executingCount.incrementAndGet();
			int maxCount = instance.maxExecutingCount.get();
			// Raises the peak only if no other thread changed it since the read: with a max of 3
			// and a new count of 4, the max becomes 4 unless it was already replaced.
			if (exeCount > maxCount) instance.maxExecutingCount.compareAndSet(maxCount, exeCount);
		}
		
		public void setExecuted() {
			if (this.executing) {
				// Locks the singleton, the same monitor held by the synchronized
				// getCallCountBySqlType and getSqlElpsedTime, so a reset cannot interleave with
				// this update.
				synchronized (instance) {
					instance.addExcutedCountBySqlType(this.sqlMeta);
					instance.sqlElpasedTime += (System.currentTimeMillis() - this.executedAt);
				}
			}
			this.executing = false;
			
			instance.executingCount.decrementAndGet();
		}
		
		public boolean isExecuting() {
			return this.executing;
		}

		@Override
		public Tracer2.DetailInfo.Type getInfoType() {
			return infoType;
		}
	}

	/**
	 * Registers a new statement with the superclass using its reference queue and returns the
	 * stored info, or null when stmt is null or the superclass returns null. sql must be a String
	 * or null; any other type fails the cast.
	 */
	public StmtObjInfo addResource(Object stmt, AbstractConnResMeter.ConnObjInfo connInfo, Object sql) {
		if (stmt == null) {
			return null;
		}
		StmtObjInfo stmtInfo = (StmtObjInfo) super.addResource(new StmtObjInfo(connInfo, stmt, refQueue));
		if (stmtInfo != null) {
			stmtInfo.setSql((String)sql, SqlMeta.TYPE_UNKNOWN);
		}
		return stmtInfo;
	}

	@Override
	public StmtObjInfo removeResource(Object stmt) {
		return (StmtObjInfo) super.removeResource(stmt);
	}
	

	@Override
	public StmtObjInfo getResource(Object stmt) {
		return (StmtObjInfo) super.getResource(stmt);
	}
	
	/**
	 * Holds one statement's original SQL, its cached placeholder form, its type and two value
	 * lists: literals found in the text and values bound by index. Conversion is triggered lazily
	 * by getSqlType, getAllParameters or getConvertedPstmtStyleSql and reused once cached.
	 */
	public class SqlMeta {
		/**
		 * Type codes; 0 means not yet classified and is replaced by the first matching keyword.
		 */
		private static final int TYPE_UNKNOWN = 0;
		private static final int SQL_TYPE_CREATE = 1;
		private static final int SQL_TYPE_SELECT = 2;
		private static final int SQL_TYPE_UPDATE = 3;
		private static final int SQL_TYPE_DELETE = 4;
		private static final int SQL_TYPE_PROCEDURE = 5;
		
		/**
		 * Execution kinds passed to setSql; only EXEC_TYPE_QUERY changes behavior there.
		 */
		public static final int EXEC_TYPE_QUERY = 1;
		public static final int EXEC_TYPE_UPDATE = 2;
		public static final int EXEC_TYPE_EXEC = 3;
		
		/**
		 * Scanner states for the conversion; 0 is the plain SQL state.
		 */
		private static final int STATUS_SINGLELINE_COMMENT = 1;
		private static final int STATUS_MULTILINE_COMMENT = 2;
		private static final int STATUS_SINGLELINE_HINT = 3;
		private static final int STATUS_MULTILINE_HINT = 4;
		private static final int STATUS_STRING_PARAM = 5;
		private static final int STATUS_NUMBER_PARAM = 6;
		private static final int STATUS_PARAM_NAME = 7;
		private static final int STATUS_SQL_WORD = 8;
		
		private final String orgSql;
		private String pstmtSql = null;
		private int sqlType = TYPE_UNKNOWN;
		/**
		 * Bound values at zero-based positions, with null for positions never set.
		 */
		private ArrayList<String> pStmtValues = new ArrayList<String>(50);
		/**
		 * Inline literals in text order, with a null entry for each '?' so bound values can be
		 * slotted in later.
		 */
		private ArrayList<String> stmtValues = new ArrayList<String>(50);
		/**
		 * Cached merge result from getAllParameters.
		 */
		private ArrayList<String> allValues = null;
		private AgentConfig config = AgentConfig.getConfig();

		public SqlMeta(StmtObjInfo stmt, String sql) {
			this.orgSql = sql;
			// Callable statements are classified as procedures up front, so keyword scanning never
			// overrides them.
			if (stmt.stmtType == STMT_TYPE.cstmt)
				this.sqlType = SQL_TYPE_PROCEDURE;
		}

		@Deprecated
		private final String convertPstmtStyleSql(String orignalSql) {
			if (orignalSql == null) return null;
			// 다음 문자 참조가 끝을 넘지 않도록 공백을 덧붙인다.
			orignalSql = orignalSql + " ";
			int sqlParamIdx = 0;
			int sqlLength = orignalSql.length();
			StringBuilder newQuery = new StringBuilder();
			StringBuilder sqlWord = new StringBuilder();
			char nc;
			int status = 0;
			int begineIdx = 0;
			int idx = -1;
			
			while (++idx < sqlLength) {
				char c = orignalSql.charAt(idx);
				
				switch (status) {
				case STATUS_SINGLELINE_COMMENT:
					if (c == '\n') {
						status = 0;
						begineIdx = idx+1;
					}
					break;
				case STATUS_MULTILINE_COMMENT:
					if (c == '*') {
						nc = orignalSql.charAt(idx+1);
						if (nc == '/') {
							status = 0;
							idx++;
							begineIdx = idx+1;
						}
					}
					break;
				case STATUS_SINGLELINE_HINT:
					if (c == '\n') {
						status = 0;
					}
					break;
				case STATUS_MULTILINE_HINT:
					if (c == '*') {
						nc = orignalSql.charAt(idx+1);
						if (nc == '/') {
							status = 0;
							idx++;
						}
					}
					break;
				case STATUS_STRING_PARAM:
					if (c == '\'') {
						nc = orignalSql.charAt(idx+1);
						if (nc != '\'') {
							this.setStmtParam(sqlParamIdx++, orignalSql.substring(begineIdx, idx+1));
							status = 0;
							begineIdx = idx+1;
							continue;
						} else {
							idx++;
						}
					}
					break;
				case STATUS_NUMBER_PARAM:
					if ((c >= 48 && c <= 57) || c == '.') {
					} else {
						this.setStmtParam(sqlParamIdx++, orignalSql.substring(begineIdx, idx));
						status = 0;
						begineIdx = idx;
						continue;
					}
					break;
				case STATUS_PARAM_NAME:
					if ((c >= 48 && c <= 57) || (c >= 97 && c <= 122) || (c >= 65 && c <= 90) || c == '_') {
					} else {
						status = 0;
						continue;
					}
					break;
				case STATUS_SQL_WORD:	//analyze sql
					// Character 체크를 좀더 정교화 할 필요 있음. a-zA-z 이거 외는 예외처리 해야함.)
					if ((c >= 97 && c <= 122) || (c >= 65 && c <= 90) ) {
						sqlWord.append(c);
					} else {
						status = 0;
						String word = sqlWord.toString();
						if (word.equalsIgnoreCase("select")) {
							this.sqlType = SQL_TYPE_SELECT;
						} else if (word.equalsIgnoreCase("insert")) {
							this.sqlType = SQL_TYPE_CREATE;
						} else if (word.equalsIgnoreCase("update")) {
							this.sqlType = SQL_TYPE_UPDATE;
						} else if (word.equalsIgnoreCase("delete")) {
							this.sqlType = SQL_TYPE_DELETE;
						}
						sqlWord.setLength(0);
						continue;
					}
					break;
				default:
					if (c == '*') {
						char pc = orignalSql.charAt(idx-1);
						if (pc == '/') {
							nc = orignalSql.charAt(idx+1);
							if (nc == '+') {
								status = STATUS_MULTILINE_HINT;
								idx++;
								continue;
							}
						
							newQuery.append(JDBCHelper.toFormattedSql(orignalSql.substring(begineIdx, idx-1)));
							status = STATUS_MULTILINE_COMMENT;
						}
						continue;
					}
					if (c == '-') {
						nc = orignalSql.charAt(idx+1);
						if (nc == '-') {
							nc = orignalSql.charAt(idx+2);
							if (nc == '+') {
								status = STATUS_SINGLELINE_HINT;
								idx += 2;
								continue;
							}
							newQuery.append(JDBCHelper.toFormattedSql(orignalSql.substring(begineIdx, idx)));
							status = STATUS_SINGLELINE_COMMENT;
							idx++;
						}
						continue;
					}
					if (c == '?') {
						this.setStmtParam(sqlParamIdx++, null);
						continue;
					}
					if (c == '\'') {
						newQuery.append(JDBCHelper.toFormattedSql(orignalSql.substring(begineIdx, idx)));	
						newQuery.append("?");
						status = STATUS_STRING_PARAM;
						begineIdx = idx;
						continue;
					}
					if (c >= 48 && c <= 57) {
						char pc = orignalSql.charAt(idx-1);
						if (pc == ' ') {
							newQuery.append(JDBCHelper.toFormattedSql(orignalSql.substring(begineIdx, idx)));	
							newQuery.append("?");
							status = STATUS_NUMBER_PARAM;
							begineIdx = idx;
							continue;
						} else if (pc == '-') {
							newQuery.append(JDBCHelper.toFormattedSql(orignalSql.substring(begineIdx, idx-1)));	
							newQuery.append("?");
							status = STATUS_NUMBER_PARAM;
							begineIdx = --idx;
							continue;
						} else if ((pc >= 97 && pc <= 122) || (pc >= 65 && pc <= 90) || pc == '_') {
							status = STATUS_PARAM_NAME;
							continue;
						} else {
							newQuery.append(JDBCHelper.toFormattedSql(orignalSql.substring(begineIdx, idx)));	
							newQuery.append("?");
							status = STATUS_NUMBER_PARAM;
							begineIdx = idx;
							continue;
						}
					}
					
					if (this.sqlType == TYPE_UNKNOWN && ((c >= 97 && c <= 122) || (c >= 65 && c <= 90) )) {
						// sql 의 처음에 단어가 나타났을 경우. 즉 Alias 없이 insert into tbl 과 같이 들어오는 경우.
						status = STATUS_SQL_WORD;
						sqlWord.append(c);
						continue;
					}
					break;
				}
			}
			
			// sql rtype가 비어있는 경우 sql 변환시 한번 싹 처리한다.
			if (sqlWord.length() > 0) {
				String word = sqlWord.toString();
				if (word.equalsIgnoreCase("select")) {
					this.sqlType = SQL_TYPE_SELECT;
				} else if (word.equalsIgnoreCase("insert")) {
					this.sqlType = SQL_TYPE_CREATE;
				} else if (word.equalsIgnoreCase("update")) {
					this.sqlType = SQL_TYPE_UPDATE;
				} else if (word.equalsIgnoreCase("delete")) {
					this.sqlType = SQL_TYPE_DELETE;
				}
			}
			
			if (status != STATUS_SINGLELINE_COMMENT) {
				newQuery.append(JDBCHelper.toFormattedSql(orignalSql.substring(begineIdx, sqlLength)));	
			}
			return newQuery.toString();
		}

		/**
		 * If the type is still unknown, runs the conversion, whose keyword scan sets sqlType; once
		 * the conversion is cached and found no keyword, the type stays unknown.
		 */
		public int getSqlType() {
			if (this.sqlType != TYPE_UNKNOWN) return this.sqlType;
			this.getConvertedPstmtStyleSql();
			return this.sqlType;
		}

		/**
		 * Scans the SQL once as a state machine, copying plain text through
		 * JDBCHelper.toFormattedSql and replacing each quoted string or numeric literal with '?'
		 * while recording it in stmtValues. begineIdx marks the start of text not yet copied; each
		 * state change flushes that span. For example, select * from t where id = 10 and n =
		 * 'a''b' records 10 and 'a''b' (quotes kept) and outputs text with ? in their places.
		 * Comments are copied only when includeComment is true.
		 */
		private final String convertPstmtStyleSqlWithComment(String orignalSql, boolean includeComment) {
			if (orignalSql == null) return null;
			// 다음 문자 참조가 끝을 넘지 않도록 공백을 덧붙인다.
			orignalSql = orignalSql + " ";
			int sqlParamIdx = 0;
			int sqlLength = orignalSql.length();
			StringBuilder newQuery = new StringBuilder();
			StringBuilder sqlWord = new StringBuilder();
			char nc;
			int status = 0;
			int begineIdx = 0;
			int idx = -1;
			
			while (++idx < sqlLength) {
				char c = orignalSql.charAt(idx);
				
				switch (status) {
				// The newline itself is always emitted so the following SQL stays on its own line.
				case STATUS_SINGLELINE_COMMENT:
					if (c == '\n') {
						if (includeComment) newQuery.append(orignalSql.substring(begineIdx, idx));
						newQuery.append("\n");
						status = 0;
						begineIdx = idx+1;
					}
					break;
				case STATUS_MULTILINE_COMMENT:
					if (c == '*') {
						nc = orignalSql.charAt(idx+1);
						if (nc == '/') {
							// Copies the whole comment from the opening slash through the closing
							// slash.
							if (includeComment) newQuery.append(orignalSql.substring(begineIdx, idx+2));
							status = 0;
							idx++;
							begineIdx = idx+1;
						}
					}
					break;
				// Hint text is not dropped: begineIdx still points before it, so it is copied with
				// the next span.
				case STATUS_SINGLELINE_HINT:
					if (c == '\n') {
						status = 0;
					}
					break;
				case STATUS_MULTILINE_HINT:
					if (c == '*') {
						nc = orignalSql.charAt(idx+1);
						if (nc == '/') {
							status = 0;
							idx++;
						}
					}
					break;
				case STATUS_STRING_PARAM:
					if (c == '\'') {
						nc = orignalSql.charAt(idx+1);
						// A doubled quote is an escaped quote inside the literal and is stepped
						// over; a single quote closes it and the literal, quotes included, is
						// recorded.
						if (nc != '\'') {
							this.setStmtParam(sqlParamIdx++, orignalSql.substring(begineIdx, idx+1));
							status = 0;
							begineIdx = idx+1;
							continue;
						} else {
							idx++;
						}
					}
					break;
				case STATUS_NUMBER_PARAM:
					if ((c >= 48 && c <= 57) || c == '.') {
					} else {
						// Because of continue, the character that ends the number is not examined
						// by the plain-state branch; it simply stays in the pending span.
						this.setStmtParam(sqlParamIdx++, orignalSql.substring(begineIdx, idx));
						status = 0;
						begineIdx = idx;
						continue;
					}
					break;
				// Digits after a letter or underscore belong to an identifier such as col1, so the
				// rest of it is skipped without replacement.
				case STATUS_PARAM_NAME:
					if ((c >= 48 && c <= 57) || (c >= 97 && c <= 122) || (c >= 65 && c <= 90) || c == '_') {
					} else {
						status = 0;
						continue;
					}
					break;
				case STATUS_SQL_WORD:	//analyze sql
					// Character 체크를 좀더 정교화 할 필요 있음. a-zA-z 이거 외는 예외처리 해야함.)
					if ((c >= 97 && c <= 122) || (c >= 65 && c <= 90) ) {
						sqlWord.append(c);
					} else {
						// Keyword map: insert counts as create. Any other word leaves the type
						// unknown, so the next word is tried; with x as (select ...) ends as
						// select.
						status = 0;
						String word = sqlWord.toString();
						if (word.equalsIgnoreCase("select")) {
							this.sqlType = SQL_TYPE_SELECT;
						} else if (word.equalsIgnoreCase("insert")) {
							this.sqlType = SQL_TYPE_CREATE;
						} else if (word.equalsIgnoreCase("update")) {
							this.sqlType = SQL_TYPE_UPDATE;
						} else if (word.equalsIgnoreCase("delete")) {
							this.sqlType = SQL_TYPE_DELETE;
						}
						sqlWord.setLength(0);
						continue;
					}
					break;
				default:
					if (c == '*') {
						char pc = orignalSql.charAt(idx-1);
						if (pc == '/') {
							nc = orignalSql.charAt(idx+1);
							if (nc == '+') {
								status = STATUS_MULTILINE_HINT;
								idx++;
								continue;
							}
						
							newQuery.append(JDBCHelper.toFormattedSql(orignalSql.substring(begineIdx, idx-1)));
							status = STATUS_MULTILINE_COMMENT;
							begineIdx = idx-1;
						}
						continue;
					}
					// '--+' opens a single-line hint and other '--' a comment; a lone '-' stays in
					// the text.
					if (c == '-') {
						nc = orignalSql.charAt(idx+1);
						if (nc == '-') {
							char nnc = orignalSql.charAt(idx+2);
							if (nnc == '+') {
								status = STATUS_SINGLELINE_HINT;
								idx += 2;
								continue;
							}
							newQuery.append(JDBCHelper.toFormattedSql(orignalSql.substring(begineIdx, idx)));
							status = STATUS_SINGLELINE_COMMENT;
							begineIdx = idx;
							idx++; 
						}
						continue;
					}
					// The '?' stays in the text; a null slot reserves its position among the
					// literals for getAllParameters.
					if (c == '?') {
						this.setStmtParam(sqlParamIdx++, null);
						continue;
					}
					if (c == '\'') {
						newQuery.append(JDBCHelper.toFormattedSql(orignalSql.substring(begineIdx, idx)));	
						newQuery.append("?");
						status = STATUS_STRING_PARAM;
						begineIdx = idx;
						continue;
					}
					// A digit after a space, '-', or any non-identifier character starts a numeric
					// literal; after '-' the span starts at the sign, so -5 is recorded with its
					// minus.
					if (c >= 48 && c <= 57) {
						char pc = orignalSql.charAt(idx-1);
						if (pc == ' ') {
							newQuery.append(JDBCHelper.toFormattedSql(orignalSql.substring(begineIdx, idx)));	
							newQuery.append("?");
							status = STATUS_NUMBER_PARAM;
							begineIdx = idx;
							continue;
						} else if (pc == '-') {
							newQuery.append(JDBCHelper.toFormattedSql(orignalSql.substring(begineIdx, idx-1)));	
							newQuery.append("?");
							status = STATUS_NUMBER_PARAM;
							begineIdx = idx-1;
							continue;
						} else if ((pc >= 97 && pc <= 122) || (pc >= 65 && pc <= 90) || pc == '_') {
							status = STATUS_PARAM_NAME;
							continue;
						} else {
							newQuery.append(JDBCHelper.toFormattedSql(orignalSql.substring(begineIdx, idx)));	
							newQuery.append("?");
							status = STATUS_NUMBER_PARAM;
							begineIdx = idx;
							continue;
						}
					}
					
					// Keywords are only collected while the type is unknown; after classification
					// letters are plain text.
					if (this.sqlType == TYPE_UNKNOWN && ((c >= 97 && c <= 122) || (c >= 65 && c <= 90) )) {
						// sql 의 처음에 단어가 나타났을 경우. 즉 Alias 없이 insert into tbl 과 같이 들어오는 경우.
						status = STATUS_SQL_WORD;
						sqlWord.append(c);
						continue;
					}
					break;
				}
			}
			
			// sql rtype가 비어있는 경우 sql 변환시 한번 싹 처리한다.
			if (sqlWord.length() > 0) {
				String word = sqlWord.toString();
				if (word.equalsIgnoreCase("select")) {
					this.sqlType = SQL_TYPE_SELECT;
				} else if (word.equalsIgnoreCase("insert")) {
					this.sqlType = SQL_TYPE_CREATE;
				} else if (word.equalsIgnoreCase("update")) {
					this.sqlType = SQL_TYPE_UPDATE;
				} else if (word.equalsIgnoreCase("delete")) {
					this.sqlType = SQL_TYPE_DELETE;
				}
			}
			
			// When the SQL ends inside a '--' comment with no newline, the pending span holds only
			// that comment and is not copied, even with includeComment.
			if (status != STATUS_SINGLELINE_COMMENT) {
				newQuery.append(JDBCHelper.toFormattedSql(orignalSql.substring(begineIdx, sqlLength)));	
			}
			return newQuery.toString();
		}

		/**
		 * Each null slot in stmtValues takes the next bound value in order, and leftover bound
		 * values are appended: literals [5, null] and bound [x] give [5, x]. The merge writes into
		 * stmtValues itself, so getStmtParamValues afterwards sees the merged list. The result is
		 * cached; on failure it logs and returns null.
		 */
		private ArrayList<String> getAllParameters() {
			if (allValues != null) return allValues;
			try {
				this.getConvertedPstmtStyleSql();
				// With no bound values, the literal list itself, null slots included, is cached
				// and returned.
				if (pStmtValues.size() == 0) {
					// pstmt 파라메터가 없는 경우는 그냥 stmt 파라메터를 리턴함. 
					allValues = stmtValues;
					return stmtValues;
				} else if (stmtValues.size() == 0) {
					// stmt 파라메터가 없는 경우는 그냥 pstmt 파라메터를 리턴함. 
					allValues = pStmtValues;
					return allValues;
				} else {
					int stmtIdx=0, pstmtIdx=0, stmtCnt = stmtValues.size(), pstmtCnt = pStmtValues.size();
					for (; stmtIdx<stmtCnt; stmtIdx++) {
						Object value = stmtValues.get(stmtIdx);
						if (value == null && pstmtIdx < pstmtCnt) {
							// pstmt 파라메터를 stmt 파라메터 인덱스에 맞춰서 집어 넣는다.
							stmtValues.set(stmtIdx, pStmtValues.get(pstmtIdx++));
						}
					}
					for (; pstmtIdx<pstmtCnt;++stmtIdx) {
						if (stmtIdx>stmtValues.size())  {
							break;
						}
						// 그 이후는 pstmt 파라메터의 끝까지 add 해준다.
						stmtValues.add(stmtIdx, pStmtValues.get(pstmtIdx++));
					}
					allValues = stmtValues;
				}
			} catch (Throwable t) {
				logger.error("extraction failed. {} sql = {}, cvt-sql = {}, stmt-param = {}, pstmt-param = {}", t.getMessage(), orgSql, pstmtSql, stmtValues.size(), pStmtValues.size());
				logger.error("extraction failed", t);
			}
			return allValues;
		}
		
		/**
		 * Its side effects on stmtValues and sqlType happen only on the conversion that gets
		 * cached; traceSqlComments decides whether comments are kept.
		 */
		public String getConvertedPstmtStyleSql() {
			if (pstmtSql == null) {
				pstmtSql = this.convertPstmtStyleSqlWithComment(orgSql, this.config.traceSqlComments);
			}
			return pstmtSql;
		}
		public String getOrgSql() {
			return this.orgSql;
		}

		public ArrayList<String> getPStmtParamValues() {
			return pStmtValues;
		}
		
		public ArrayList<String> getStmtParamValues() {
			return stmtValues;
		}

		
		/**
		 * Takes a JDBC 1-based index and stores at index-1, padding with nulls: on an empty list,
		 * index 3 adds null, null, then the value at position 2. A repeated index overwrites. The
		 * value is rendered by StringUtil.sqlParam2String within paramLengthLimit.
		 */
		public void setPstmtParam(int pstmtIdx, Object o)  {
			final String str = StringUtil.sqlParam2String(o, config.paramLengthLimit);
			pstmtIdx -= 1;
			final int pstmtSize = this.pStmtValues.size();
			if (	pstmtSize == pstmtIdx) {
				this.pStmtValues.add(str);
			} else if (pstmtSize > pstmtIdx) {
				this.pStmtValues.set(pstmtIdx, str);
			} else {
				for (int i=pstmtSize;i<pstmtIdx; i++) {
					pStmtValues.add(null);
				}
				this.pStmtValues.add(str);
			}
		}

		/**
		 * Same padding and overwrite rule as setPstmtParam, but the index is already zero-based.
		 */
		private void setStmtParam(int index, String str) {
			final int stmtSize = this.stmtValues.size();
			if (	stmtSize == index) {
				this.stmtValues.add(str);
			} else if (stmtSize > index) {
				this.stmtValues.set(index, str);
			} else {
				for (int i=stmtSize;i<index; i++) {
					stmtValues.add(null);
				}
				this.stmtValues.add(str);
			}
		}
	}

	public int getExecutingCount() {
		super.gc();
		return executingCount.get();
	}

	/**
	 * With reset, returns the peak and sets it to 0 until the next setExecute raises it to the
	 * count at that moment.
	 */
	public int getMaxExecutingCount(boolean reset) {
		if (reset) return maxExecutingCount.getAndSet(0);
		return maxExecutingCount.get();
	}
	
	/**
	 * Counts statements currently executing by SQL type, with the index layout of
	 * executedSqlCountByType. Types still unknown after lazy classification are not counted, and
	 * an executing entry without SqlMeta is logged.
	 */
	public int[] getActiveCountBySqlType() {
		super.gc();
		int[] actSqlCnt = new int[5];
		WeakReference<Object>[] objRefs = super.toArray();
		for (WeakReference<Object> objRef : objRefs) {
			if (objRef != null) {
				StmtObjInfo meta = (StmtObjInfo) objRef;
				if (meta.executing) {
					if (meta.sqlMeta != null) {
						int sqlType = meta.sqlMeta.getSqlType();						
						switch (sqlType) {
						case SqlMeta.SQL_TYPE_CREATE: actSqlCnt[0]++;break;
						case SqlMeta.SQL_TYPE_SELECT: actSqlCnt[1]++;break;
						case SqlMeta.SQL_TYPE_UPDATE: actSqlCnt[2]++;break;
						case SqlMeta.SQL_TYPE_DELETE: actSqlCnt[3]++;break;
						case SqlMeta.SQL_TYPE_PROCEDURE: actSqlCnt[4]++;break;
						}
					} else {
						LogUtil.shouldNotHappen(logger, "No sql meta. trid: {} app: {}", meta.crTrId, meta.crAppName)	;
					}
				}
			}
		}
		return actSqlCnt;
	}	
	
	/**
	 * Called only under the singleton's monitor from setExecuted; unknown types are not counted.
	 */
	private void addExcutedCountBySqlType(SqlMeta meta) {
		int sqlType = meta.getSqlType();
		switch (sqlType) {
		case SqlMeta.SQL_TYPE_CREATE: executedSqlCountByType[0]++;break;
		case SqlMeta.SQL_TYPE_SELECT: executedSqlCountByType[1]++;break;
		case SqlMeta.SQL_TYPE_UPDATE: executedSqlCountByType[2]++;break;
		case SqlMeta.SQL_TYPE_DELETE: executedSqlCountByType[3]++;break;
		case SqlMeta.SQL_TYPE_PROCEDURE: executedSqlCountByType[4]++;break;
		}
	}
	
	/**
	 * Without reset, returns the live array that later executions keep updating; with reset,
	 * returns the old array and installs a fresh one, so the caller holds a fixed snapshot.
	 */
	public synchronized int[] getCallCountBySqlType(boolean reset) {
		int[] sqlCnt = executedSqlCountByType;
		if (reset) executedSqlCountByType = new int[5];
		return sqlCnt;
	}

	/**
	 * Reports only when traceStmtNotClosed is set; a reference that is not a StmtObjInfo is logged
	 * instead.
	 */
	@Override
	public void onLeak(ResourceMeter.ResourceReference<Object> resRef) {
		if (!AgentConfig.getConfig().traceStmtNotClosed) return;
		if (resRef == null) return;
		try {
			sendIssue((StmtObjInfo)resRef);
		} catch (ClassCastException e) {
			LogUtil.shouldNotHappen(logger, "invalid resource type. {}", e.getMessage());
		}
		
	}

	/**
	 * Does nothing once Bpm reports the issue limit exceeded. The transaction id is added only
	 * when positive and the application name is resolved. Any error while building or sending is
	 * logged, not rethrown, so it does not reach the caller of onLeak.
	 */
	private void sendIssue(StmtObjInfo info) {
		try {
			if (Bpm.instance.exceededIssueLimit()) return;
			GPB.Issue.Builder issue = GPB.Issue.newBuilder()
					.setId(Bpm.instance.ig2.newId())
					.setOccurredAt(System.currentTimeMillis())
					.setType(GPB.IssueType.unclosedJdbcStmt)
					.setStacktrace(StringUtil.getFilteredStack(info.stack, "com.zentenia", AgentConfig.getConfig().stackDepthLimit))
					.setClassName(StringUtil.getString(info.clazz.getName()))
					.setSql(info.getSql());
			if (info.crAppName != null) {
				issue.setAppName(info.crAppName.toString());
				if (info.crTrId > 0 && info.crAppName.isResolved()) {
					issue.setTrId(info.crTrId);
				}
			}
			Bpm.instance.onIssue(issue);
		} catch (Throwable t) {
			logger.error("Internal Error", t);
		}
	}

	/**
	 * Returns the accumulated milliseconds; with reset, starts the next period at 0 under the same
	 * monitor as setExecuted.
	 */
	public synchronized long getSqlElpsedTime(boolean reset) {
		long rtn = sqlElpasedTime;
		if (reset) sqlElpasedTime = 0;
		return rtn;
	}
}
