package com.lanmera.push;

import org.json.JSONObject;

/**
 * Runs on the receive timer thread with each recv message's data object.
 */
public interface PushCallBack
{
    /**
     * 进程有新的推送消息到达!
     *
     * @param msg    msg体内容
     */
    public void onNotifyRecv(JSONObject msg);
}
