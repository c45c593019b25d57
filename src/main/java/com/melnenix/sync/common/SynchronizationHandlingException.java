package com.melnenix.sync.common;

import com.melnenix.msgbus.HandlingException;

/**
 * Thrown when a sync message could not be handled. Its status tells the sender what to do:
 * {@link SyncStatus#RETRY} (the default) resends the message, {@link SyncStatus#FAILED} fails
 * the record.
 */
public class SynchronizationHandlingException extends HandlingException {
    private static final long serialVersionUID = 1L;

    private SyncStatus syncStatus = SyncStatus.RETRY;

    public SynchronizationHandlingException(String msg) {
        super(msg);
    }

    public SynchronizationHandlingException(String msg, Throwable t) {
        super(msg, t);
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }
}
