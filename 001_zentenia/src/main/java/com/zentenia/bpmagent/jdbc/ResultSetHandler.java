package com.zentenia.bpmagent.jdbc;

import com.zentenia.bpmagent.Bpm;
import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmcommon.GPB;

/**
 * <p>File Name : ResultSetHandler.java</p>
 * <p>File Info : ResultSet 객체의 정보를 가져온다</p>
 */
public class ResultSetHandler {
    /**
     * Captured when this class loads, so both instances must exist before then.
     */
    private static final Bpm bpm = Bpm.instance;
    private static final ResultSetResMeter rsMeter = ResultSetResMeter.instance;

    /**
     * <pre>
     * <b>기능: </b>
     * ResultSet의 Fetch 추적을 시작한다
     * <b>프로세스</b>
     * 설정에 따라 분기한다
     * 그렇지 않을 경우 ResultSetObjInfo 객체를 가져와
     * 이미 추적 중이면 갱신하고, 아니면 새로 추적을 시작한다
     * </pre>
     * @param rs ResultSet 객체
     * @return 추적 객체 (또는 null)
     */
    public static Object doFetch(Object rs) {
        if (! AgentConfig.getConfig().traceJdbcResultSet) {
            return null;
        }

        // Only result sets registered with rsMeter are traced; all others return null.
        ResultSetResMeter.ResultSetObjInfo rsInfo = rsMeter.getResource(rs);

        if (rsInfo == null) {
            return null;
        }

        // 결과셋 Fetch 시작
        final Object objTraced = rsInfo.tracedData;

        // Once tracedData is set, later fetches update that trace instead of starting a new one.
        if (objTraced != null) {
            return bpm.startUpdate(objTraced, null, null, rsInfo);
        }
        return bpm.start(GPB.PDType.jdbcResultFetch, null, null, rsInfo);
    }

    /**
     * <pre>
     * <b>기능 : </b>
     * 결과셋을 닫는 작업을 지원하는 메소드
     * <b>프로세스 : </b>
     * 결과셋을 리소스 목록에서 제거한다.
     * </pre>
     * @param rsSet ResultSet 객체
     */
    public static void doClose(Object rsSet) {
        // 결과셋이 닫힐때 호출된다.
        rsMeter.removeResource(rsSet);
    }
}
