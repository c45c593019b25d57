/*
 * Writes sync records into an audit table and purges old audit rows. The table name comes from the
 * Table annotation on SyncRecordAuditDao and is returned by getTableName. init first runs the base
 * class init, then builds the insert, max-id and delete statements from that name and the base's
 * ALL_FIELDS_NO_ID column list. audit inserts one record per call inside a transaction, while
 * purgeAuditRecordsOlderThan uses a plain connection and deletes in two steps.
 */
package com.melnenix.sync.server.dataAccess.jdbc;

import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.common.dataAccess.Table;
import com.melnenix.sync.server.SyncRecord;
import com.melnenix.sync.server.dataAccess.SyncRecordAuditDao;
import com.melnenix.sync.server.dataAccess.jdbc.syncrecord.SyncRecordBaseJdbcDao;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC implementation of the sync record audit DAO
 */
public class SyncRecordAuditDaoJdbc extends SyncRecordBaseJdbcDao implements SyncRecordAuditDao {
    private String persistStmt;

    private String maxIdWhereCreatedBefore;

    private String deleteWhereIdLessThan;

    private static final Logger LOG = LoggerFactory.getLogger(SyncRecordAuditDao.class);

    @Override
    protected String getTableName() {
        return SyncRecordAuditDao.class.getAnnotation(Table.class).name();
    }

    @Override
    protected void init() {
        super.init();

        String tableName = getTableName();

        // The ten placeholders must match, in count and order, the columns of ALL_FIELDS_NO_ID as
        // audit binds them.
        persistStmt =
            new StringBuilder("INSERT INTO ").append(tableName).append(" (")
                    .append(ALL_FIELDS_NO_ID)
                    .append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").toString();

        maxIdWhereCreatedBefore =
            new StringBuilder("SELECT MAX(ID) FROM ").append(tableName).append(" WHERE CREATED <= ?").toString();
        
        deleteWhereIdLessThan =
            new StringBuilder("DELETE FROM ").append(tableName).append(" WHERE ID <= ?").toString();
    }

    /**
     * Persists a sync record audit
     * 
     * @param sr
     *            the sync record
     */
    @Override
    public void audit(SyncRecord sr) {
        TxHandle txh = null;
        Connection con = null;

        try {
            txh = startTransaction();
            con = getConnection();
            PreparedStatement persistPs = null;

            try {
                persistPs = con.prepareStatement(persistStmt);

                persistPs.setString(1, sr.getEntityId());
                persistPs.setString(2, sr.getEntityType());
                persistPs.setString(3, sr.getSourceServer());
                persistPs.setString(4, sr.getTargetClient());
                persistPs.setString(5, sr.getSyncAction().toString());
                persistPs.setString(6, sr.getStatus().toString());
                persistPs.setInt(7, sr.getRetryCount());
                // Both times are converted from java.util.Date milliseconds to SQL timestamps.
                persistPs.setTimestamp(8, new Timestamp(sr.getCreatedTime().getTime()));
                persistPs.setTimestamp(9, new Timestamp(sr.getLastModifiedTime().getTime()));
                String message = sr.getMessage();
                message = message != null ? message : ""; // message cannot be null, use empty string instead
                // The message is passed as a character stream with the string's length, which is
                // why a null message is first replaced by an empty string.
                persistPs.setCharacterStream(10, new StringReader(message), message.length());

                int numRows = persistPs.executeUpdate();

                // A row count other than one is only logged as a warning; no exception is thrown.
                if (numRows != 1) {
                    LOG.warn(new StringBuilder("Expected a row to be inserted for: ").append(sr.toString()).toString());
                }
            } finally {
                closeStatement(persistPs);
            }
        } catch (SQLException sqe) {
            throw txConnectionExceptionHandler(con, sqe);
        } finally {
            txConnectionExceptionHandlerFinally(txh);
        }
    }

    /**
     * Purges audit records older than or equal to the specified time.
     * 
     * @param time
     *            the date and time to delete older records.
     */
    @Override
    public void purgeAuditRecordsOlderThan(Calendar time) {
        try {
            Connection con = getConnection();
            PreparedStatement maxIdPs = null;
            PreparedStatement deletePs = null;

            try {
                maxIdPs = con.prepareStatement(maxIdWhereCreatedBefore);

                // Binding with the Calendar lets the driver use that calendar's time zone when it
                // sets the timestamp.
                Timestamp sqlDate = new Timestamp(time.getTime().getTime());
                maxIdPs.setTimestamp(1, sqlDate, time);

                ResultSet rs = maxIdPs.executeQuery();
                long id = -1;
                if (rs.next()) {
                    id = rs.getLong(1);
                }

                // Rows are deleted by ID, not by CREATED, so any row with an ID at or below the
                // maximum goes, even if its CREATED is after the cutoff. For example, ID 5 created
                // at minute 10 and ID 7 at minute 30, with a cutoff at minute 15, give max ID 5,
                // and IDs up to 5 are deleted. When no row is old enough, MAX returns SQL NULL,
                // getLong reads it as 0, and nothing is deleted.
                if (id > 0) {
                    deletePs = con.prepareStatement(deleteWhereIdLessThan);
                    deletePs.setLong(1, id);
                    deletePs.executeUpdate();
                }
            } finally {
                // deletePs stays null when no purge was needed. Both statements go to
                // closeStatement before the connection is released.
                closeStatement(maxIdPs);
                closeStatement(deletePs);
                releaseConnection(con);
            }
        } catch (SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }
}
