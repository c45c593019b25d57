/*
 * Reads sync records from one table through JDBC: lookup by id, paged search, row counts and
 * loading a message on demand. The constructor derives the base select and the by-id and message
 * queries from the table name. Subclasses provide criteriaToStatement for paging and can call
 * getOrderBy, which allows only known columns. Each public read gets a connection, prepares one
 * statement, maps rows through buildSyncRecord and closes the statement and releases the
 * connection in finally. SQLException is rethrown as SynchronizationServiceRuntimeException.
 */
package com.melnenix.sync.server.dataAccess.jdbc.syncrecord;

import com.melnenix.sync.common.SyncAction;
import com.melnenix.sync.common.SyncStatus;
import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.server.SyncRecord;
import com.melnenix.sync.server.dataAccess.SyncRecordReader;
import com.melnenix.sync.server.dataAccess.jdbc.BaseJdbcDao;
import com.melnenix.sync.server.monitor.jmx.SearchCriteria;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSyncRecordBaseDelegate extends BaseJdbcDao implements SyncRecordReader {
    /**
     * Select of every column except MESSAGE, ending in a space so a WHERE clause can be appended
     * directly; the by-id query and subclass queries are built on it.
     */
    protected String selectAllFieldsNoMessage;
    protected String findByPrimaryKeyStmt;
    protected String fetchRecordMsg;
    protected String tableName;
    
    private static final Logger LOG = LoggerFactory.getLogger(AbstractSyncRecordBaseDelegate.class);
    
    /**
     * Column names getOrderBy may put into SQL; ORDER BY fields are concatenated rather than
     * bound, so toOrderColumn rejects any other name.
     */
    private static final Set<String> ORDERABLE_COLUMNS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "ID", "ENTITY_ID", "ENTITY_TYPE", "SOURCE_APP", "TARGET_CLIENT", "ACTION", "STATUS", "RETRIES", "CREATED", "LAST_MODIFIED")));
    
    public AbstractSyncRecordBaseDelegate(DataSource ds, String tableName) {
        super.setDataSource(ds);
        this.tableName = tableName;
        
        selectAllFieldsNoMessage = new StringBuilder("SELECT ID, ENTITY_ID, ENTITY_TYPE, SOURCE_APP, TARGET_CLIENT, ACTION, STATUS, RETRIES, CREATED, LAST_MODIFIED FROM ").append(this.tableName).append(" ").toString();
        findByPrimaryKeyStmt = new StringBuilder(selectAllFieldsNoMessage).append("WHERE id = ?").toString();
        fetchRecordMsg = new StringBuilder("SELECT MESSAGE FROM ").append(this.tableName).append(" WHERE id = ?").toString();
    }
    
    /**
     * Builds the complete paged query, with its where clause, bound values and the start/stop
     * window, for fetchRecords to execute and then close.
     */
    public abstract PreparedStatement criteriaToStatement(Connection con, SearchCriteria criteria, int start, int stop) throws SQLException;
    
    @Override
    public SyncRecord findByPrimaryKey(Long id) {
        try {
            Connection con = getConnection();
            PreparedStatement findByPrimaryKeyPs = null;
            try {
                findByPrimaryKeyPs = con.prepareStatement(findByPrimaryKeyStmt);
                // The Long is unboxed here, so a null id throws NullPointerException before any
                // query runs.
                findByPrimaryKeyPs.setLong(1, id);
                
                ResultSet rs = findByPrimaryKeyPs.executeQuery();
                
                SyncRecord sr = null;
                
                // Don't include the message, for quick retrieval
                if(rs.next()) {
                    sr = buildSyncRecord(rs, false, 0);
                }
                
                // Returns null when no row matches; a second matching row is only logged, and the
                // first row is still returned.
                if(sr == null) {
                    LOG.debug(new StringBuilder("No SyncRecord found for id=").append(id).toString());
                }
                
                if(rs.next()) {
                    LOG.warn(new StringBuilder("Multiple SyncRecords returned by primary key lookup!  id=").append(id).toString());
                }
                
                return sr;
            } finally {
                // Closing the statement also closes its ResultSet under JDBC; the finally block
                // runs on both return and exception.
                closeStatement(findByPrimaryKeyPs);
                releaseConnection(con);
            }
        } catch(SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }

    /*  Retrieves the message of the record and sets it on the record.
     *  @see com.melnenix.sync.server.dataAccess.SyncRecordReader#getMessage(com.melnenix.sync.server.SyncRecord)
     */
    @Override
    public void getMessage(SyncRecord sr) {
        try {
            Connection con = getConnection();
            PreparedStatement fetchRecordMsgPs = null;
            try {
                fetchRecordMsgPs = con.prepareStatement(fetchRecordMsg);
                fetchRecordMsgPs.setLong(1, sr.getId());
                
                ResultSet rs = fetchRecordMsgPs.executeQuery();
                
                 // If no row has the id, the record's message is left as it was.
                 if(rs.next()) {
                     sr.setMessage(readClob(rs.getClob(1)));
                }
            } finally {
                closeStatement(fetchRecordMsgPs);
                releaseConnection(con);
            }
        } catch(SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        } catch(IOException ioe) {
            throw new SynchronizationServiceRuntimeException(new StringBuilder("Unable to read SyncRecord message for record with id = [").append(sr.getId()).append("]").toString(), ioe);
        }
    }

    @Override
    public List<SyncRecord> fetchRecords(SearchCriteria criteria, int start, int stop) {
        try {
            Connection con = getConnection();
            PreparedStatement fetchPs = null;
            
            // Both properties are read before the statement is built; the character count defaults
            // to Integer.MAX_VALUE when absent.
            Boolean includeMessage = criteria.getBooleanProperty("com.ibm.melnenix.dsf.dto.include.message");
            Integer chars = criteria.getIntegerProperty("com.ibm.melnenix.dsf.dto.message.characters", Integer.MAX_VALUE);
            
            try {
                fetchPs = criteriaToStatement(con, criteria, start, stop);
                ResultSet rs = fetchPs.executeQuery();
                
                List<SyncRecord> records = new ArrayList<SyncRecord>();
                while( rs.next() ) {
                    records.add(buildSyncRecord(rs, includeMessage, chars.intValue()));
                }

                return records;
            } finally {
                closeStatement(fetchPs);
                releaseConnection(con);
            }
        } catch(SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }
    
    @Override
    public Integer getRowCount(SearchCriteria criteria) {
        // The criteria's where text is concatenated into SQL and its values are bound positionally
        // from 1, so they must match its placeholders in order; for example, "status = ? AND
        // retries > ?" with values ["X", 3] binds "X" to 1 and 3 to 2.
        StringBuilder sb = new StringBuilder("SELECT COUNT(*) FROM ").append(tableName).append(" WHERE ").append(criteria.getWhere());
        
        Integer result = null;
        try {
            Connection con = getConnection();
            PreparedStatement rowCountPs = null;
            try {
                rowCountPs = con.prepareStatement(sb.toString());
                int idx = 1;
                for(Object value : criteria.getValues()) {
                    rowCountPs.setObject(idx++, value);
                }
                
                ResultSet rs = rowCountPs.executeQuery();
                
                // result stays null only if the count query returns no row.
                if(rs.next()) {
                    result = rs.getInt(1);
                }

                return result;
            } finally {
                closeStatement(rowCountPs);
                releaseConnection(con);
            }
        } catch(SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }

    /**
     * Columns are read by name, so extra leading columns such as a row number do not shift the
     * mapping. ACTION and STATUS must hold exact enum constant names: Enum.valueOf throws
     * IllegalArgumentException for unknown text and NullPointerException for NULL.
     */
    protected SyncRecord buildSyncRecord(ResultSet rs, Boolean includeMessageContent, int numMessageCharacters) {
        try {
            SyncRecord sr = new SyncRecord();
            sr.setId(rs.getLong("id"));
            sr.setEntityId(rs.getString("entity_id"));
            sr.setEntityType(rs.getString("entity_type"));
            sr.setSourceServer(rs.getString("source_app"));
            sr.setTargetClient(rs.getString("target_client"));
            sr.setSyncAction(SyncAction.valueOf(rs.getString("action")));
            sr.setStatus(SyncStatus.valueOf(rs.getString("status")));
            sr.setRetryCount(rs.getInt("retries"));
            sr.setCreatedTime(rs.getTimestamp("created"));
            sr.setLastModifiedTime(rs.getTimestamp("last_modified"));
            
            // MESSAGE is a CLOB column; it is only read when requested,
            // otherwise call the getMessage() method when you need it.
            if(includeMessageContent) {
                String msg;
                try {
                    msg = readClob(rs.getClob("message"), numMessageCharacters);
                } catch(IOException e) {
                    // Turning the IOException into SQLException lets the single catch below report
                    // every read failure as SynchronizationServiceRuntimeException.
                    throw new SQLException("Error reading from CLOB", e);
                }
                sr.setMessage(msg);
            }
                
            return sr;
        } catch(SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }
    
    /**
     * Builds the clause from the criteria's order list in list order, or returns def (or "" when
     * def is null) if the list is null or empty. For example, orders [(created, descending), (id,
     * ascending)] give "ORDER BY CREATED DESC, ID ASC"; the result has no surrounding spaces, so
     * callers add them.
     */
    protected String getOrderBy(SearchCriteria criteria, String def) {
        List<SearchCriteria.OrderBy> orders = criteria.getOrderBy();
        if(orders != null && orders.size() > 0) {
            StringBuilder sb = new StringBuilder("ORDER BY ");
            boolean addComma = false;
            for(SearchCriteria.OrderBy order : orders) {
                if(addComma) {
                    sb.append(", ");
                }
                sb.append(toOrderColumn(order.getField())).append(order.isAscending() ? " ASC" : " DESC");
                addComma = true;
            }
            return sb.toString();
        } else {
            return def != null ? def : "";
        }
    }
    
    private static String toOrderColumn(String field) {
        // Trimming and upper-casing with Locale.ENGLISH make "id" or " Id " match ID under any
        // default locale; a null field becomes "", which is not in the set, so it is rejected like
        // any unknown name.
        String column = field == null ? "" : field.trim().toUpperCase(Locale.ENGLISH);
        if(!ORDERABLE_COLUMNS.contains(column)) {
            throw new IllegalArgumentException(new StringBuilder("Unsupported order by field: ").append(field).toString());
        }
        return column;
    }

}
