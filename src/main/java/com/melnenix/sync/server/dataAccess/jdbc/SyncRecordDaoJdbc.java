/*
 * Routes sync-record data access to a database-specific implementation that is chosen once, when
 * init runs. init first runs the base class setup and requires an audit DAO. It then builds the
 * MySQL, HSQL, DB2 or Oracle implementation from the data source, the table name, the audit DAO
 * and the audit policy. Apart from init, getTableName and the two setters, each method forwards
 * its arguments unchanged and returns the delegate's result. Call setAuditDao and setAuditPolicy
 * before init, since their values reach the delegate only when it is constructed, and call init
 * before any forwarding method.
 */
package com.melnenix.sync.server.dataAccess.jdbc;

import com.melnenix.sync.common.SyncStatus;
import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.common.dataAccess.Table;
import com.melnenix.sync.server.DefaultSyncRecordAuditPolicy;
import com.melnenix.sync.server.SyncRecord;
import com.melnenix.sync.server.SyncRecordAuditPolicy;
import com.melnenix.sync.server.dataAccess.SyncRecordAuditDao;
import com.melnenix.sync.server.dataAccess.SyncRecordDao;
import com.melnenix.sync.server.dataAccess.jdbc.syncrecord.DB2SyncRecordDaoJdbcImpl;
import com.melnenix.sync.server.dataAccess.jdbc.syncrecord.HSQLSyncRecordDaoJdbcImpl;
import com.melnenix.sync.server.dataAccess.jdbc.syncrecord.MySQLSyncRecordDaoJdbcImpl;
import com.melnenix.sync.server.dataAccess.jdbc.syncrecord.OracleSyncRecordDaoJdbcImpl;
import com.melnenix.sync.server.dataAccess.jdbc.syncrecord.SyncRecordBaseJdbcDao;
import com.melnenix.sync.server.monitor.jmx.SearchCriteria;
import com.melnenix.sync.service.SynchronizationTask;

import java.sql.ResultSet;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Facade class to delegate to the Dialect-specific SyncRecordDao implementation for SyncRecord tables.
 */
public class SyncRecordDaoJdbc extends SyncRecordBaseJdbcDao implements SyncRecordDao {

	/**
	 * Set only by init and null until then, so every forwarding method depends on init having run
	 * successfully.
	 */
	private SyncRecordDao delegate;
	/**
	 * Defaults to DefaultSyncRecordAuditPolicy. A replacement takes effect only if it is set
	 * before init hands the policy to the delegate's constructor.
	 */
	private SyncRecordAuditPolicy auditPolicy = new DefaultSyncRecordAuditPolicy();
	/**
	 * Has no default, so init throws IllegalStateException unless setAuditDao has supplied one.
	 */
	private SyncRecordAuditDao auditDao;

	@Override
	protected String getTableName() {
		// The name is read from the Table annotation on SyncRecord and passed to the chosen
		// delegate in init, so the annotation alone decides which table is used.
		return SyncRecord.class.getAnnotation(Table.class).name();
	}

	@Override
	protected void init() {
		// The base class's init runs before the dialect and data source are read below.
		super.init();
		// Checked before the dialect switch, so a missing audit DAO fails with
		// IllegalStateException no matter which database is configured.
		if (auditDao == null) {
			throw new IllegalStateException("Must provide an implementation of SyncRecordAuditDao");
		}
		// Each of the four recognised dialects gets its own implementation with identical
		// constructor arguments. Any other dialect throws SynchronizationServiceRuntimeException
		// and leaves delegate null.
		switch (getDialect()) {
		case MYSQL:
			delegate = new MySQLSyncRecordDaoJdbcImpl(getDataSource(), getTableName(), auditDao, auditPolicy);
			break;
		case HSQL:
			delegate = new HSQLSyncRecordDaoJdbcImpl(getDataSource(), getTableName(), auditDao, auditPolicy);
			break;
		case DB2:
			delegate = new DB2SyncRecordDaoJdbcImpl(getDataSource(), getTableName(), auditDao, auditPolicy);
			break;
		case ORACLE:
			delegate = new OracleSyncRecordDaoJdbcImpl(getDataSource(), getTableName(), auditDao, auditPolicy);
			break;
		default:
			throw new SynchronizationServiceRuntimeException("Unknown database dialect.");
		}
	}

	@Override
	public SyncRecord findByPrimaryKey(final Long primaryKey) {
		// As in the methods below, arguments pass through untouched; the facade adds no
		// validation, caching or transaction handling of its own.
		return delegate.findByPrimaryKey(primaryKey);
	}

	@Override
	public List<SyncRecord> findSyncRecordByStatus(SyncStatus status, int start, int stop) {
		return delegate.findSyncRecordByStatus(status, start, stop);
	}

	@Override
	public List<SyncRecord> fetchRecords(int start, int stop, boolean ascending) {
		return delegate.fetchRecords(start, stop, ascending);
	}

	@Override
	public void delete(SyncRecord sr) {
		delegate.delete(sr);
	}

	@Override
	public void deleteRecordsWithStatus(SyncStatus... statuses) {
		delegate.deleteRecordsWithStatus(statuses);
	}

