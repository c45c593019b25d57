package com.melnenix.sync.common.msg;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melnenix.msgbus.msg.HandlingResultMessage;
import com.melnenix.sync.common.SyncStatus;

/**
 * A client's answer to a sync message; its body is the status of the sync, and a failed
 * sync may carry the client's exception.
 */
public class SynchronizationResultMessage extends HandlingResultMessage<SyncStatus> {
    private static final long serialVersionUID = 1L;

    private Throwable exception;

    public SynchronizationResultMessage() {
    }

    @JsonIgnore
    public SyncStatus getSyncStatus() {
        return getMessageBody();
    }

    @JsonIgnore
    public void setSyncStatus(SyncStatus syncStatus) {
        setMessageBody(syncStatus);
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
