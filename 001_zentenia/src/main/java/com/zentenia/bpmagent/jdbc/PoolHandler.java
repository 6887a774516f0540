package com.zentenia.bpmagent.jdbc;

import com.zentenia.bpmagent.Bpm;
import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmcommon.Util;
import com.zentenia.suji.SujiUtil;

/**
 * <p>File Name : PoolHandler.java</p>
 * <p>File Info : 커넥션 풀 데이터소스 객체를 리소스로 추적한다</p>
 */
public class PoolHandler {
    /**
     * Both instances are captured when this class loads, so Bpm and UserConnPoolResMeter must be
     * initialized before that.
     */
    private static final Bpm bpm = Bpm.instance;
    private static final UserConnPoolResMeter usrConnPoolMeter = UserConnPoolResMeter.instance;

    /**
     * <pre>
     * <b>기능: </b>
     * ConnectionPool 데이터소스 객체를 리소스로 등록한다
     * <b>프로세스: </b>
     * 설정에 따라 분기한다
     * ~.BasicDataSource 클래스에서 생성된 PoolingDataSource 객체는 중복이므로 등록하지 않는다
     * 그렇지 않을경우 메타 객체를 등록하고 풀 객체를 설정한다
     * </pre>
     * @param ds 데이터 소스 객체
     * @param pool 풀 객체
     */
    public static void doPoolCreate(Object ds, Object pool) {
        if (! AgentConfig.getConfig().traceJdbcConn) {
            return;
        }

        // BasicDataSource 내에서 생성된 PoolingDataSource는 중복 풀이므로 제외한다.
        if (ds.getClass().getSimpleName().equals("PoolingDataSource")) {

            // A null caller does not exclude the pool; only a BasicDataSource caller does.
            String caller = Util.Reflection.getCallerClass(3);
            if (caller != null && caller.endsWith(".BasicDataSource")) {
                bpm.debug("[JDBC_CONN_POOL] duplicate dbcp pool detection. excludes resources. {}", SujiUtil.objShortInfo(ds));
                return;
            }
        }

        // addResource may return null, in which case the pool is not attached.
        UserConnPoolResMeter.PoolObjRefer meta = usrConnPoolMeter.addResource(ds);
        if(meta != null) {
            meta.setObjectPool(pool);
        }
    }

    /**
     * <pre>
     * <b>기능: </b>
     * 등록된 데이터 소스 메타 객체에 풀 객체를 설정하기 위한 메소드
     * <b>프로세스: </b>
     * 설정에 따라 분기한다
     * 그렇지 않을 경우 등록된 dbcp 메타 객체에 풀 객체를 설정한다.
     * </pre>
     * @param ds 기본 커넥션 데이터 객체
     * @param pool 풀 객체
     */
    public static void doSetPoolObject(Object ds, Object pool) {
        // A null pool is ignored so it never replaces one already attached.
        if (! AgentConfig.getConfig().traceJdbcConn || pool == null) {
            return;
        }

        Object metaObj = usrConnPoolMeter.getResource (ds);
        // Only dbcp PoolingDataSource metadata takes a pool; an unregistered ds or any other type
        // is ignored.
        if (metaObj instanceof UserConnPoolResMeter.CommonsDbcpPoolingDataSourceRefer) {
            ((UserConnPoolResMeter.CommonsDbcpPoolingDataSourceRefer) metaObj).setObjectPool(pool);
            bpm.debug("[JDBC_CONN_POOL] Set ObjectPool. {}", SujiUtil.objShortInfo(ds));
        }
    }
}
