/*
 * Provides one process-wide slot, instance, through which callers reach a concrete subclass of
 * this abstract class. Constructing any subclass stores it there, so the object built last is the
 * one reached. The rest of the class is a list of abstract hooks the subclass must implement, with
 * parameters and results mostly typed as plain Object, so the subclass does its own casting and
 * callers compile without the concrete types. Several hooks come in pairs: the first returns an
 * Object, and the second takes an Object parameter named stat, sometimes with a Throwable. Loading
 * the class also creates the shared thread group BPM_GROUP.
 */
package com.zentenia.bpmagent;

public abstract class BpmBase {
    /**
     * The superclass constructor runs before the subclass constructor body, so instance points at
     * the new object from the start of its construction. A second construction replaces the first,
     * and nothing checks for an existing value.
     */
    protected BpmBase() {
        instance = this;
    }

    /**
     * Null until some subclass is constructed, so any caller going through it must cope with null
     * before then. Because the field is public and not final, code outside the constructor can
     * also replace it.
     */
    public static BpmBase instance;

    /**
     * Returns an untyped value. end and endByException each take a stat argument of the same
     * Object type, so a caller can pass this result on to them.
     */
    public abstract Object start(Object name, Object arg, Object rintrcClass, Object stat);

    public abstract void end(Object interceptedClass, Object stat, Object thisObj);

    public abstract void endByException(Object stat, Throwable exception);

    public abstract void servletContextInitialized(Object ev);

    public abstract void exceptionInServletContextInitialized(Throwable exception, Object sc, Object obj);

    public abstract Object startServlet(Object obj, Object servletFullClassName);

    public abstract Object enterInclude(Object arg1, Object arg2);

    public abstract void exitInclude(Object stat, Throwable th);

    public abstract Object enterForward(Object arg1, Object arg2);

    public abstract void exitForward(Object stat, Throwable th);

    public abstract Object enterService(Object arg1, Object arg2);

    /**
     * The only hook here that declares a checked exception, so callers must handle or propagate
     * IOException, while exitInclude and exitForward cannot throw it.
     */
    public abstract void exitService(Object stat, Throwable th) throws java.io.IOException;

    public abstract void traceServletReqParameters(Object obj);

    public abstract Object getResWrapper(Object body);

    public abstract Object dataSourceGetConnection();

    public abstract void jdbcPoolCreated(Object p, Object o);

    public abstract void setJdbcObjectPool(Object arg1, Object arg2);

    public abstract Object poolGetConnection();

    public abstract Object poolGetConnectionEnd(Object arg1, Object arg2, boolean isWeblogic);

    public abstract Object driverConnection();

    public abstract void driverConnectionEnd(Object arg1, Object arg2, boolean is_inprocess);

    public abstract void connectionClose(Object conn);

    public abstract Object connectionCommit();

    public abstract Object connectionRollback();

    public abstract Object stmtCreate(Object obj, boolean batchType);

    public abstract Object stmtCreateEnd(Object result, Object sql, Object conn, Object obj, boolean batchType);

    public abstract void stmtClose(Object stmt);

    public abstract Object stmtExecute(Object arg1, Object arg2);

    public abstract Object stmtExecuted(Object arg1, Object arg2, boolean is_ret);

    public abstract void stmtExecutedByException(Object ex, Throwable th);

    public abstract Object stmtExecuteUpdate(Object arg1, Object arg2);

    public abstract Object stmtExecuteBatch(Object arg);

    public abstract Object stmtAddBatch(Object arg1, Object arg2);

    public abstract Object stmtExecuteQuery(Object arg1, Object arg2);

    public abstract Object stmtGetResultSet(Object arg);

    public abstract Object stmtGetResultSetEnd(Object ret, Object ex, boolean is_ret);

    public abstract Object stmtGetMoreResults1(Object arg);

    public abstract Object stmtGetMoreResults2(Object arg1, int arg2);

    public abstract Object pstmtCreate(Object obj, boolean batchType);

    public abstract void setPstmtParam(Object obj, int pos, Object val);

    public abstract Object cstmtCreate(Object contCall, boolean batchType);

    public abstract Object resultSetFetch(Object obj);

    public abstract void resultSetClose(Object obj);

    public abstract Object fileInputCreate(Object obj);

    public abstract void fileStreamClose(Object obj);

    public abstract Object fileOutputCreate(Object obj);

    public abstract void fileStreamCreated(Object ret, Object obj, Object h);

    public abstract void fileStreamAccess(Object obj);

    public abstract Object socketConnect();

    public abstract void socketConnected(Object ex, Object addr);

    /**
     * This hook and socketOutputCreated return concrete stream types rather than Object, so an
     * implementation must hand back an InputStream or OutputStream, or null, that the caller can
     * use directly.
     */
    public abstract java.io.InputStream socketInputCreated(Object ex, Object ret, Object arg);

