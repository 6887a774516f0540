/*
 * Declares response state: boolean flag queries, a long id and a URI, a setInjected/injected pair,
 * enter methods that each return another ResponseStateCommon, and exit and exitService taking a
 * Throwable.
 */
package com.zentenia.bpmagent;

public interface ResponseStateCommon {
    boolean showFmlog();
    boolean insertTrInfoHeader();
    boolean insertTrInfoElem();
    boolean autoReportHtml();
    boolean autoReportAjax();
    long trId();

    String reqUri();

    void setInjected();
    boolean injected();

    ResponseStateCommon enterInclude(java.lang.Object arg1, java.lang.Object arg2);

    ResponseStateCommon enterForward(java.lang.Object arg1, java.lang.Object arg2);

    ResponseStateCommon enterService(java.lang.Object arg1, java.lang.Object arg2);

    void exit(java.lang.Throwable th);

    void exitService(java.lang.Throwable th) throws java.io.IOException;

    Object getResWrapper();
}
