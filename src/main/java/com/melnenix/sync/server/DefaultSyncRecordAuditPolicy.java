/*
 * Approves auditing only for records whose status is SYNCED or FAILED; any other status, including
 * null, yields false.
 */
package com.melnenix.sync.server;

import com.melnenix.sync.common.SyncStatus;

public class DefaultSyncRecordAuditPolicy implements SyncRecordAuditPolicy {

    public boolean shouldAudit(SyncRecord syncRecord) {
        return shouldAudit(syncRecord.getStatus());
    }

    public boolean shouldAudit(SyncStatus syncStatus) {
        if(SyncStatus.SYNCED.equals(syncStatus)
           || SyncStatus.FAILED.equals(syncStatus)) {
               return true;
        }
        return false;
    }

}
