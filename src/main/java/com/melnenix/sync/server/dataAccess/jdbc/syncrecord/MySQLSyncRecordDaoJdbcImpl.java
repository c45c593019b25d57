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
 * MySQL implementation of the SyncRecordDao.
 *
 */
public class MySQLSyncRecordDaoJdbcImpl extends AbstractSyncRecordDaoJdbc {

    /** SQL statement to retrieve the next set of entities to synch in this destination. */
    private String getNextSyncRecordsForDestinationStmt;

    /** SQL statement to retrieve the the oldest failed record matching the given criteria. */
    private String getOldestFailedRecordWithCriteriaStmt;

    /** SQL statement to retrieve the the oldest failed record matching the given criteria. */
    private String getOldestFailedRecordStmt;

    /**
     * Constructor for MySQLSyncRecordDaoJdbcImpl.
     * @param ds DataSource
     * @param tableName DB table name
     * @param syncRecordAuditDao Audit DAO
     * @param auditPolicy Audit policy
     */
    public MySQLSyncRecordDaoJdbcImpl(DataSource ds, String tableName, SyncRecordAuditDao syncRecordAuditDao, SyncRecordAuditPolicy auditPolicy) {
        // init() runs once the audit DAO and policy are set. Until it runs, the three statement
        // fields are null. After the constructor returns they are always built.
        super(ds, tableName);
        setAuditDao(syncRecordAuditDao);
        setAuditPolicy(auditPolicy);
        init();
    }

    /**
     * Initializes the statements.
     */
    public void init() {
        // The base class sets up its statements before this class builds its own.
        super.init();

        // This selects only PENDING or RUNNING records for one target client, lowest id first. Its
        // single LIMIT parameter is a plain row count, not an offset.
        this.getNextSyncRecordsForDestinationStmt = selectAllFieldsNoMessage +
                                                    "WHERE target_client = ? AND (status = ? OR status = ?) ORDER BY id ASC LIMIT ?";
        // LIMIT 1 with ascending id returns the oldest matching record, or no row when nothing
        // matches.
        this.getOldestFailedRecordWithCriteriaStmt = selectAllFieldsNoMessage +
                                                     "WHERE target_client = ? AND status = ? AND entity_type = ? AND entity_id = ? ORDER BY id ASC LIMIT 1";
        // Records with ids at or below the bound are skipped, so passing the last id seen moves
        // forward to the next older-first match.
        this.getOldestFailedRecordStmt = selectAllFieldsNoMessage + "WHERE id > ? AND status = ? ORDER BY id ASC LIMIT 1";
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
                // maxRows goes straight to LIMIT, so 0 returns an empty list.
                getNextSyncRecordsForDestinationPs.setInt(4, maxRows);
                ResultSet rs = getNextSyncRecordsForDestinationPs.executeQuery();
                List<SyncRecord> records = new ArrayList<SyncRecord>();
                while (rs.next()) {
                    records.add(buildSyncRecord(rs, false, 0));
                }
                return records;
            } finally {
                closeStatement(getNextSyncRecordsForDestinationPs);
                releaseConnection(con);
            }
        } catch (SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }
}
