package com.zentenia.bpmagent.jdbc;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.Bpm;
import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.java.util.HashMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * <p>File Name : JDBCHelper.java</p>
 * <p>File Info : SQL 포매팅 기능을 제공하고 Database 내부 클래스를 호출한다</p>
 */
public class JDBCHelper {

    /** SQL 포매팅에 사용하는 단어 */
    private static final String space = " ";
    private static final String leftParentheses = "(";
    private static final String rightParentheses = ")";
    private static final String fromClause = "\n  FROM ";
    private static final String whereClause = "\n WHERE ";
    private static final String andClause = "\n   AND ";
    private static final String orderByClause = "\n ORDER BY ";
    private static final String groupByClause = "\n GROUP BY ";
    private static final String subSelectClauseR = "\n       (SELECT";

    /** SQL Formatting에 사용하는 패턴 */
    private static final Pattern pSpace 			 = Pattern.compile(" +");
    private static final Pattern pWhiteSpace 		 = Pattern.compile("\\s+");
    private static final Pattern leftP      		 = Pattern.compile("\\( +");
    private static final Pattern rightP     		 = Pattern.compile(" +\\)");
    private static final Pattern pFrom      		 = Pattern.compile("(?i) FROM ");
    private static final Pattern pWhere     		 = Pattern.compile("(?i) WHERE ");
    private static final Pattern pAnd       		 = Pattern.compile("(?i) AND ");
    private static final Pattern pOrder     		 = Pattern.compile("(?i) ORDER BY ");
    private static final Pattern pGroup     		 = Pattern.compile("(?i) GROUP BY ");
    private static final Pattern pSub       		 = Pattern.compile("(?i)\\(SELECT");

    /** SQL Formatting의 레벨을 저장한다 */
    private static final int level = AgentConfig.getConfig().sqlFormattingLevel;

    /** 데이터베이스 ID 설정(오라클, MYSQL) */
    private static final String ORACLE_PKG_PREFIX = "oracle.";
    private static final String MYSQL_PKG_PREFIX = "com.mysql.";
    private static boolean traceOracleConnId = true;
    private static boolean traceMysqlConnId = true;

    /**
     * <pre>
     * <b>기능 : </b>
     * SQL Formatting 작업을 지원한다.
     * <b>프로세스 : </b>
     * Int형 변수가 받는 1, 2, 3 값에 따른 포매팅 작업을 지원한다.
     * 0과 그 외에는 원본 SQL을 그대로 반환한다.
     * </pre>
     * @param rawSql Formatting 작업 대상 스트링 객체
     * @return Formatting 작업된 스트링 객체
     */
    public static String toFormattedSql(String rawSql) {
        // The level is read once when the class loads, so changing sqlFormattingLevel later has no
        // effect. Values other than 1 to 3 return rawSql unchanged. A null rawSql comes back as-is
        // at level 0; any other level throws from matcher.
        switch (level) {
        case 0:
            // No Formatting
            return rawSql;
        case 1:
            // Level 1 only collapses runs of spaces; tabs and newlines stay.
            return pSpace.matcher(rawSql).replaceAll(space);
        case 2:
            return pWhiteSpace.matcher(rawSql).replaceAll(space);
        case 3:
            String sql = rawSql;

            // Whitespace is collapsed first because every keyword pattern below expects exactly
            // one space on each side.
            sql = pWhiteSpace.matcher(sql).replaceAll(space);
            // Spaces after "(" are dropped so that "( select" becomes "(SELECT" and pSub can match
            // it.
            sql = leftP.matcher(sql).replaceAll(leftParentheses);
            sql = rightP.matcher(sql).replaceAll(rightParentheses);
            // From here on the whole statement, string literals included, is upper case. Example:
            // "select a  from t where x=1 and y=2" becomes "SELECT A\n  FROM T\n WHERE X=1\n   AND
            // Y=2".
            sql = pFrom.matcher(sql.toUpperCase()).replaceAll(fromClause);
            sql = pWhere.matcher(sql).replaceAll(whereClause);
            sql = pAnd.matcher(sql).replaceAll(andClause);
            sql = pOrder.matcher(sql).replaceAll(orderByClause);
            sql = pGroup.matcher(sql).replaceAll(groupByClause);
            // The "(" is kept and moved to a new indented line before SELECT.
            sql = pSub.matcher(sql).replaceAll(subSelectClauseR);

            return sql;
        }

        return rawSql;
    }

