/*
 * Reads pages of sync records from an Oracle table: all rows in id order, the rows with one
 * status, or the rows matching a SearchCriteria filter. Paging wraps the ordered query in a
 * subquery that numbers its rows with ROWNUM as rn. An outer query then keeps rn between the
 * 1-based inclusive start and stop. The two fetch methods take a connection from the parent class,
 * run the statement and map each row through buildSyncRecord. They then close the statement and
 * release the connection, and turn SQL errors into SynchronizationServiceRuntimeException.
 * criteriaToStatement returns a bound statement that has not been run, on the caller's connection,
 * which the caller must execute and close.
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
 * Oracle implementation of the base sync record DAO
 * 
 */
public class OracleSyncRecordBaseJdbcDaoImpl extends AbstractSyncRecordBaseDelegate implements SyncRecordReader {

    /** SQL statement to fetch records for the fetchRecords method. */
    protected String fetchRecordsAsc = new StringBuilder("SELECT rn, ID, ENTITY_ID, ENTITY_TYPE, SOURCE_APP, TARGET_CLIENT, ACTION, STATUS, RETRIES, CREATED, LAST_MODIFIED " +
                                                         "FROM (SELECT ROWNUM rn, ID, ENTITY_ID, ENTITY_TYPE, SOURCE_APP, TARGET_CLIENT, ACTION, STATUS, RETRIES, CREATED, LAST_MODIFIED " +
                                                         "FROM (")
            .append(this.selectAllFieldsNoMessage)
            .append(" ORDER BY id ASC")
            .append(")) WHERE rn BETWEEN ? AND ? ORDER BY rn")
            .toString();
    /** SQL statement to fetch records for the fetchRecords method. Note explicit use of Oracle
     *  syntax for top-n-query paging when returning records in reverse order by id. */
    protected String fetchRecordsDesc = new StringBuilder("SELECT rn, ID, ENTITY_ID, ENTITY_TYPE, SOURCE_APP, TARGET_CLIENT, ACTION, STATUS, RETRIES, CREATED, LAST_MODIFIED " +
                                                          "FROM (SELECT ROWNUM rn, ID, ENTITY_ID, ENTITY_TYPE, SOURCE_APP, TARGET_CLIENT, ACTION, STATUS, RETRIES, CREATED, LAST_MODIFIED " +
                                                          "FROM (")
            .append(this.selectAllFieldsNoMessage)
            .append(" ORDER BY id DESC")
            .append(")) WHERE rn BETWEEN ? AND ? ORDER BY rn")
            .toString();
    /** SQL statement to fetch records by status. */
    protected String findSyncRecordByStatusStmt = new StringBuilder("SELECT rn, ID, ENTITY_ID, ENTITY_TYPE, SOURCE_APP, TARGET_CLIENT, ACTION, STATUS, RETRIES, CREATED, LAST_MODIFIED " +
                                                                    "FROM (SELECT ROWNUM rn, ID, ENTITY_ID, ENTITY_TYPE, SOURCE_APP, TARGET_CLIENT, ACTION, STATUS, RETRIES, CREATED, LAST_MODIFIED " +
                                                                    "FROM (")
            .append(this.selectAllFieldsNoMessage)
            .append("WHERE status = ? ORDER BY id ASC")
            .append(")) WHERE rn BETWEEN ? AND ? ORDER BY rn")
            .toString();

    /**
     * Default constructor
     * @param dataSource DataSource to use
     * @param tableName DB table name
     */
    public OracleSyncRecordBaseJdbcDaoImpl(DataSource dataSource, String tableName) {
        // The three paged statements come from field initializers that run after this super call
        // returns and read selectAllFieldsNoMessage as the parent left it, which is why init has
        // nothing to do.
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
                // The rn alias is needed because Oracle assigns ROWNUM as rows pass the filter, so
                // a direct ROWNUM BETWEEN 11 AND 20 would match nothing. Numbering inside the
                // subquery after its ORDER BY, then filtering outside, yields the real rows 11 to
                // 20, and the outer ORDER BY rn keeps them in page order. In the descending
                // statement, rn 1 is the highest id.
                fetchRecordsPs = con.prepareStatement(ascending ? fetchRecordsAsc : fetchRecordsDesc);
                // Start and stop are bound unchanged because BETWEEN is inclusive and rn starts at
                // 1: start=1, stop=10 returns the first ten rows, and a stop below start returns
                // none.
                fetchRecordsPs.setInt(1, start);
                fetchRecordsPs.setInt(2, stop);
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
                findSyncRecordByStatusPs = con.prepareStatement(this.findSyncRecordByStatusStmt);
                // Status is bound first because its placeholder sits in the innermost query, ahead
                // of the two rn bounds. A null status throws NullPointerException, which escapes
                // unwrapped after the finally block releases the connection.
                findSyncRecordByStatusPs.setString(1, status.toString());
                findSyncRecordByStatusPs.setInt(2, start);
                findSyncRecordByStatusPs.setInt(3, stop);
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
        // Unlike the field statements, this query also selects MESSAGE and takes its filter and
        // sort order from the criteria, and ROWNUM numbers the rows only after that order is
        // applied.
        sb.append("SELECT rn, ID, ENTITY_ID, ENTITY_TYPE, SOURCE_APP, TARGET_CLIENT, ACTION, STATUS, RETRIES, CREATED, LAST_MODIFIED, MESSAGE FROM " +
                "(SELECT ROWNUM rn, ID, ENTITY_ID, ENTITY_TYPE, SOURCE_APP, TARGET_CLIENT, ACTION, STATUS, RETRIES, CREATED, LAST_MODIFIED, MESSAGE FROM (")
                .append("SELECT ")
                .append("ID, ENTITY_ID, ENTITY_TYPE, SOURCE_APP, TARGET_CLIENT, ACTION, STATUS, RETRIES, CREATED, LAST_MODIFIED, MESSAGE")
                .append(" FROM ").append(this.tableName)
                .append(" WHERE ").append(criteria.getWhere())
                .append(' ').append(getOrderBy(criteria, null))
                .append(")) WHERE rn BETWEEN ? AND ? ");
        PreparedStatement ps = con.prepareStatement(sb.toString());
        int idx = 1;
        // Criteria values bind the WHERE placeholders first, then start and stop take the last two
        // indexes: with three values they go to indexes 4 and 5.
        for (Object value : criteria.getValues()) {
            ps.setObject(idx++, value);
        }
        ps.setInt(idx++, start);
        ps.setInt(idx, stop);
        return ps;
    }
}