    public abstract java.io.OutputStream socketOutputCreated(Object ex, Object ret, Object arg);

    public abstract Object socketClose(Object arg);

    public abstract void createdThrowable(Object obj);

    public abstract Object ejbBeanCall(String jndiKey, Object beanClazz);

    public abstract Object ejbLocalCall(String jndiKey, Object ctx);

    public abstract Object ejbRemoteCall(String jndiKey, Object ctx);

    public abstract Object ejbLocalHomeCall(String jndiKey, Object ctx);

    public abstract Object ejbRemoteHomeCall(String jndiKey, Object ctx);

    public abstract void createdThread(Object t);

    public abstract void startedThread(Object o);

    public abstract Object startSpringBean(String key, Object bean);

    public abstract Object startSpringComponent(String id, Object component);

    public abstract Object startSpringController(String id, Object controller);

    public abstract Object startSpringService(String id, Object service);

    public abstract Object startSpringRepository(String id, Object repository);

    public abstract Object transformSpringBean(Object origObj);

    public abstract Object startUserDefined(boolean isMonitor, boolean isConsole, boolean isBackground, String beanType, Object threadGroup);

    public abstract Object startUserDefinedWithStack(boolean isMonitor, boolean isConsole, boolean isBackground, String beanType, String name, Object threadGroup);

    public abstract void addObjToCollection(Object obj);

    public abstract void createdMBeanServer(Object mbeanServer);

    public abstract Object jndiLookup(Object arg);

    public abstract Object jndiLookupEnd(Object xr, Object arg2);

    public abstract void httpConnected(Object thisObj, Object addr);

    public abstract Object httpDisconnect(Object thisObj);

    public abstract Object httpGetContent(Object thisObj);

    public abstract void httpCreated(Object datasource, java.net.URL url);

    public abstract Object httpConnect(Object thisObj);

    public abstract Object httpClientExecute(Object arg1, Object arg2);

    public abstract Object httpClientExecuteMethod(Object arg1, Object arg2);

    public abstract Object httpRequestExecute(Object arg);

    public abstract void initAsyncFuture(Object future);

    public abstract Object startAsyncGetResult(Object future);

    public abstract void endAsyncGetResult(Object ext, Object data);

    public abstract Object tpCall(String call, String arg1, Object arg2);

    public abstract Object tpConnect(String call, Object arg2);

    public abstract Object tpSyncCall(String call, Object arg2);

    public abstract Object tpAsyncCall(String call, Object arg2);

    public abstract Object tpGetrply(Object arg);

    public abstract Object tpTerm(Object arg);

    public abstract void tpSvcCreated(Object svc, Object rqst);

    public abstract void tpSvcCreated2(Object rqst);

    public abstract Object sapCall(String call);

    public abstract Object sapConnect(Object arg);

    public abstract Object sapDisconnect(Object arg);

    public abstract Object sapExecute(Object arg);

    public abstract void sapConnectionCreated(Object d, Object ent);

    public abstract void createdSession(Object session);

    public abstract void destroyedSession(Object session);

    public abstract Object startBatchJob(Object clazz, String jobName, Object jobClazz);

    public abstract void setUUID(Object obj);

    public abstract void setGUID(Object obj);

    public abstract Object getLogger();

    /**
     * Under Java varargs rules, a call that passes only the format gets args as a zero-length
     * array rather than null. An explicit null array still arrives as null.
     */
    public abstract void debug(String format, Object... args);

    public abstract void info(String format, Object... args);

    public abstract void warn(String format, Object... args);

    public abstract void error(String format, Object... args);

    /**
     * The Throwable comes before the format because Java requires the varargs parameter to be
     * last.
     */
    public abstract void exception(Throwable ex, String format, Object... args);

    // Internal debug
    public abstract void internalDebug1(Object o);
    public abstract void internalDebug2();
    /**
     * internalDebug3 and internalDebug4 have the same four-Object signature and differ only by
     * name.
     */
    public abstract void internalDebug3(Object o1, Object o2, Object o3, Object o4);
    public abstract void internalDebug4(Object o1, Object o2, Object o3, Object o4);
    public abstract void internalDebug5(Object o);

    /**
     * Static initializers run in textual order, so this group exists before the static block below
     * configures it. Its parent is the thread group of the thread that first initializes this
     * class.
     */
    public static final ThreadGroup BPM_GROUP = new ThreadGroup("BPM");

    static {
        // This marks the group itself as a daemon group, which is not the same as making its
        // threads daemon threads; each thread's daemon flag is set separately.
        BPM_GROUP.setDaemon(true);
        // Caps priority for threads in the group. Thread.MAX_PRIORITY is 10, so a thread here that
        // calls setPriority(10) ends up at 9, while requests of 9 or less are kept as given.
        BPM_GROUP.setMaxPriority(9);
    }
}