    /**
     * Entries are keyed by class only, and a null value is cached as well.
     */
    private static final Map<Class<?>, Method> methodMap = new HashMap<Class<?>, Method>();
    private static final Map<Class<?>, Field> fieldMap   = new HashMap<Class<?>, Field>();

    /**
     * <pre>
     * <b>기능 : </b>
     * 커넥션 클래스에서 이름으로 메소드를 찾는다.
     * <b>프로세스 : </b>
     * 파라미터 클래스가 methodMap에 있을 경우 캐시된 메소드 객체(또는 null)를 반환하고
     * 없을 경우 상위 클래스까지 메소드를 찾아 캐시한 뒤 반환한다.
     * </pre>
     * @param cls 커넥션 클래스 객체
     * @param name 찾을 메소드 이름
     * @return 메소드 객체
     * @throws Exception
     */
    private static Method getMethod(Class<?> cls, String name) throws Exception {
        // NoSuchMethodException 에 대한 Exception 처리를 최소화하기 위해 캐시를 사용한다.
        if (methodMap.containsKey(cls)) {
            return methodMap.get(cls);
        }

        Method method = null;
        // getDeclaredMethod only sees methods declared on that exact class, so superclasses are
        // searched up to Object.
        for (Class<?> loopCls = cls; loopCls != null; loopCls = loopCls.getSuperclass()) {
            try {
                method = loopCls.getDeclaredMethod(name);
            }
            catch (NoSuchMethodException nsme) {
            }
            catch (Exception e) {
                // Other lookup failures propagate and nothing is cached, so the next call tries
                // again.
                throw e;
            }

            if (method != null) {
                // Needed for non-public methods; the accessible method is cached for this class.
                method.setAccessible(true);
                methodMap.put(cls, method);
                return method;
            }
        }

        methodMap.put(cls, null);
        return null;
    }

    /**
     * <pre>
     * <b>기능: </b>
     * DB type에 따른 Connection ID 값을 반환한다
     * <b>프로세스: </b>
     * ORACLE과 MYSQL에 따라 Id를 가져오기 위한 traceConnID 값을 확인하고
     * 해당 세션 아이디 값을 반환한다
     * </pre>
     * @param driverConn 드라이버 커넥션 객체
     * @return Connection ID 값
     */
    public static final long getConnectionId(Connection driverConn) {
        // Dispatch is by the driver class's package name. Any other driver, or a type whose
        // tracing was turned off, gives -1.
        final String connClsNm = driverConn.getClass().getName();
        long connId = -1;

        if (connClsNm.startsWith(ORACLE_PKG_PREFIX)) {
            if (traceOracleConnId) {
                connId = ORACLE.getConnectionId(driverConn);
            }
        } else if (connClsNm.startsWith(MYSQL_PKG_PREFIX)) {
            if (traceMysqlConnId) {
                connId = MYSQL.getConnectionId(driverConn);
            }
        }

        return connId;
    }

    /**
     * <pre>
     * <b>기능 : </b>
     * Oracle에 접근하여 커넥션 정보를 가져온다
     * <b>프로세스 : </b>
     * 커넥션이 NULL이거나 메소드 정보를 가져오지 못하면 -1을 반환한다
     * 그렇지 않을 경우 reflection 작업을 진행한다
     * </pre>
     */
    public static final class ORACLE {
        private ORACLE() {}

