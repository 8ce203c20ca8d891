/*
 * Declares the Binder interface a bound service exposes for a queued call session. It covers
 * connecting and disconnecting a socket, queueing, calling, answering or refusing, messaging, and
 * fetching doctor data. Implementations report events through a SystemQueueCallback given to
 * setCallback.
 */
package com.zenmebex.common.devicelayer;

import android.os.Binder;

/**
 * Binding接口,对外提供的方法
 */

public abstract class SystemQueueBinder extends Binder {
    /**
     * 链接服务器
     *
     * @param jsonString
     * @param useType
     */
    public abstract void socketConnect(String jsonString, String useType);

    /**
     * 断开链接
     */
    public abstract void disConnect();

    /**
     * 发起通话
     *
     * @param personId
     */
    public abstract void call(int personId);

    /**
     * 插入队列
     */
    public abstract void listenCall();

    public abstract void sendMessage(final String userId, final String message);

    public abstract void sendTerminalInfo(String terminal, int time, int doctorId);

    public abstract boolean isIdle();

    public abstract void answer();

    public abstract void refuseCall();

    public abstract void msg();

    public abstract void cancel();

    public abstract void leaveLine();


    public abstract void getDoctorData();

    /**
     * Kept for subclasses to raise events on. Each event method posts to the callback's own
     * handler, so it may be called from any thread.
     */
    protected SystemQueueCallback callback;

    public abstract String remoteId();

    public abstract String getRemote();

    public abstract void answerCall(String mobile);

    /**
     * 设置回调
     *
     * @param c
     */
    public abstract void setCallback(SystemQueueCallback c);
}
