package com.melnenix.sync.server.dataAccess;

import com.melnenix.sync.common.SyncStatus;
import com.melnenix.sync.server.SyncRecord;
import com.melnenix.sync.server.monitor.jmx.SearchCriteria;

import java.util.List;

/**
 * Data access objects for reading synchronization records.
 * 
 */
public interface SyncRecordReader {
	public SyncRecord findByPrimaryKey(Long primaryKey);
	/**
	 * firstRecordIndex and lastRecordIndex select one page of the records with the given status.
	 */
	List<SyncRecord> findSyncRecordByStatus(SyncStatus syncStatus,final int firstRecordIndex, final int lastRecordIndex);
	/**
	 * ascending controls only the ordering of the returned page.
	 */
	public List<SyncRecord> fetchRecords(int firstRecordIndex, int maxRecord, final boolean ascending);
	public List<SyncRecord> fetchRecords(SearchCriteria searchCriteria, int firstRecordIndex, int maxRecord);
	/**
	 * Counts the rows matching the same criteria that fetchRecords pages through.
	 */
	public Integer getRowCount(SearchCriteria criteria);
	public void getMessage(SyncRecord record);
	
}
