package com.melnenix.sync.common;

/**
 * Status of a sync record, and of a remote client's answer to a sync message. Stored in the
 * database by name.
 */
public enum SyncStatus {
    PENDING,
    RUNNING,
    FAILED,
    SYNCED,
    PREFETCH,
    RECOVERY_INITIATED,
    UNKNOWN,
    RETRY,
    REJECTED,
    WRONG_CLIENT
}
