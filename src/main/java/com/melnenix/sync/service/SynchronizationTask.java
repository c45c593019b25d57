package com.melnenix.sync.service;

import com.melnenix.sync.server.SyncRecord;

/**
 * A sync record waiting to be persisted at commit: to the queue of one client, or, when
 * clientId is <code>null</code>, to every queue of its entity type (on channelId, if set).
 */
public class SynchronizationTask {
    final SyncRecord sr;
    final String clientId;
    final String channelId;
    private final boolean optimizeInserts;

    public SynchronizationTask(SyncRecord sr, String clientId, String channelId, boolean optimizeInserts) {
        this.sr = sr;
        this.clientId = clientId;
        this.channelId = channelId;
        this.optimizeInserts = optimizeInserts;
    }

    public SyncRecord getSyncRecord() {
        return sr;
    }

    public String getClientId() {
        return clientId;
    }

    public String getChannelId() {
        return channelId;
    }

    public boolean isOptimizeInserts() {
        return optimizeInserts;
    }
}