        /**
         * @param conn 커넥션 객체
         * @return 오라클 세션 아이디를 반환한다
         */
        public static final long getConnectionId(Connection conn) {            
            if (conn == null) {
                return -1;
            }

            try {
                // Use reflection to get the connection's getSessionId method.
                Method method = getMethod(conn.getClass(), "getSessionId");
                if (method == null) {
                    return -1;
                }
                // The result is cast to Integer and widened to long. A different return type
                // throws, which turns Oracle ID tracing off.
                return (Integer) method.invoke(conn);
            }
            catch (Exception e) {
                // This static flag is only ever cleared, so one failure stops Oracle ID collection
                // for every connection from then on.
                traceOracleConnId = false;
                Logger logger = Bpm.instance.getLogger();
                logger.error("[JDBC] do not collect connection ID. type: {} cause: {}", "oracle", e.getMessage());
            }

            return -1;
        }
    }

    /**
     * <pre>
     * <b>기능 : </b>
     * Mysql에 접근하여 커넥션 정보를 가져온다
     * <b>프로세스 : </b>
     * 커넥션이 NULL이거나 커넥션 정보를 가져오지 못하면 -1을 반환한다
     * 그렇지 않을 경우 reflection 작업을 진행한다
     * </pre>
     */
    public static final class MYSQL {
        private MYSQL() {}

        /**
         * @param conn 커넥션 객체
         * @return MYSQL 세션 아이디를 반환한다
         */
        public static final long getConnectionId(Connection conn) {
            if (conn == null) {
                return -1;
            }

            try {
                // Use reflection to get the connection's getId method.
                Method method = getMethod(conn.getClass(), "getId");
                if (method == null) {
                    return -1;
                } else {
                    // The result must be a Long. Any other type throws, which turns MySQL ID
                    // tracing off.
                    return (Long) method.invoke(conn);
                }
            } catch (Exception e) {
                traceMysqlConnId = false;
                Logger logger = Bpm.instance.getLogger();
                logger.error("[JDBC] do not collect connection ID. type: {} cause: {}", "mysql", e.getMessage());
            }

            return -1;
        }
        /**
         * <pre>
         * <b>기능 : </b>
         * 전달받은 객체를 매개변수로 사용하여 MYSQL의 접속 아이디를 반환하는 메소드
         * <b>프로세스 : </b>
         * 전달받은 객체의 필드 정보를 가져와 접속 아이디를 반환한다
         * </pre>
         * @param stmt 전달받은 스테이트먼트 객체
         * @return 접속 아이디
         */
        public static final long getConnectionId(Statement stmt) {
            Field idField = null;
            // stmt must not be null, because getClass runs outside any try.
            final Class<?> stmtCls = stmt.getClass();

            // fieldMap(key: stmtCls, val: idField)
            try {
                // Only classes whose field was found are cached. A failure reading a cached field
                // is logged, then falls through to a fresh lookup below.
                if (fieldMap.containsKey(stmtCls)) {
                    idField = fieldMap.get(stmtCls);
                    if (idField == null){
                        return -1;
                    }
                    return idField.getLong(stmt);
                }
            } catch (Exception e) {
                traceMysqlConnId = false;
                Logger logger = Bpm.instance.getLogger();
                logger.error("[JDBC] do not collect connection ID. type: {} cause: {}", "mysql", e.getMessage());
            }

            // Use reflection to get the statement's connectionId field.
            for (Class<?> loopCls = stmtCls; loopCls != null; loopCls = loopCls.getSuperclass()) {
                try {
                    // The field is looked up on each superclass in turn. getLong also reads
                    // narrower integer fields by widening them.
                    idField = loopCls.getDeclaredField("connectionId");
                    idField.setAccessible(true);
                    // A class with no such field is not cached, so the walk is repeated on every
                    // call for it.
                    fieldMap.put(stmtCls, idField);
                    return idField.getLong(stmt);
                }
                catch (NoSuchFieldException nsme) {
                    continue;
                }
                catch (Exception e) {
                    traceMysqlConnId = false;
                    Logger logger = Bpm.instance.getLogger();
                    logger.error("[JDBC] do not collect connection ID. type: {} cause: {}", "mysql", e.getMessage());
                    return -1;
                }
            }

            return -1;
        }
    }
}
