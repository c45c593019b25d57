package com.melnenix.sync.server;

import com.melnenix.sync.common.SyncStatus;

/**
 * A policy object that determines whether a record should
 * be audited.
 */
public interface SyncRecordAuditPolicy {

    /**
     * @param record the SyncRecord to test.
     * @return true if the record should be audited.
     */
    public boolean shouldAudit(SyncRecord record);

    /**
     * @param status the {@link SyncStatus} to test
     * @return true if records with this status should be audited.
     */
    public boolean shouldAudit(SyncStatus status);
}
