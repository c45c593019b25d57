package com.melnenix.sync.common;

/**
 * The kind of change a sync record carries. Stored in the database by name.
 */
public enum SyncAction {
    /** A change to the entity; the default action */
    UPDATE,
    /** A sync forced for every entity, as by syncAll */
    FORCED
}
