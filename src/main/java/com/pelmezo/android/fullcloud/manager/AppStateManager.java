/*
 * Keeps one in-memory instance, created on the first getInstance call, whose fields other code
 * writes and reads through plain setters and getters; nothing is saved, so every value is back to
 * false or null after the process restarts.
 */
package com.pelmezo.android.fullcloud.manager;

import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * App-wide state of the queue screen: whether the user is waiting in the queue or has passed it,
 * the email the queue was joined with, and the WeChat handle used for sharing.
 */
public final class AppStateManager {
    private static AppStateManager instance;

    private boolean inQueue;
    private boolean queueFinished;
    private String queueEmail;
    private IWXAPI wxApi;

    /**
     * Synchronized so that two threads arriving first together cannot each build an instance.
     */
    public static synchronized AppStateManager getInstance() {
        if (instance == null) {
            instance = new AppStateManager();
        }
        return instance;
    }

    public void setInQueue(boolean inQueue) {
        this.inQueue = inQueue;
    }

    public void setQueueFinished(boolean queueFinished) {
        this.queueFinished = queueFinished;
    }

    public void setQueueEmail(String queueEmail) {
        this.queueEmail = queueEmail;
    }

    public String getQueueEmail() {
        return queueEmail;
    }

    public void setWxApi(IWXAPI wxApi) {
        this.wxApi = wxApi;
    }

    public IWXAPI getWxApi() {
        return wxApi;
    }
}
