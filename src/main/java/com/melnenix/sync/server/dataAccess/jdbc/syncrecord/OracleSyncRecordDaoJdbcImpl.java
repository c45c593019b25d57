package com.melnenix.sync.server.dataAccess.jdbc.syncrecord;

import com.melnenix.sync.common.SyncStatus;
import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.server.SyncRecord;
import com.melnenix.sync.server.SyncRecordAuditPolicy;
import com.melnenix.sync.server.dataAccess.SyncRecordAuditDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * 
 * Oracle implementation of the SyncRecordDao.
 *
 */
public class OracleSyncRecordDaoJdbcImpl extends AbstractSyncRecordDaoJdbc {
	
	/** SQL statement to retrieve the next set of entities to synch in this destination. */
	protected String getNextSyncRecordsForDestinationStmt;

	/**SQL statement to retrieve the the oldest failed record matching the given criteria. */
	private String getOldestFailedRecordWithCriteriaStmt;

	/**SQL statement to retrieve the the oldest failed record matching the given criteria. */
	private String getOldestFailedRecordStmt;
	
	/**
	 * Constructor for OracleSyncRecordDaoJdbcImpl.
	 * @param ds DataSource
	 * @param tableName DB table name
	 * @param syncRecordAuditDao Audit DAO
	 * @param auditPolicy Audit policy
	 */
	public OracleSyncRecordDaoJdbcImpl(DataSource ds, String tableName,SyncRecordAuditDao syncRecordAuditDao,SyncRecordAuditPolicy auditPolicy) {
            // init() runs once the audit DAO and policy are set. Until it runs, the three
            // statement fields are null.
            super(ds, tableName);
            setAuditDao( syncRecordAuditDao);
            setAuditPolicy(auditPolicy);
            init();
	}
	
	/**
	 * Initializes the statements.
	 */
	public void init() {
		super.init();

		// Paging uses ROW_NUMBER() ordered by ID.
		this.getNextSyncRecordsForDestinationStmt = new StringBuilder(
				"SELECT * FROM ( SELECT ID, ENTITY_ID, ENTITY_TYPE, SOURCE_APP, TARGET_CLIENT, ACTION, STATUS, RETRIES, CREATED, " +
				"LAST_MODIFIED, ROW_NUMBER() OVER (ORDER BY ID) RN FROM ").append(tableName).append(" WHERE TARGET_CLIENT = ? AND (STATUS = ? " +
				"OR STATUS = ?) ) WHERE RN BETWEEN ? AND ? ORDER BY RN").toString();
		// Uses Oracle ROWNUM syntax to fetch only the oldest matching record
        this.getOldestFailedRecordWithCriteriaStmt = new StringBuilder("SELECT ID, ENTITY_ID, ENTITY_TYPE, SOURCE_APP, TARGET_CLIENT, ACTION, STATUS, RETRIES, " +
                        "CREATED, LAST_MODIFIED FROM (")
                        .append(this.selectAllFieldsNoMessage).append("WHERE target_client = ? AND status = ? AND entity_type = ? AND entity_id = ?" +
                        " ORDER BY id ASC) WHERE ROWNUM = 1").toString();
        // ROWNUM = 1 is applied outside the ordered subquery, so it keeps the lowest id above the
        // bound. Applied in the same block as the ORDER BY, it would keep an arbitrary matching
        // row.
        this.getOldestFailedRecordStmt = new StringBuilder("SELECT ID, ENTITY_ID, ENTITY_TYPE, SOURCE_APP, TARGET_CLIENT, ACTION, STATUS, RETRIES, " +
                        "CREATED, LAST_MODIFIED FROM (").append(this.selectAllFieldsNoMessage).append("WHERE id > ? AND status = ? ORDER BY" +
                        " id ASC) WHERE ROWNUM = 1")
                        .toString();
	}

	/**
	 * @see AbstractSyncRecordDaoJdbc#getGetOldestFailedRecordWithCriteriaStmt()
	 */
	@Override
	protected String getGetOldestFailedRecordWithCriteriaStmt() {
		return this.getOldestFailedRecordWithCriteriaStmt;
	}

	/**
	 * @see AbstractSyncRecordDaoJdbc#getGetOldestFailedRecordStmt()
	 */
	@Override
	protected String getGetOldestFailedRecordStmt() {
		return this.getOldestFailedRecordStmt;
	}

    /**
     * Returns up to maxRows pending or running records for the given destination.
     */
    public List<SyncRecord> getNextSyncRecordsForDestination(String destinationId, int maxRows) {
        try {
            Connection con = getConnection();
            PreparedStatement getNextSyncRecordsForDestinationPs = null;
            try {
                getNextSyncRecordsForDestinationPs = con.prepareStatement(this.getNextSyncRecordsForDestinationStmt);
                getNextSyncRecordsForDestinationPs.setString(1, destinationId);
                getNextSyncRecordsForDestinationPs.setString(2, SyncStatus.PENDING.toString());
                getNextSyncRecordsForDestinationPs.setString(3, SyncStatus.RUNNING.toString());
                // ROW_NUMBER() OVER (ORDER BY ID) numbers the matching rows from 1. Rows 1 to
                // maxRows are therefore the same lowest ids that the MySQL LIMIT picks. For
                // maxRows 50 this returns rows 1 to 50, and maxRows 0 gives an empty list.
                getNextSyncRecordsForDestinationPs.setInt(4, 1);
                getNextSyncRecordsForDestinationPs.setInt(5, maxRows);
                ResultSet rs = getNextSyncRecordsForDestinationPs.executeQuery();
                List<SyncRecord> records = new ArrayList<SyncRecord>();
                while (rs.next()) {
                	records.add(buildSyncRecord(rs,false, 0));
				}
				return records;
			} finally {
				// Closing the statement also closes its ResultSet under JDBC. Both releases happen
				// on success and on failure.
				closeStatement(getNextSyncRecordsForDestinationPs);
				releaseConnection(con);
			}
		}
		catch (SQLException sqe) {
			throw new SynchronizationServiceRuntimeException(sqe);
		}
	}
}
