package com.zentenia.bpmagent.jdbc;

/**
 * <p>File Name : PoolInfo.java</p>
 * <p>File Info : 풀 정보 인터페이스를 정의한다</p>
 */
public interface PoolInfo {
    /**
     * Implemented once per pool type; each count keeps that type's meaning.
     */
    public int getNumActive();
    public int getNumIdle();
    public int getConfigured();
    public int getConfiguredRemain();
    public int getNumTotal();
    public String getName();
    public String getDesc();
    public String getType();
}
