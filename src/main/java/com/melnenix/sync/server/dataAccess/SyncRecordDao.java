package com.melnenix.sync.server.dataAccess;

import com.melnenix.sync.common.SyncStatus;
import com.melnenix.sync.server.SyncRecord;
import com.melnenix.sync.server.SyncRecordAuditPolicy;
import com.melnenix.sync.service.SynchronizationTask;

import java.sql.ResultSet;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data access objects for synchronization records.
 * 
 */
public interface SyncRecordDao extends SyncRecordReader {
	/**
	 * Same as the overload that takes a channel id, but with no channel.
	 */
	public boolean persistToAllQueues(SyncRecord syncRecord, boolean preferBatch);

	/**
	 * Persist the SyncRecord in the message queues for the specified clients,
	 * and optionally bulk-insert them.
	 * @param syncRecord
	 * @param channelId
	 * @param preferBatch
	 * @return indicates successful insertion into one or more queues.
	 */
	public boolean persistToAllQueues(SyncRecord syncRecord, String channelId, boolean preferBatch);
	
	/**
	 * This variant also stores an error message with the new status. The two-argument overload
	 * below takes none.
	 */
	public void updateSyncRecordStatus(SyncRecord syncRecord,SyncStatus syncStatus, String errorMessage);

	/**
	 * Updates the status of a record.
	 * @param syncRecord
	 * @param syncStatus
	 */
	public void updateSyncRecordStatus(SyncRecord syncRecord,SyncStatus syncStatus);
	
	/**
	 * Takes the same destinationNodes key as the fetch methods below.
	 */
	public int getQueueSizeForDestination(String destinationNodes);
	
	
	/**
	 * Changes only the retry count. Status changes go through updateSyncRecordStatus.
	 */
	public void incrementRetryCount(SyncRecord syncRecord);
	/**
	 * Returns at most one record. Use the list variant below to fetch several in one call.
	 */
	public SyncRecord getNextSyncRecordForDestination(String destinationNodes);
	
	/**
	 * limit caps the size of the returned list.
	 */
	public List<SyncRecord> getNextSyncRecordsForDestination(String destinationNodes,  int limit);
	
	/**
	 * Removes one record. SyncRecordCleanupTask removes records by status through
	 * deleteRecordsWithStatus instead.
	 */
	public void delete(SyncRecord syncRecord);
	
	/**
	 * Retrieves the count for records matching a given destination and status.
	 * @param destinationNode Client destination for messages.
	 * @param status Status of interest.
	 * @return Count of records with the specified status waiting for transmission to the destinationNode.
	 */
	public int getCountForStatus(String destinationNode, SyncStatus status);
	
	/**
	 * Remove {@code SyncRecords} with the passed-in status from the queue.
	 * Intended to do normal cleanup of synced messages from message queue database after they are trasmitted.  
	 */
	public void deleteRecordsWithStatus(SyncStatus... status);
		
	
	/**
	 * Persist records to client-specific message queue.
	 * @param syncRecord
	 * @param queueId Client/client node queue for the record. 
	 * @param suppressUpdates Do not actually persist changes to database.  Useful for re-transmission to client of pending messages.
	 * @return <i>true</i>,  if successful.  <i>false</i>, otherwise.
	 */
	public boolean persistToClientQueue(SyncRecord syncRecord, String queueId, boolean suppressUpdates);
	
	/**
	 * Persist records in bulk to all specified message queues.
	 * @param syncRecord used to retrieve some details for the inserts
	 * @param queueList queues into which to insert full message
	 * @param messageIdList set of IDs from which to retrieve full message.
	 * @param suppressUpdates Do not actually persist changes to database.  Useful for re-transmission to client of pending messages.
	 */
	public boolean bulkPersistToClientQueue(SyncRecord syncRecord, String queueList, String messageIdList, boolean suppressUpdates);
	
	/**
	 * Persist records in bulk to all specified message queues.
	 * @param syncRecord used to retrieve some details for the inserts
	 * @param queueList queues into which to insert full message
	 * @param messageIdList Result set pointing to the IDs from which to retrieve full message.
	 * @param suppressUpdates Do not actually persist changes to database.  Useful for re-transmission to client of pending messages.
	 */
	public boolean bulkPersistToClientQueue(SyncRecord syncRecord, String queueList, ResultSet messageIdList, boolean suppressUpdates);

	/**
	 * Retrieves the oldest failed (error or pending-with-retry) record for a given client and sync type.
	 * @param destinationNode ID of (remote) client.
	 * @param dto DTO type name of the records.
	 * @param entityId ID of the entity.
	 * @return <code>SyncRecord</code> with the specified status which has been waiting the longest for transmission.  Can be <i>null</i>.
	 */
	public SyncRecord getOldestFailedRecord(String destinationNode, String dto, String entityId);
	
	/**
	 * Retrieves the oldest failed record for the given record id.
	 * @param id ID of the record.
	 * @return the matching <code>SyncRecord</code>.  Can be <i>null</i>.
	 */
	public SyncRecord getOldestFailedRecord(long id);

	
	/**
	 * Moves a (usually large) block of records for a given client + DTO pair to the RECOVERY_INITIATED status, which will keep them from
	 * otherwise being processed as a normal message on that server.
	 * @param destinationNode ID of (remote) client.
	 * @param dto DTO type name of the records.
	 * @param entityId ID of the entity whose records are recovered.
	 * @param lastRecordId Last Synchronization Record that should be included in the block.
	 */
	public void markRecordsAsRecoveryInitiated(String destinationNode, String dto, String entityId, long lastRecordId);

	/**
	 * For recovery processing - records that are synced should be updated to synced_cleared status, and
	 * error records should be declared pending so they can be processed as part of the recovery message.
	 * @param syncRec
	 */
	public void markSyncedClearFailed(SyncRecord syncRec);

	/**
	 * Persist synchronization tasks in bulk to the client queues.  Will apply filters defined by DTO's in question.
	 * 
	 * @param syncTasks synchronization tasks
	 * @return Map containing the result for attempted persistence for each task.
	 */
	Map<String,Boolean> persistSynchronizationTasks(Set<SynchronizationTask> syncTasks);
	
	/**
	 * Resets prefetched records back to pending status.
	 */
	public void resetPrefetchRecordsToPending();
	
	/**
	 * Sets the audit policy for audited changes made during these services
	 * @param auditPolicy
	 */
	public void setAuditPolicy(SyncRecordAuditPolicy auditPolicy);
	
	/**
	 * SyncRecordCleanupTask purges audit records through purgeAuditRecordsOlderThan on this DAO,
	 * not through the audit DAO directly.
	 */
	public void setAuditDao(SyncRecordAuditDao syncRecordAuditDao);
	public SyncRecordAuditDao getAuditDao();
	
	/**
	 * Deletes audit records older than the <code>oldestRecordTime</code>
	 * @param oldestRecordTime records older than this time will be deleted
	 */
	public void purgeAuditRecordsOlderThan(Calendar oldestRecordTime);
}
