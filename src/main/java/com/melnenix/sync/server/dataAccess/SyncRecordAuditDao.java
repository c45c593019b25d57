/*
 * Declares auditing a SyncRecord and purging audit entries older than a cutoff, alongside the
 * reads inherited from SyncRecordReader.
 */
package com.melnenix.sync.server.dataAccess;

import com.melnenix.sync.common.dataAccess.Table;
import com.melnenix.sync.server.SyncRecord;

import java.util.Calendar;

@Table(name="SYNC_AUDIT")
public interface SyncRecordAuditDao extends SyncRecordReader {

	public void audit(SyncRecord syncRecord);
	
	public void purgeAuditRecordsOlderThan(Calendar oldestRecordTime);
}