	@Override
	public List<SyncRecord> fetchRecords(final SearchCriteria criteria, final int start, final int stop) {
		return delegate.fetchRecords(criteria, start, stop);
	}

	@Override
	public SyncRecord getNextSyncRecordForDestination(String clientID) {
		return delegate.getNextSyncRecordForDestination(clientID);
	}

	@Override
	public void getMessage(SyncRecord sr) {
		delegate.getMessage(sr);
	}

	@Override
	public List<SyncRecord> getNextSyncRecordsForDestination(String clientID, int maxCount) {
		return delegate.getNextSyncRecordsForDestination(clientID, maxCount);
	}

	@Override
	public Integer getRowCount(final SearchCriteria criteria) {
		return delegate.getRowCount(criteria);
	}

	@Override
	public int getQueueSizeForDestination(String destination) {
		return delegate.getQueueSizeForDestination(destination);
	}

	@Override
	public void incrementRetryCount(SyncRecord sr) {
		delegate.incrementRetryCount(sr);
	}

	/**
	 * Both persistToAllQueues overloads forward their flags as given. How useOptimizedInserts
	 * changes the insert is decided by the dialect implementation.
	 */
	@Override
	public boolean persistToAllQueues(SyncRecord sr, boolean useOptimizedInserts) {
		return delegate.persistToAllQueues(sr, useOptimizedInserts);
	}

	@Override
	public boolean persistToAllQueues(SyncRecord sr,
	                                  String channel,
	                                  boolean useOptimizedInserts) {
		return delegate.persistToAllQueues(sr, channel, useOptimizedInserts);
	}

	@Override
	public void updateSyncRecordStatus(SyncRecord sr,
	                                   SyncStatus toStatus,
	                                   String msg) {
		delegate.updateSyncRecordStatus(sr, toStatus, msg);
	}

	@Override
	public void updateSyncRecordStatus(SyncRecord sr, SyncStatus toStatus) {
		delegate.updateSyncRecordStatus(sr, toStatus);
	}

	@Override
	public int getCountForStatus(String clientID, SyncStatus status) {
		return delegate.getCountForStatus(clientID, status);
	}

	@Override
	public SyncRecord getOldestFailedRecord(String destination,
	                                        String entityType,
	                                        String entityId) {
		return delegate.getOldestFailedRecord(destination, entityType, entityId);
	}

	@Override
	public SyncRecord getOldestFailedRecord(long minId) {
		return delegate.getOldestFailedRecord(minId);
	}

	@Override
	public void markRecordsAsRecoveryInitiated(String dest,
	                                           String entityType,
	                                           String entityId,
	                                           long olderThan) {
		delegate.markRecordsAsRecoveryInitiated(dest, entityType, entityId, olderThan);
	}

	@Override
	public void markSyncedClearFailed(SyncRecord sr) {
		delegate.markSyncedClearFailed(sr);
	}

	@Override
	public boolean persistToClientQueue(SyncRecord sr, String clientId, boolean useOptimizedInserts) {
		return delegate.persistToClientQueue(sr, clientId, useOptimizedInserts);
	}

	/**
	 * The two bulkPersistToClientQueue overloads differ only in the source of the rows to persist:
	 * an id selector string here, an open ResultSet below.
	 */
	@Override
	public boolean bulkPersistToClientQueue(SyncRecord sr,
	                        String clientId,
	                        String idSelector,
	                        boolean useOptimizedInserts) {
		return delegate.bulkPersistToClientQueue(sr, clientId, idSelector, useOptimizedInserts);
	}

	@Override
	public boolean bulkPersistToClientQueue(SyncRecord sr,
	                                        String clientId,
	                                        ResultSet rs,
	                                        boolean useOptimizedInserts) {
		return delegate.bulkPersistToClientQueue(sr, clientId, rs, useOptimizedInserts);
	}


	/**
	 * Only replaces the field; a delegate that init has already built keeps the policy it was
	 * constructed with.
	 */
	@Override
	public void setAuditPolicy(SyncRecordAuditPolicy auditPolicy) {
		this.auditPolicy = auditPolicy;
	}

	@Override
	public void purgeAuditRecordsOlderThan(final Calendar cutoffDate) {
		delegate.purgeAuditRecordsOlderThan(cutoffDate);
	}

	@Override
	public void resetPrefetchRecordsToPending() {
		delegate.resetPrefetchRecordsToPending();
	}

	/**
	 * Only stored for init, which passes it to the delegate's constructor; setting it after init
	 * does not reach an existing delegate.
	 */
	@Override
	public void setAuditDao(SyncRecordAuditDao auditDao) {
		this.auditDao = auditDao;
	}

	@Override
	public SyncRecordAuditDao getAuditDao() {
		// Returns the delegate's audit DAO rather than the field set above, so it needs init to
		// have run first.
		return delegate.getAuditDao();
	}

	@Override
	public Map<String, Boolean> persistSynchronizationTasks(Set<SynchronizationTask> tasks) {
		// The whole task set is forwarded in one call, and the map returned is the one the
		// delegate builds.
		return delegate.persistSynchronizationTasks(tasks);
	}

}
