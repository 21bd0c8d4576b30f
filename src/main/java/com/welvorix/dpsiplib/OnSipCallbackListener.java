package com.welvorix.dpsiplib;

/**
 * 同进程内的sip状态监听（CoreService.setOnSipCallbackListener）
 */
public interface OnSipCallbackListener {
    /**
     * 账号状态，oper 为 SipClient.EVENT_LOGIN
     */
    void onStatus(int oper, String msg);

    /**
     * 通话、抓图、开锁事件
     */
    void onEvent(int oper, int state, String msg);
}
