/*
 * Serves sync record reads by choosing one delegate for the configured SQL dialect and then
 * forwarding every reader call to it. The delegate is built from the data source and the table
 * name. Subclasses supply only that table name through getTableName. init must run before any
 * other method, because until then the delegate is null and each forwarding call would fail.
 */
package com.melnenix.sync.server.dataAccess.jdbc.syncrecord;

import com.melnenix.sync.common.SyncStatus;
import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.server.SyncRecord;
import com.melnenix.sync.server.dataAccess.SyncRecordReader;
import com.melnenix.sync.server.dataAccess.jdbc.BaseJdbcDao;
import com.melnenix.sync.server.monitor.jmx.SearchCriteria;

import java.sql.ResultSet;
import java.util.List;

public abstract class SyncRecordBaseJdbcDao extends BaseJdbcDao
implements SyncRecordReader {

	/**
	 * Column lists for subclass queries. The variants leave out ID, MESSAGE or both, and keep the
	 * same column order.
	 */
	protected static final String ALL_FIELDS_NO_ID_NO_MESSAGE =
			"ENTITY_ID, ENTITY_TYPE, SOURCE_APP, TARGET_CLIENT, ACTION, STATUS, RETRIES, CREATED, LAST_MODIFIED";

	protected static final String ALL_FIELDS_NO_ID =
			"ENTITY_ID, ENTITY_TYPE, SOURCE_APP, TARGET_CLIENT, ACTION, STATUS, RETRIES, CREATED, LAST_MODIFIED, MESSAGE";
	
	protected static final String ALL_FIELDS_NO_MESSAGE =
			"ID, ENTITY_ID, ENTITY_TYPE, SOURCE_APP, TARGET_CLIENT, ACTION, STATUS, RETRIES, CREATED, LAST_MODIFIED";

	protected static final String ALL_FIELDS =
			"ID, ENTITY_ID, ENTITY_TYPE, SOURCE_APP, TARGET_CLIENT, ACTION, STATUS, RETRIES, CREATED, LAST_MODIFIED, MESSAGE";


	/**
	 * Read once in init and handed to the chosen delegate, so the value must be ready by then, and
	 * later changes to it are not seen.
	 */
	protected abstract String getTableName();

	/**
	 * Assigned only when init finds a known dialect. Every public method below dereferences it.
	 */
	private AbstractSyncRecordBaseDelegate delegate;

	protected void init() {
		//select database delegate.
		// getTableName() is read now and passed to the delegate, so a subclass must be able to
		// return it when init runs.
		switch (getDialect()) {
		case ORACLE:
			delegate = new OracleSyncRecordBaseJdbcDaoImpl(getDataSource(),getTableName());
			break;
		case DB2:
			delegate = new DB2SyncRecordBaseJdbcDaoImpl(getDataSource(),getTableName());
			break;
		case HSQL:
			delegate = new HSQLSyncRecordBaseJdbcDaoImpl(getDataSource(),getTableName());
			break;
		case MYSQL:
			delegate = new MySQLSyncRecordBaseJdbcDaoImpl(getDataSource(),getTableName());
			break;
		default:
			// Any dialect other than the four handled stops init here and leaves delegate unset.
			throw new SynchronizationServiceRuntimeException("Unknown database dialect.");
		}
	}

	public SyncRecord findByPrimaryKey(Long id) {
		return delegate.findByPrimaryKey(id);
	}

	public List<SyncRecord> fetchRecords(int start, int stop, boolean ascending) {
		return delegate.fetchRecords(start, stop, ascending);
	}

	public void getMessage(SyncRecord sr) {
		delegate.getMessage(sr);
	}
	
	/**
	 * Protected, so subclasses can map rows from their own queries the same way the delegate does.
	 */
	protected SyncRecord buildSyncRecord(ResultSet rs, Boolean includeMessageContent,
			int numMessageCharacters) {
		return delegate.buildSyncRecord(rs, includeMessageContent, numMessageCharacters);
	}

	public List<SyncRecord> findSyncRecordByStatus(SyncStatus status, int start, int stop) {
		return delegate.findSyncRecordByStatus(status, start, stop);
	}

	public List<SyncRecord> fetchRecords(SearchCriteria criteria, int start, int stop) {
		return delegate.fetchRecords(criteria, start, stop);
	}
	
	public Integer getRowCount(SearchCriteria criteria){
		return delegate.getRowCount(criteria);
	}

}
