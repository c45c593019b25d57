/*
 * Holds one sync record mapped to the SYNC_RECORD table: the changed entity, action, status, retry
 * count, source server, target client, message and two timestamps. clone and getImmutable both
 * copy every field through setFieldsForClone, the latter into a private subclass whose setters all
 * throw. equals and hashCode cover all eleven fields, so two records with the same id but a
 * different status or retry count are unequal, which matters wherever records are matched by
 * equals, such as removal from a collection.
 */
package com.melnenix.sync.server;

import com.melnenix.sync.common.SyncAction;
import com.melnenix.sync.common.SyncStatus;
import com.melnenix.sync.common.dataAccess.Table;

import java.io.Serializable;
import java.util.Date;

/**
 * A DTO mapped to the SYNC_RECORD table
 */
@Table(name = "SYNC_RECORD")
public class SyncRecord implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private SyncAction          action;
    private Date                createdTime;
    private String              entityId;
    private String              entityType;
    private Long                id;
    private Date                lastModifiedTime;
    private int retries;
    private String              sourceServer;
    private SyncStatus          status;
    private String              targetClient;
    private String              message;

    /**
     * Both timestamps start as one shared Date holding the construction time; every other field
     * stays null or zero, as in SyncQueue's sentinel.
     */
    public SyncRecord() {
        this.createdTime = new Date();
        this.lastModifiedTime = this.createdTime;
        this.retries = 0;
    }

    public Date getCreatedTime() {
        return this.createdTime;
    }

    public String getEntityId() {
        return this.entityId;
    }

    public String getEntityType() {
        return this.entityType;
    }

    public Long getId() {
        return this.id;
    }

    public Date getLastModifiedTime() {
        return this.lastModifiedTime;
    }

    public int getRetryCount() {
        return this.retries;
    }

    public String getSourceServer() {
        return this.sourceServer;
    }

    public SyncStatus getStatus() {
        return this.status;
    }

    public SyncAction getSyncAction() {
        return this.action;
    }

    public String getTargetClient() {
        return this.targetClient;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String msg) {
        this.message = msg;
    }

    public void setCreatedTime(Date d) {
        this.createdTime = d;
    }

    public void setEntityId(String id) {
        this.entityId = id;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLastModifiedTime(Date d) {
        this.lastModifiedTime = d;
    }

    public void setRetryCount(int retries) {
        this.retries = retries;
    }

    public void setSourceServer(String sourceServer) {
        this.sourceServer = sourceServer;
    }

    public void setStatus(SyncStatus status) {
        this.status = status;
    }

    public void setSyncAction(SyncAction action) {
        this.action = action;
    }

    public void setTargetClient(String targetClient) {
        this.targetClient = targetClient;
    }

    /**
     * @return a copy of this sync record.
     */
    public SyncRecord clone() throws CloneNotSupportedException {
        // Builds through the constructor rather than Object.clone, so the declared exception is
        // never thrown here; cloning an immutable record gives a mutable one.
        SyncRecord sr = new SyncRecord();
        setFieldsForClone(sr);
        return sr;
    }

    /**
     * @return an immutable sync record.
     */
    public SyncRecord getImmutable() {
        // setFieldsForClone writes the fields directly, so the throwing setters of the subclass
        // are never reached while it is filled.
        SyncRecord sr = new ImmutableSyncRecord();
        setFieldsForClone(sr);
        return sr;
    }

    /**
     * Direct field writes, so the target's overridden setters are never called.
     */
    private void setFieldsForClone(SyncRecord sr) {
        sr.action = this.action;
        // A null createdTime makes this line throw NullPointerException; the copy gets its own
        // Date.
        sr.createdTime = (Date) this.createdTime.clone();
        sr.entityId = this.entityId;
        sr.entityType = this.entityType;
        sr.id = this.id;
        // Unlike createdTime, the copy shares this record's Date object, and all other fields are
        // copied as references or primitive values.
        sr.lastModifiedTime = this.lastModifiedTime;
        sr.retries = this.retries;
        sr.sourceServer = this.sourceServer;
        sr.status = this.status;
        sr.targetClient = this.targetClient;
        sr.message = this.message;
    }

    @Override
    public int hashCode() {
        // Folds each field into result with multiplier 31, null counting as 0: after action is
        // null, result is 31 times 1 plus 0, which is 31.
        final int prime = 31;
        int result = 1;
        result = (prime * result) + (this.action == null ? 0 : this.action.hashCode());
        result = (prime * result) + (this.createdTime == null ? 0 : this.createdTime.hashCode());
        result = (prime * result) + (this.entityId == null ? 0 : this.entityId.hashCode());
        result = (prime * result) + (this.entityType == null ? 0 : this.entityType.hashCode());
        result = (prime * result) + (this.id == null ? 0 : this.id.hashCode());
        result = (prime * result) + (this.lastModifiedTime == null ? 0 : this.lastModifiedTime.hashCode());
        result = (prime * result) + (this.message == null ? 0 : this.message.hashCode());
        result = (prime * result) + this.retries;
        result = (prime * result) + (this.sourceServer == null ? 0 : this.sourceServer.hashCode());
        result = (prime * result) + (this.status == null ? 0 : this.status.hashCode());
        result = (prime * result) + (this.targetClient == null ? 0 : this.targetClient.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so an immutable copy never equals a mutable record with the same
        // fields, and vice versa.
        if (this.getClass() != obj.getClass())
            return false;
        SyncRecord other = (SyncRecord) obj;
        // action and status are compared by reference, the other object fields by equals with
        // nulls equal only to nulls.
        if (this.action != other.action)
            return false;
        if (this.createdTime == null) {
            if (other.createdTime != null)
                return false;
        } else if (!this.createdTime.equals(other.createdTime))
            return false;
        if (this.entityId == null) {
            if (other.entityId != null)
                return false;
        } else if (!this.entityId.equals(other.entityId))
            return false;
        if (this.entityType == null) {
            if (other.entityType != null)
                return false;
        } else if (!this.entityType.equals(other.entityType))
            return false;
        if (this.id == null) {
            if (other.id != null)
                return false;
        } else if (!this.id.equals(other.id))
            return false;
        if (this.lastModifiedTime == null) {
            if (other.lastModifiedTime != null)
                return false;
        } else if (!this.lastModifiedTime.equals(other.lastModifiedTime))
            return false;
        if (this.message == null) {
            if (other.message != null)
                return false;
        } else if (!this.message.equals(other.message))
            return false;
        if (this.retries != other.retries)
            return false;
        if (this.sourceServer == null) {
            if (other.sourceServer != null)
                return false;
        } else if (!this.sourceServer.equals(other.sourceServer))
            return false;
        if (this.status != other.status)
            return false;
        if (this.targetClient == null) {
            if (other.targetClient != null)
                return false;
        } else if (!this.targetClient.equals(other.targetClient))
            return false;
        return true;
    }

    /**
     * Overrides each of the eleven base setters to throw; getters are inherited, so reading works
     * as on any record.
     */
    private static final class ImmutableSyncRecord  extends SyncRecord {
        private static final long serialVersionUID = 1L;

        /**
         * Shared by every overriding setter so all report the same message.
         */
        private void throwUnsupported() {
            throw new UnsupportedOperationException("Operation unsupported for ImmutableSyncRecord");
        }

        public void setMessage(String msg) {
            throwUnsupported();
        }

        public void setCreatedTime(Date d) {
            throwUnsupported();
        }

        public void setEntityId(String id) {
            throwUnsupported();
        }

        public void setEntityType(String entityType) {
            throwUnsupported();
        }

        public void setId(Long id) {
            throwUnsupported();
        }

        public void setLastModifiedTime(Date d) {
            throwUnsupported();
        }

        public void setRetryCount(int retries) {
            throwUnsupported();
        }

        public void setSourceServer(String sourceServer) {
            throwUnsupported();
        }

        public void setStatus(SyncStatus status) {
            throwUnsupported();
        }

        public void setSyncAction(SyncAction action) {
            throwUnsupported();
        }

        public void setTargetClient(String targetClient) {
            throwUnsupported();
        }

    }

}
