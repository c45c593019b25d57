/*
 * Serializable bean holding how one DTO type reaches a client: a target name, a target type, a
 * channel id, a target context and an initial-sync flag. Each field is stored and returned as
 * given, with no checks, so unset fields stay null or false.
 */
package com.melnenix.sync.common.config;

import java.io.Serializable;

/**
 * Where and how a client receives one DTO type.
 */
public class SyncTargetInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String targetName;
    /**
     * Decides how targetName is read, as SyncTargetType describes: a servlet path for SERVLET, a
     * MessageHandler class name for CLASS.
     */
    private SyncTargetType targetType;
    private boolean initialSyncOk;
    private String channelId;
    private String targetContext;

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public SyncTargetType getTargetType() {
        return targetType;
    }

    public void setTargetType(SyncTargetType targetType) {
        this.targetType = targetType;
    }

    public boolean isInitialSyncOk() {
        return initialSyncOk;
    }

    public void setInitialSyncOk(boolean initialSyncOk) {
        this.initialSyncOk = initialSyncOk;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getTargetContext() {
        return targetContext;
    }

    public void setTargetContext(String targetContext) {
        this.targetContext = targetContext;
    }
}
