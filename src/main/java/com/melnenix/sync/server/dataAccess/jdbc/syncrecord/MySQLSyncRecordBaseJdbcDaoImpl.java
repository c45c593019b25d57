/*
 * Reads pages of sync records from a MySQL table: the whole table in id order, the rows with one
 * status, or the rows matching a SearchCriteria filter. Each page is given as a 1-based inclusive
 * start and stop row number, which the methods turn into the offset and row count of MySQL's LIMIT
 * clause. The two fetch methods take a connection from the parent class, run a prepared statement
 * and map each row through buildSyncRecord. They then close the statement and release the
 * connection, and turn SQL errors into SynchronizationServiceRuntimeException. criteriaToStatement
 * instead returns a bound statement that has not been run, on a connection the caller supplies,
 * and leaves running and closing it to the caller.
 */
package com.melnenix.sync.server.dataAccess.jdbc.syncrecord;

import com.melnenix.sync.common.SyncStatus;
import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.server.SyncRecord;
import com.melnenix.sync.server.dataAccess.SyncRecordReader;
import com.melnenix.sync.server.monitor.jmx.SearchCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * 
 * MySQL implementation of the base sync record DAO
 * 
 */
public class MySQLSyncRecordBaseJdbcDaoImpl extends AbstractSyncRecordBaseDelegate implements SyncRecordReader {

    /** SQL statement to fetch records for the fetchRecords method. */
    protected String fetchRecordsAsc = selectAllFieldsNoMessage + " ORDER BY id ASC LIMIT ?,?";
    /** SQL statement to fetch records for the fetchRecords method, in reverse order by id. */
    protected String fetchRecordsDesc = selectAllFieldsNoMessage + " ORDER BY id DESC LIMIT ?,?";
    /** SQL statement to fetch records by status. */
    protected String findSyncRecordByStatusStmt = selectAllFieldsNoMessage + "WHERE status = ? ORDER BY id ASC LIMIT ?,?";

    /**
     * Default constructor
     * @param dataSource DataSource to use
     * @param tableName DB table name
     */
    public MySQLSyncRecordBaseJdbcDaoImpl(DataSource dataSource, String tableName) {
        // The SQL fields are set by field initializers, which run after this super call returns,
        // so they hold their final text once the constructor ends and init has nothing left to
        // build.
        super(dataSource, tableName);
    }

    /**
    * Initializes the SQL statements.
    */
    public void init() {
        //Nothing to do here, statements already set up
    }

    /**
     * @see SyncRecordReader#fetchRecords(int, int, boolean)
     */
    public List<SyncRecord> fetchRecords(int start, int stop, boolean ascending) {
        try {
            Connection con = getConnection();
            PreparedStatement fetchRecordsPs = null;
            try {
                fetchRecordsPs = con.prepareStatement(ascending ? fetchRecordsAsc : fetchRecordsDesc);
                // Turns the inclusive 1-based range into LIMIT offset,count: start=11, stop=20
                // gives offset 10 and count 10, so rows 11 to 20; start=5, stop=4 gives count 0
                // and an empty list.
                fetchRecordsPs.setInt(1, start-1);
                fetchRecordsPs.setInt(2, stop-(start-1));
                ResultSet rs = fetchRecordsPs.executeQuery();
                List<SyncRecord> records = new ArrayList<SyncRecord>();
                while (rs.next()) {
                    records.add(buildSyncRecord(rs, false, 0));
                }
                return records;
            } finally {
                // Runs on return and on failure alike; under JDBC, closing the statement also
                // closes its result set, and the connection is released after that.
                closeStatement(fetchRecordsPs);
                releaseConnection(con);
            }
        } catch (SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }

    /**
     * @see SyncRecordReader#findSyncRecordByStatus(com.melnenix.sync.common.SyncStatus, int, int)
     */
    public List<SyncRecord> findSyncRecordByStatus(SyncStatus status, int start, int stop) {
        try {
            Connection con = getConnection();
            PreparedStatement findSyncRecordByStatusPs = null;
            try {
                findSyncRecordByStatusPs = con.prepareStatement(findSyncRecordByStatusStmt);
                // A null status throws NullPointerException here, which the SQLException catch
                // does not wrap, though the finally block still releases the connection.
                findSyncRecordByStatusPs.setString(1, status.toString());
                findSyncRecordByStatusPs.setInt(2, start-1);
                findSyncRecordByStatusPs.setInt(3, stop-(start-1));
                ResultSet rs = findSyncRecordByStatusPs.executeQuery();
                List<SyncRecord> records = new ArrayList<SyncRecord>();
                while (rs.next()) {
                    records.add(buildSyncRecord(rs, false, 0));
                }
                return records;
            } finally {
                closeStatement(findSyncRecordByStatusPs);
                releaseConnection(con);
            }
        } catch (SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }

    /**
     * Builds a paged statement for the given search criteria.
     */
    public PreparedStatement criteriaToStatement(Connection con, SearchCriteria criteria, int start, int stop) throws SQLException {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append("ID, ENTITY_ID, ENTITY_TYPE, SOURCE_APP, TARGET_CLIENT, ACTION, STATUS, RETRIES, CREATED, LAST_MODIFIED, MESSAGE")
                .append(" FROM ").append(this.tableName)
                .append(" WHERE ").append(criteria.getWhere())
                .append(' ').append(getOrderBy(criteria, null))
                .append(" LIMIT ?,?");
        PreparedStatement ps = con.prepareStatement(sb.toString());
        int idx = 1;
        // Criteria values fill the WHERE placeholders in order, and the two LIMIT values take the
        // next indexes: with two values, the offset goes to index 3 and the count to index 4.
        for (Object value : criteria.getValues()) {
            ps.setObject(idx++, value);
        }
        ps.setInt(idx++, start-1);
        ps.setInt(idx, stop-(start-1));
        return ps;
    }
}
