package com.melnenix.sync.service;

import com.melnenix.sync.server.SyncRecord;

/**
 * A callback for DSF synchronization status.
 *
 */
public interface SynchronizationStatusCallback {
    
    /**
     * Executed when the status of a {@link SyncRecord} reaches the state for which
     * this status callback was registered.  That is, if this object was registered
     * for {@link SyncStatus#FAILED} statuses, the callback method will be invoked
     * with a sync record containing {@link SyncStatus#FAILED}.
     * @param sr the registered sync record
     */
    public void handle(SyncRecord sr);

}
