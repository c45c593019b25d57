/*
 * Stores and updates sync records, the per-client queue rows, through plain JDBC. Each call takes
 * a connection, prepares a statement, binds it, runs it, then closes the statement and releases
 * the connection. The SQL texts are built once in init() from tableName and the mapping table
 * name. Inserts fan a record out to clients by joining the client mapping table. Status changes
 * run inside a transaction, copy the record to auditDao when auditPolicy allows it, and change the
 * in-memory SyncRecord only when no error occurred. SQLExceptions are rethrown as
 * SynchronizationServiceRuntimeException, directly or through the transaction handler. setAuditDao
 * must be called before init().
 */
package com.melnenix.sync.server.dataAccess.jdbc.syncrecord;

import com.melnenix.sync.common.SyncStatus;
import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.common.dataAccess.Table;
import com.melnenix.sync.server.DefaultSyncRecordAuditPolicy;
import com.melnenix.sync.server.SyncRecord;
import com.melnenix.sync.server.SyncRecordAuditPolicy;
import com.melnenix.sync.server.dataAccess.ClientDtoMappingDao;
import com.melnenix.sync.server.dataAccess.SyncRecordAuditDao;
import com.melnenix.sync.server.dataAccess.SyncRecordDao;
import com.melnenix.sync.server.dataAccess.jdbc.BaseJdbcDao;
import com.melnenix.sync.service.SynchronizationTask;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC base implementation of {@link SyncRecordDao}.  Subclasses supply the
 * queries for looking up the oldest failed records.
 */
public abstract class AbstractSyncRecordDaoJdbc extends SyncRecordBaseJdbcDao implements SyncRecordDao {
    
    
    /**
     * These SQL texts stay null until init() runs, so no DAO method works before then.
     */
    private String persistToAllQueuesStmt;
    /**
     * Each optimized variant is its plain counterpart with a NOT EXISTS clause appended, which
     * adds three placeholders after the plain ones.
     */
    private String optimizedPersistToAllQueuesStmt;
    private String persistToClientQueueStmt;
    private String optimizedPersistToClientQueueStmt;
    private String persistToChannelStmt;
    private String optimizedPersistToChannelStmt;
    private String updateSyncRecordStatusStmt;
    private String updateSyncRecordWithMsgStmt;
    private String markRecordsAsRecoveryInitiatedStmt;
    private String markSyncedClearFailedStmt;
    private String deleteStmt;
    private String incrementRetryCountStmt;
    private String getQueueSizeForDestinationStmt;
    private String getCountForStatusStmt;
    /**
     * The status values are written into this SQL as literals, so the statement has no
     * placeholders.
     */
    private String resetPrefetchToPending;
    /**
     * Read from the Table annotation on ClientDtoMappingDao; the bulk insert that takes an SQL id
     * selector joins against this table.
     */
    private String clientMappingTableName;
    
    
    
    /**
     * Protected and set in init(). It ends with a space after the table name, so a clause can be
     * appended to it directly.
     */
    protected String selectAllFieldsNoMessage;
    protected String tableName;
    /**
     * Required: init() throws without it, and setAuditDao keeps only the first non-null value.
     */
    private SyncRecordAuditDao auditDao;
    /**
     * Decides, per status, whether a status change is copied to auditDao; setAuditPolicy can
     * replace it.
     */
    private SyncRecordAuditPolicy auditPolicy = new DefaultSyncRecordAuditPolicy();
    
    private static final Logger LOG = LoggerFactory.getLogger(AbstractSyncRecordDaoJdbc.class);
    /**
     * Column that id selectors must expose; both bulk inserts read entity ids from it.
     */
    private static final String ID_COL_NAME = "eid";
    
    /**
     * Only stores the data source and the table name; no SQL exists until init() runs.
     */
    public AbstractSyncRecordDaoJdbc(DataSource ds, String tableName) {
        super.setDataSource(ds);
        this.tableName = tableName;
    }
    
    /**
     * Must return SQL with four placeholders in this order: target client, status (bound to
     * FAILED), entity type, entity id. Only the first row returned is used.
     */
    protected abstract String getGetOldestFailedRecordWithCriteriaStmt();
    
    /**
     * Must return SQL with two placeholders, minId and then status (bound to FAILED); only the
     * first row returned is used.
     */
    protected abstract String getGetOldestFailedRecordStmt();
    
    /**
     * Throws IllegalStateException when no audit DAO was set, so setAuditDao has to come first;
     * then builds every statement string from tableName.
     */
    @Override
    protected void init() {
        super.init();
        if (auditDao == null)  {
            throw new IllegalStateException("Must provide an implementation of SyncRecordAuditDao");
        }
        // Both names come from the same annotation, so the fan-out inserts and the bulk insert
        // read the same mapping table.
        clientMappingTableName = ClientDtoMappingDao.class.getAnnotation(Table.class).name();
        String msgMapTableName = ClientDtoMappingDao.class.getAnnotation(Table.class).name();
        
        selectAllFieldsNoMessage = new StringBuilder("SELECT ID, ENTITY_ID, ENTITY_TYPE, SOURCE_APP, TARGET_CLIENT, ACTION, STATUS, RETRIES, CREATED, LAST_MODIFIED FROM ").append(tableName).append(" ").toString();
        
        // Fan-out insert: one row for each mapping row whose entity_type equals parameter 9, with
        // that row's CLIENT_ID in the fourth select position. Parameters 1-8 fill the remaining
        // positions, in order: entity id, type, source, action, status, retries and two
        // timestamps. Example: three mapping rows for the record's type insert three queue rows,
        // one per client.
        persistToAllQueuesStmt = new StringBuilder("INSERT INTO ").append(tableName).append(" ( ")
                                                                  .append(ALL_FIELDS_NO_ID_NO_MESSAGE)
                                                                  .append(") SELECT ?, ?, ?, CLIENT_ID, ?, ?, ?, ?, ? FROM ")
                                                                  .append(msgMapTableName)
                                                                  .append(" WHERE entity_type = ? ")
                                                                  .toString();
        
        // Limits the fan-out to mapping rows on the channel bound as parameter 10, or to rows with
        // a NULL channel_id.
        persistToChannelStmt = new StringBuilder(persistToAllQueuesStmt)
                                        .append(" AND (channel_id = ? OR channel_id IS NULL)")
                                        .toString();
        
        //only insert when no record with the given status already exists
        //for the same entity and target client
        String optimizedClause = new StringBuilder("AND NOT EXISTS (SELECT * FROM ")
                                                                    .append(tableName)
                                                                    .append(" WHERE ENTITY_TYPE = ? AND ENTITY_ID = ? AND TARGET_CLIENT")
                                                                    .append(" = CLIENT_ID AND STATUS = ?) ")
                                                                    .toString();
        
        // The clause is appended last, so its three placeholders (entity type, entity id, status)
        // always follow the base ones. TARGET_CLIENT = CLIENT_ID ties the check to each mapping
        // row, so only clients that already hold such a row are skipped.
        optimizedPersistToAllQueuesStmt = new StringBuilder(persistToAllQueuesStmt)
                                                        .append(optimizedClause)
                                                        .toString();
        
        optimizedPersistToChannelStmt = new StringBuilder(persistToChannelStmt)
                                                        .append(optimizedClause)
                                                        .toString();
        
        // Limits the fan-out to one client bound as parameter 10; a client with no mapping row for
        // the entity type gets nothing inserted.
        persistToClientQueueStmt = new StringBuilder(persistToAllQueuesStmt)
                                        .append(" AND client_id = ? ")
                                        .toString();
        
        optimizedPersistToClientQueueStmt = new StringBuilder(persistToClientQueueStmt)
                                                            .append(optimizedClause)
                                                            .toString();
                
        // Writes status, retries and modification time for one id; unlike
        // updateSyncRecordWithMsgStmt, it leaves the message column as it is.
        updateSyncRecordStatusStmt = new StringBuilder("UPDATE  ")
                                            .append(tableName)
                                            .append(" SET status = ?, retries = ?, last_modified = ? WHERE id=?")
                                            .toString();
        
        updateSyncRecordWithMsgStmt = new StringBuilder("UPDATE  ")
                                            .append(tableName)
                                            .append(" SET status = ?, message = ?, retries = ?, last_modified = ? WHERE id=?")
                                            .toString();
        
        // Selects rows by id strictly greater than the bound value, not by time, within one target
        // client and entity.
        markRecordsAsRecoveryInitiatedStmt = new StringBuilder("UPDATE ")
                                                .append(tableName)
                                                .append(" SET status = ?, last_modified = ? ")
                                                .append("WHERE id > ? AND target_client = ? AND entity_type = ? AND entity_id = ?")
                                                .toString();
        
        // One UPDATE marks the given id and also every row of the same entity type, entity id and
        // target client that has the status bound as parameter 4.
        markSyncedClearFailedStmt = new StringBuilder("UPDATE  ")
                                .append(tableName)
                                .append(" SET status = ?, last_modified = ? WHERE id = ?")
                                .append(" OR (status = ? AND entity_type = ? AND entity_id = ? AND target_client = ?)")
                                .toString();
        
        deleteStmt = new StringBuilder("DELETE FROM ") 
                            .append(tableName)
                            .append(" WHERE id = ?")
                            .toString();
        
        // The caller computes and binds the new retry value; the SQL does not add to the stored
        // one.
        incrementRetryCountStmt = new StringBuilder("UPDATE ")
                                        .append(tableName)
                                        .append(" SET retries = ?, last_modified = ?  WHERE id = ?")
                                        .toString();
        
        // Counts two statuses, which the caller binds as PENDING and RUNNING.
        getQueueSizeForDestinationStmt = new StringBuilder("SELECT COUNT(*) FROM ")
                                                .append(tableName)
                                                .append(" WHERE target_client = ? AND (status = ? OR status = ?)")
                                                .toString();
        
        getCountForStatusStmt = new StringBuilder("SELECT COUNT(*) FROM ")
                                                .append(tableName)
                                                .append(" WHERE target_client = ? AND status = ?")
                                                .toString();
        
        // Affects every PREFETCH row in the table, whatever the target client; the statuses appear
        // in their toString() form.
        resetPrefetchToPending = new StringBuilder("UPDATE ")
                                        .append(tableName)
                                        .append(" SET status = '")
                                        .append(SyncStatus.PENDING)
                                        .append("' WHERE status = '")
                                        .append(SyncStatus.PREFETCH)
                                        .append("'")
                                        .toString();
    }
    
    /**
     * Fans out to every mapped client, with no channel filter.
     */
    @Override
    public boolean persistToAllQueues(SyncRecord sr, boolean optimized) {
        return persistToAllQueues(sr, null, optimized);
    }    

    /**
     * Inserts all tasks on one connection and returns, for each entity type, whether any of its
     * tasks inserted at least one row. Slots 0/1 of the array hold the channel statements, 2/3 the
     * all-queue statements and 4/5 the single-client statements, the odd slot being the optimized
     * one. Consecutive tasks that use the same slot share one JDBC batch. That batch runs when a
     * task needs a different slot, or after the last task.
     */
    @Override
    public Map<String, Boolean> persistSynchronizationTasks(final Set<SynchronizationTask> tasks) {
        try {
            Connection con = getConnection();
            PreparedStatement[] statements = new PreparedStatement[6];
            Map<String, Boolean> updated = new HashMap<String, Boolean>(); 
            // Maps an entity type to its positions in the batch still open. It tracks only types
            // not yet known to be updated and is cleared after each batch runs.
            Map<String, List<Integer>> tracker = new HashMap<String, List<Integer>>();
            // Counts the tasks in the open batch, so currentBatchSize - 1 is the position of the
            // task just added.
            int currentBatchSize = 0;
            // -1 means no batch is open yet, so the first task never triggers an execute.
            int lastSelected = -1;
            try {
                // Tasks are processed in the set's iteration order, and that order decides how
                // they group into batches.
                Iterator<SynchronizationTask> taskIttr = tasks.iterator();
                while (taskIttr.hasNext()) {
                    SynchronizationTask task = taskIttr.next();
                    SyncRecord sr = task.getSyncRecord();
                    boolean optimized = task.isOptimizeInserts();
                    currentBatchSize++;
                    PreparedStatement ps = null;
                    int selected = -1;
                    // A task without a client id fans out by channel, or to all queues when it has
                    // no channel; a channel present is also bound as parameter 10.
                    if (task.getClientId() == null) {
                        if (task.getChannelId() != null) {
                            selected = (optimized ? 1 : 0);
                            ps = statements[selected];
                            if (ps == null) {
                                ps = con.prepareStatement((optimized ? optimizedPersistToChannelStmt : persistToChannelStmt));
                                statements[selected] = ps;
                            }
                        }
                        else {
                            selected = (optimized ? 3 : 2);
                            ps = statements[selected];
                            if (ps == null) {
                                ps = con.prepareStatement((optimized ? optimizedPersistToAllQueuesStmt : persistToAllQueuesStmt));
                                statements[selected] = ps;
                            }
                        }
                        persistToAllQueuesSetArgs(ps, sr, task.getChannelId(), optimized);
                    }
                    else {
                        selected = (optimized ? 5 : 4);
                        ps = statements[selected];
                        if (ps == null) {
                            ps = con.prepareStatement((optimized ? optimizedPersistToClientQueueStmt : persistToClientQueueStmt));
                            statements[selected] = ps;
                        }
                        persistToClientQueueSetArgs(ps, sr, task.getClientId(), optimized);
                    }
                    
                    // The task is added to its own statement before the previous slot's batch
                    // runs. After the reset it becomes position 0 of the new batch. Example: A and
                    // B use slot 2 (types X and Y), then C uses slot 4 (type X). C executes slot 2
                    // with tracker {X:[0], Y:[1]}. C is then tracked as X:[0] only if X is still
                    // FALSE.
                    ps.addBatch();
                    if (selected != lastSelected && lastSelected != -1) {
                        doExecute(statements[lastSelected], tracker, updated);
                        tracker.clear();
                        currentBatchSize = 1;
                    }
                    lastSelected = selected;
                    
                    // Every type seen gets an entry that defaults to FALSE, so the returned map
                    // has a key for each task's entity type.
                    String entityType = sr.getEntityType();
                    Boolean entityIsUpdated = updated.get(entityType);
                    if (entityIsUpdated == null) {
                        entityIsUpdated = Boolean.FALSE;
                        updated.put(entityType, entityIsUpdated);
                    }
                    // Once a type is TRUE, its later positions need no check.
                    if (!entityIsUpdated) {
                        List<Integer> indexes = tracker.get(entityType);
                        if (indexes == null) {
                            indexes = new LinkedList<Integer>();
                            tracker.put(entityType, indexes);
                        }
                        indexes.add(currentBatchSize - 1);
                    }
                    
                    // Only the last slot's batch runs here; the earlier slots ran when the slot
                    // changed. An empty task set runs nothing and returns an empty map.
                    if (!taskIttr.hasNext()) {
                        doExecute(statements[selected], tracker, updated);
                    }
                }
                return updated;
            }
            finally {
                //close all the prepared statesments
                if (statements != null) {
                    // Closes every statement this call prepared before releasing the connection,
                    // also when a batch throws.
                    for (PreparedStatement statement : statements) {
                        if (statement != null) {
                            closeStatement(statement);
                        }
                    }
                }
                releaseConnection(con);
            }
        }
        catch(SQLException sqe) {
            // A failure part way through the tasks throws; no map is returned for the tasks
            // already run.
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }
    
    /**
     * Executes one batch and marks an entity type TRUE when any of its tracked positions reports a
     * positive update count or SUCCESS_NO_INFO. The caller clears tracker afterwards because the positions only refer
     * to this batch.
     */
    private void doExecute(PreparedStatement ps, Map<String, List<Integer>> tracker, Map<String, Boolean> updated) throws SQLException {
        // results is indexed by position in the batch, so each tracked index refers to the task
        // added at that position.
        int[] results = ps.executeBatch();
        for (Map.Entry<String, List<Integer>> trackerEntry : tracker.entrySet()) {
            if (trackerEntry.getValue() != null) {
                for (Integer index : trackerEntry.getValue()) {
                    // Zero counts and EXECUTE_FAILED leave the type as it was; the break stops
                    // after the first success for that type.
                    if (results[index] > 0 || results[index] == Statement.SUCCESS_NO_INFO) {
                        updated.put(trackerEntry.getKey(), Boolean.TRUE);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Chooses the channel or the all-queue statement by whether channel is null. Returns true when
     * at least one row was inserted. False means no client is mapped, or, when optimized, every
     * mapped client already had a PENDING row.
     */
    @Override
    public boolean persistToAllQueues(SyncRecord sr, String channel, boolean optimized) {
        try {
            Connection con = getConnection();
            PreparedStatement persistToAllQueuesPs = null;
            try {
                String stmt = null;
                if (channel != null) {
                    stmt = (optimized ? optimizedPersistToChannelStmt : persistToChannelStmt);
                }
                else {
                    stmt = (optimized ? optimizedPersistToAllQueuesStmt : persistToAllQueuesStmt);
                }
                persistToAllQueuesPs = con.prepareStatement(stmt);
                persistToAllQueuesSetArgs(persistToAllQueuesPs, sr, channel, optimized);
                
                return persistToAllQueuesPs.executeUpdate() > 0;
            }
            finally {
                closeStatement(persistToAllQueuesPs);
                releaseConnection(con);
            }
        } catch (SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }
    
    /**
     * Binds the positions shared by the four fan-out statements. Parameter 10 is the channel only
     * when one is given, which moves the optimized parameters from 10-12 to 11-13. Example:
     * channel c1, optimized gives 10=c1, 11=type, 12=id, 13=PENDING. The caller must use the same
     * channel nullity that picked the statement.
     */
    private void persistToAllQueuesSetArgs(PreparedStatement persistToAllQueuesPs, SyncRecord sr, String channel, boolean optimized) throws SQLException {
        persistToAllQueuesPs.setString(1, sr.getEntityId());
        persistToAllQueuesPs.setString(2, sr.getEntityType());
        persistToAllQueuesPs.setString(3, sr.getSourceServer());
        persistToAllQueuesPs.setString(4, sr.getSyncAction().toString());
        persistToAllQueuesPs.setString(5, sr.getStatus().toString());
        // created and last_modified get the same instant, and retries start at 0.
        long current_time = System.currentTimeMillis();
        persistToAllQueuesPs.setInt(6, 0);
        persistToAllQueuesPs.setTimestamp(7, new Timestamp(current_time));
        persistToAllQueuesPs.setTimestamp(8, new Timestamp(current_time));
        persistToAllQueuesPs.setString(9, sr.getEntityType());
        int channelInc = 0;
        if (channel != null) {
            persistToAllQueuesPs.setString(10, channel);
            channelInc = 1;
        }
        if (optimized) {
            persistToAllQueuesPs.setString(10 + channelInc, sr.getEntityType());
            persistToAllQueuesPs.setString(11 + channelInc, sr.getEntityId());
            // The duplicate check always looks for PENDING, whatever status the new record
            // carries.
            persistToAllQueuesPs.setString(12 + channelInc, SyncStatus.PENDING.toString());
        }
    }

    /**
     * Inserts a row for one client, only if that client is mapped to the record's entity type;
     * returns true when a row was inserted.
     */
    @Override
    public boolean persistToClientQueue(SyncRecord sr, String clientId, boolean optimized) {
        try {
            Connection con = getConnection();
            PreparedStatement persistToClientQueue = null;
            try {
                persistToClientQueue = con.prepareStatement((optimized ? optimizedPersistToClientQueueStmt : persistToClientQueueStmt));
                persistToClientQueueSetArgs(persistToClientQueue, sr, clientId, optimized);
                
                return persistToClientQueue.executeUpdate() > 0;
            }
            finally {
                closeStatement(persistToClientQueue);
                releaseConnection(con);
            }
        } catch (SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }
    
    /**
     * Same layout as persistToAllQueuesSetArgs, with the client id always at 10, so the optimized
     * parameters are always 11-13.
     */
    private void persistToClientQueueSetArgs(PreparedStatement persistToClientQueue, SyncRecord sr, String clientId, boolean optimized) throws SQLException {
        persistToClientQueue.setString(1, sr.getEntityId());
        persistToClientQueue.setString(2, sr.getEntityType());
        persistToClientQueue.setString(3, sr.getSourceServer());
        persistToClientQueue.setString(4, sr.getSyncAction().toString());
        persistToClientQueue.setString(5, sr.getStatus().toString());
        long current_time = System.currentTimeMillis();
        persistToClientQueue.setInt(6, 0);
        persistToClientQueue.setTimestamp(7, new Timestamp(current_time));
        persistToClientQueue.setTimestamp(8, new Timestamp(current_time));
        persistToClientQueue.setString(9, sr.getEntityType());
        persistToClientQueue.setString(10, clientId);
        if (optimized) {
            persistToClientQueue.setString(11, sr.getEntityType());
            persistToClientQueue.setString(12, sr.getEntityId());
            persistToClientQueue.setString(13, SyncStatus.PENDING.toString());
        }
    }

    
    
    /**
     * Builds its SQL on each call. The mapping table is cross-joined with the caller's id subquery
     * and filtered to this entity type and client. That inserts one row for each pairing of an id
     * with a matching mapping row, taking the entity id from the subquery's eid column. idSelector
     * is placed in the statement as SQL text. Returns true when the INSERT affected any row.
     */
    @Override
    public boolean bulkPersistToClientQueue(SyncRecord sr, String clientId, String idSelector, boolean optimized) {
        try {
            Connection con = getConnection();
            //the type used in the cast depends on the database vendor
            String dbVendor = con.getMetaData().getDatabaseProductName();
            // A null product name becomes an empty string, which selects VARCHAR.
            dbVendor = (dbVendor != null ? dbVendor.toLowerCase() : "");
            boolean isOracle = dbVendor.contains("oracle");
            boolean isMySQL = dbVendor.contains("mysql");
            // VARCHAR2 for Oracle, CHAR for MySQL and VARCHAR for everything else. The cast turns
            // eid into a string of length 255 so it can be compared with ENTITY_ID.
            String varchar = (isOracle ? "VARCHAR2" : (isMySQL ? "CHAR" : "VARCHAR"));
            
            // Here the target client is bound as parameter 3 rather than taken from CLIENT_ID; the
            // mapping join only decides whether rows are inserted.
            StringBuilder stmtBuilder = new StringBuilder("INSERT INTO ")
                .append(tableName)
                .append(" (")
                .append(ALL_FIELDS_NO_ID_NO_MESSAGE)
                .append(") ")
                .append("SELECT ")
                .append(ID_COL_NAME)
                .append(", ?, ?, ?, ?, ?, ?, ?, ? ")
                .append("FROM (SELECT client_id, entity_type FROM ")
                .append(clientMappingTableName)
                .append(") dtomap, ")
                .append("(")
                .append(idSelector)
                .append(") idsrc ")
                .append("WHERE entity_type = ? AND client_id = ? ");
            // When optimized, skips ids that already have a PENDING row for this client and type;
            // this adds parameters 11-13.
            if (optimized) {
                stmtBuilder.append("AND NOT EXISTS (SELECT * FROM ")
                                    .append(tableName)
                                    .append(" WHERE entity_type = ? ")
                                    .append("AND ENTITY_ID = CAST(")
                                    .append(ID_COL_NAME)
                                    .append(" AS " + varchar + "(255)) AND target_client = ? AND status = ?) ");
            }
            String bulkPersistToClientQueueStmt = stmtBuilder.toString();
            PreparedStatement bulkPersistToClientQueuePs = null;
            try {
                bulkPersistToClientQueuePs = con.prepareStatement(bulkPersistToClientQueueStmt);
                
                // Follows this statement's own select list: eid supplies the entity id, so
                // parameter 1 is the entity type and 3 the client id. Parameters 9 and 10 are the
                // WHERE filter.
                bulkPersistToClientQueuePs.setString(1, sr.getEntityType());
                bulkPersistToClientQueuePs.setString(2, sr.getSourceServer());
                bulkPersistToClientQueuePs.setString(3, clientId);
                bulkPersistToClientQueuePs.setString(4, sr.getSyncAction().toString());
                bulkPersistToClientQueuePs.setString(5, sr.getStatus().toString());
                long current_time = System.currentTimeMillis();
                bulkPersistToClientQueuePs.setInt(6, 0);
                bulkPersistToClientQueuePs.setTimestamp(7, new Timestamp(current_time));
                bulkPersistToClientQueuePs.setTimestamp(8, new Timestamp(current_time));
                bulkPersistToClientQueuePs.setString(9, sr.getEntityType());
                bulkPersistToClientQueuePs.setString(10, clientId);
                
                if (optimized) {
                    bulkPersistToClientQueuePs.setString(11, sr.getEntityType());
                    bulkPersistToClientQueuePs.setString(12, clientId);
                    bulkPersistToClientQueuePs.setString(13, SyncStatus.PENDING.toString());
                }
                
                return bulkPersistToClientQueuePs.executeUpdate() > 0;
            }
            finally {
                closeStatement(bulkPersistToClientQueuePs);
                releaseConnection(con);
            }
        } catch (SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }
    
    /**
     * Reads entity ids from the eid column of the caller's ResultSet and inserts a row for each
     * through the single-client statement, in batches of maxBatchSize. The ResultSet is read to
     * its end but not closed here. Returns true if any executed batch reported an inserted row; an
     * empty ResultSet runs nothing and returns false.
     */
    @Override
    public boolean bulkPersistToClientQueue(SyncRecord sr, String clientId, ResultSet idSelector, boolean optimized) {
        try {
            Connection con = getConnection();
            PreparedStatement persistToClientQueue = null;
            boolean didModify = false;
            int counter = 0;
            try {
                persistToClientQueue = con.prepareStatement((optimized ? optimizedPersistToClientQueueStmt : persistToClientQueueStmt));
                
                //all records in this batch share the same timestamp
                Timestamp ts = new Timestamp(System.currentTimeMillis());
                // Values that are the same for every row are converted once, outside the loop.
                String syncAction = sr.getSyncAction().toString();
                String status = sr.getStatus().toString();
                String pendingStatus = SyncStatus.PENDING.toString();
                
                while (idSelector.next()) {
                    counter++;
                    String entityId = idSelector.getString(ID_COL_NAME);
                    persistToClientQueue.setString(1, entityId);
                    persistToClientQueue.setString(2, sr.getEntityType());
                    persistToClientQueue.setString(3, sr.getSourceServer());
                    persistToClientQueue.setString(4, syncAction);
                    persistToClientQueue.setString(5, status);
                    persistToClientQueue.setInt(6, 0);
                    persistToClientQueue.setTimestamp(7, ts);
                    persistToClientQueue.setTimestamp(8, ts);
                    persistToClientQueue.setString(9, sr.getEntityType());
                    persistToClientQueue.setString(10, clientId);
                    
                    if (optimized) {
                        persistToClientQueue.setString(11, sr.getEntityType());
                        persistToClientQueue.setString(12, entityId);
                        persistToClientQueue.setString(13, pendingStatus);
                    }
                    
                    persistToClientQueue.addBatch();
                    //force flush once max batch size is reached
                    if (counter >= maxBatchSize) {
                        // Example: maxBatchSize 100 with 250 ids runs batches of 100 and 100, then
                        // 50 after the loop. The statement is closed and prepared again after each
                        // flush.
                        counter = 0;
                        int[] results = persistToClientQueue.executeBatch();
                        // The scan stops at the first success, since one is enough for the result.
                        for (int i = 0; !didModify && i < results.length; i++) {
                            if (results[i] > 0 || results[i] == Statement.SUCCESS_NO_INFO) {
                                didModify = true;
                            }
                        }
                        closeStatement(persistToClientQueue);
                        persistToClientQueue = con.prepareStatement((optimized ? optimizedPersistToClientQueueStmt : persistToClientQueueStmt));
                    }
                }
                //flush any remaining operations
                if (counter > 0) {
                    int[] results = persistToClientQueue.executeBatch();
                    for (int i = 0; !didModify && i < results.length; i++) {
                        if (results[i] > 0 || results[i] == Statement.SUCCESS_NO_INFO) {
                            didModify = true;
                        }
                    }
                }
                return didModify;
            }
            finally {
                closeStatement(persistToClientQueue);
                releaseConnection(con);
            }
        } catch (SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }
    
    
    /**
     * Writes status, message, retries and time for sr's id inside a transaction, and audits a copy
     * when the policy asks for it. Only when the transaction ends without error are status and
     * message set on sr itself. A null msg is stored as an empty string, but sr keeps null.
     */
    @Override
    public void updateSyncRecordStatus(SyncRecord sr, SyncStatus status, String msg) {
        TxHandle txh = null;
        Connection con = null;
        try {
            txh = startTransaction();
            con = getConnection();
            PreparedStatement updateSyncRecordPs = null;
            try {
                updateSyncRecordPs = con.prepareStatement(updateSyncRecordWithMsgStmt);
                updateSyncRecordPs.setString(1, status.toString());
                String message = (msg != null ? msg : "");
                // Bound as a character stream with its exact length instead of setString.
                updateSyncRecordPs.setCharacterStream(2, new StringReader(message), message.length());
                updateSyncRecordPs.setInt(3, sr.getRetryCount());
                updateSyncRecordPs.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
                updateSyncRecordPs.setLong(5, sr.getId());
                int numRows = updateSyncRecordPs.executeUpdate();
                // Zero rows is only logged, so an unknown id neither fails nor stops the audit.
                if (numRows > 1) {
                    LOG.warn("Updated multiple rows for id: " + sr.getId());
                }
                else if (numRows == 0) {
                    LOG.debug("No rows updated for id: " + sr.getId());
                }
                
                // The audit gets a clone with the new status and the stored message, because sr
                // itself changes only after the transaction ends.
                if (auditPolicy.shouldAudit(status)) {
                    try {
                        SyncRecord clone = sr.clone();
                        clone.setMessage(message);
                        clone.setStatus(status);
                        auditDao.audit(clone);
                    }
                    catch(CloneNotSupportedException e) {
                        LOG.debug("Clone not supported for SyncRecord? " + sr.getId());
                    }
                }
            }
            finally {
                closeStatement(updateSyncRecordPs);
            }
        } catch (SQLException sqe) {
            // The transaction handler builds the exception to throw from the failure.
            throw txConnectionExceptionHandler(con, sqe);
        }
        finally {
            txConnectionExceptionHandlerFinally(txh);
            // On a failed update sr keeps its old status and message, because it changes only when
            // the handle reports no error.
            if (!txh.isError()) {
                sr.setMessage(msg);
                sr.setStatus(status);
            }
        }
    }
    
    /**
     * Same flow as the message variant, but the message column and sr's message stay as they are.
     */
    @Override
    public void updateSyncRecordStatus(SyncRecord sr, SyncStatus status) {
        TxHandle txh = null;
        Connection con = null;
        try {
            txh = startTransaction();
            con = getConnection();
            PreparedStatement updateSyncRecordPs = null;
            try {
                updateSyncRecordPs = con.prepareStatement(updateSyncRecordStatusStmt);
                updateSyncRecordPs.setString(1, status.toString());
                updateSyncRecordPs.setInt(2, sr.getRetryCount());
                updateSyncRecordPs.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                updateSyncRecordPs.setLong(4, sr.getId());
                
                int numRows = updateSyncRecordPs.executeUpdate();
                if (numRows > 1) {
                    LOG.warn("Updated multiple rows for id: " + sr.getId());
                }
                else if (numRows == 0) {
                    LOG.debug("No rows updated for id: " + sr.getId());
                }
                
                if (auditPolicy.shouldAudit(status)) {
                    try {
                        SyncRecord clone = sr.clone();
                        clone.setStatus(status);
                        auditDao.audit(clone);
                    }
                    catch(CloneNotSupportedException e) {
                        LOG.debug("Clone not supported for SyncRecord? " + sr.getId());
                    }
                }
            }
            finally {
                closeStatement(updateSyncRecordPs);
            }
        } catch (SQLException sqe) {
            throw txConnectionExceptionHandler(con, sqe);
        }
        finally {
            txConnectionExceptionHandlerFinally(txh);
            if (!txh.isError()) {
                sr.setStatus(status);
            }
        }
    }
    
    
    @Override
    public SyncRecord getNextSyncRecordForDestination(String destinationId) {
        // Asks the list lookup for one record. A null list or no rows gives null; more than one is
        // logged, and the first is taken.
        List<SyncRecord> records = getNextSyncRecordsForDestination(destinationId, 1);
        SyncRecord sr = null;
        
        if (records != null) {
            switch (records.size()) {
                case 0:
                    sr = null;
                    break;
                case 1:
                    sr = records.get(0);
                    break;
                default:
                    LOG.warn("Multiple rows fetched when only zero or one was expected.  Will return the first record only.");
                    sr = records.get(0);
                    break;
            }
        }
        return sr;
    }
    
    
    @Override
    public SyncRecord getOldestFailedRecord(String target_client, String entity_type, String entity_id) {
        try {
            Connection con = getConnection();
            PreparedStatement getOldestFailedRecordPs = null;
            try {
                getOldestFailedRecordPs = con.prepareStatement(getGetOldestFailedRecordWithCriteriaStmt());
                getOldestFailedRecordPs.setString(1, target_client);
                getOldestFailedRecordPs.setString(2, SyncStatus.FAILED.toString());
                getOldestFailedRecordPs.setString(3, entity_type);
                getOldestFailedRecordPs.setString(4, entity_id);

                ResultSet rs = getOldestFailedRecordPs.executeQuery();
                SyncRecord sr = null;
                if (rs.next()) {
                    sr = buildSyncRecord(rs, false, 0);
                }
                if (sr != null && rs.next()) {
                    LOG.warn("getOldestFailedRecord returned multiple results.  The first result will be returned.");
                }
                return sr;
            }
            finally {
                closeStatement(getOldestFailedRecordPs);
                releaseConnection(con);
            }
        }
        catch(SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }
    
    @Override
    public SyncRecord getOldestFailedRecord(long minId) {
        try {
            Connection con = getConnection();
            PreparedStatement getOldestFailedRecordPs = null;
            try {
                getOldestFailedRecordPs = con.prepareStatement(getGetOldestFailedRecordStmt());
                getOldestFailedRecordPs.setLong(1, minId);
                getOldestFailedRecordPs.setString(2, SyncStatus.FAILED.toString());

                ResultSet rs = getOldestFailedRecordPs.executeQuery();
                SyncRecord sr = null;
                if (rs.next()) {
                    sr = buildSyncRecord(rs, false, 0);
                }
                if (sr != null && rs.next()) {
                    LOG.warn("getOldestFailedRecord returned multiple results.  The first result will be returned.");
                }
                return sr;
            }
            finally {
                closeStatement(getOldestFailedRecordPs);
                releaseConnection(con);
            }
        }
        catch(SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }
    
    
    @Override
    public void markRecordsAsRecoveryInitiated(String target_client, String entity_type, String entity_id, long olderThan) {
        try {
            Connection con = getConnection();
            PreparedStatement markRecordsAsRecoveryInitiatedPs = null;
            try {
                markRecordsAsRecoveryInitiatedPs = con.prepareStatement(markRecordsAsRecoveryInitiatedStmt);
                markRecordsAsRecoveryInitiatedPs.setString(1, SyncStatus.RECOVERY_INITIATED.toString());
                markRecordsAsRecoveryInitiatedPs.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                markRecordsAsRecoveryInitiatedPs.setLong(3, olderThan);
                markRecordsAsRecoveryInitiatedPs.setString(4, target_client);
                markRecordsAsRecoveryInitiatedPs.setString(5, entity_type);
                markRecordsAsRecoveryInitiatedPs.setString(6, entity_id);
                
                markRecordsAsRecoveryInitiatedPs.executeUpdate();
            }
            finally {
                closeStatement(markRecordsAsRecoveryInitiatedPs);
                releaseConnection(con);
            }
        }
        catch(SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }
    
    
    @Override
    public void markSyncedClearFailed(SyncRecord sr) {
        TxHandle txh = null;
        Connection con = null;
        try {
            txh = startTransaction();
            con = getConnection();
            PreparedStatement markSyncedClearFailedPs = null;
            try {
                markSyncedClearFailedPs = con.prepareStatement(markSyncedClearFailedStmt);
                markSyncedClearFailedPs.setString(1, SyncStatus.SYNCED.toString());
                markSyncedClearFailedPs.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                markSyncedClearFailedPs.setLong(3, sr.getId());
                markSyncedClearFailedPs.setString(4, SyncStatus.FAILED.toString());
                markSyncedClearFailedPs.setString(5, sr.getEntityType());
                markSyncedClearFailedPs.setString(6, sr.getEntityId());
                markSyncedClearFailedPs.setString(7, sr.getTargetClient());
                
                markSyncedClearFailedPs.executeUpdate();
                
                if (auditPolicy.shouldAudit(SyncStatus.SYNCED)) {
                    try {
                        SyncRecord clone = sr.clone();
                        clone.setStatus(SyncStatus.SYNCED);
                        auditDao.audit(clone);
                    }
                    catch(CloneNotSupportedException e) {
                        LOG.debug("Clone not supported for SyncRecord? " + sr.getId());
                    }
                }
            }
            finally {
                closeStatement(markSyncedClearFailedPs);
            }
        } catch (SQLException sqe) {
            throw txConnectionExceptionHandler(con, sqe);
        }
        finally {
            txConnectionExceptionHandlerFinally(txh);
            if (!txh.isError()) {
                sr.setStatus(SyncStatus.SYNCED);
            }
        }
    }    
    
    @Override
    public void delete(SyncRecord sr) {
        try {
            Connection con = getConnection();
            PreparedStatement deletePs = null;
            try {
                deletePs = con.prepareStatement(deleteStmt);
                deletePs.setLong(1, sr.getId());
                deletePs.executeUpdate();
            }
            finally {
                closeStatement(deletePs);
                releaseConnection(con);
            }
        }
        catch(SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }
    
    @Override
    public void incrementRetryCount(SyncRecord sr) {
        try {
            Connection con = getConnection();
            PreparedStatement incrementRetryCountPs = null;
            try {
                incrementRetryCountPs = con.prepareStatement(incrementRetryCountStmt);
                incrementRetryCountPs.setInt(1, sr.getRetryCount() + 1);
                incrementRetryCountPs.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                incrementRetryCountPs.setLong(3, sr.getId());
                incrementRetryCountPs.executeUpdate();
                sr.setRetryCount(sr.getRetryCount() + 1);
            }
            finally {
                closeStatement(incrementRetryCountPs);
                releaseConnection(con);
            }
        }
        catch(SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }
    
    
    
    /**
     * Statuses are joined with OR as literal SQL. A null or empty array only logs a warning and
     * deletes nothing.
     */
    @Override
    public void deleteRecordsWithStatus(SyncStatus... statuses) {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(tableName).append(" WHERE ");
        if (statuses != null && statuses.length > 0) {
            // Example: FAILED and SYNCED give WHERE status = 'FAILED' OR status = 'SYNCED', using
            // each status's toString() form.
            for (int i = 0; i < statuses.length; i++) {
                SyncStatus s = statuses[i];
                if (i > 0) {
                    sql.append(" OR ");
                }
                sql.append("status = '").append(s.toString()).append('\'');
            }
        
            try {
                Connection con = getConnection();
                Statement deleteRecordsWithStatus = null;
                try {
                    // A plain Statement, because the SQL has no placeholders.
                    deleteRecordsWithStatus = con.createStatement();
                    deleteRecordsWithStatus.execute(sql.toString());
                }
                finally {
                    closeStatement(deleteRecordsWithStatus);
                    releaseConnection(con);
                }
            }
            catch(SQLException sqe) {
                throw new SynchronizationServiceRuntimeException(sqe);
            }
        }
        else {
            LOG.warn("deleteRecordsWithStatus() was called with no statuses!");
        }
    }
    
    
    
    @Override
    public int getQueueSizeForDestination(String destinationId) {
        try {
            Connection con = getConnection();
            PreparedStatement getQueueSizeForDestinationPs = null;
            try {
                getQueueSizeForDestinationPs = con.prepareStatement(getQueueSizeForDestinationStmt);
                getQueueSizeForDestinationPs.setString(1, destinationId);
                getQueueSizeForDestinationPs.setString(2, SyncStatus.PENDING.toString());
                getQueueSizeForDestinationPs.setString(3, SyncStatus.RUNNING.toString());
                ResultSet rs = getQueueSizeForDestinationPs.executeQuery();
                
                if (rs.next()) {
                    return rs.getInt(1);
                }
                else {
                    LOG.warn("getQueueSizeForDestination() - Count returned no rows!");
                }
            }
            finally {
                closeStatement(getQueueSizeForDestinationPs);
                releaseConnection(con);
            }
        }
        catch(SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
        return -1;
    }
    
    
    @Override
    public int getCountForStatus(String destinationId, SyncStatus status) {
        try {
            Connection con = getConnection();
            PreparedStatement getCountForStatusPs = null;
            try {
                getCountForStatusPs = con.prepareStatement(getCountForStatusStmt);
                getCountForStatusPs.setString(1, destinationId);
                getCountForStatusPs.setString(2, status.toString());
                ResultSet rs = getCountForStatusPs.executeQuery();
                
                if (rs.next()) {
                    return rs.getInt(1);
                }
                else {
                    LOG.warn("getCountForStatus() - Count returned no rows!");
                }
            }
            finally {
                closeStatement(getCountForStatusPs);
                releaseConnection(con);
            }
        }
        catch(SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
        return -1;
    }
    
    @Override
    public void setAuditPolicy(SyncRecordAuditPolicy p) {
        auditPolicy = p;
    }
    
    @Override
    public void purgeAuditRecordsOlderThan(Calendar time) {
        auditDao.purgeAuditRecordsOlderThan(time);
    }
    
    @Override
    public void resetPrefetchRecordsToPending() {
        try {
            Connection con = getConnection();
            PreparedStatement resetPs = null;
            try {
                resetPs = con.prepareStatement(resetPrefetchToPending);
                resetPs.executeUpdate();
            }
            finally {
                closeStatement(resetPs);
                releaseConnection(con);
            }
        }
        catch(SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }
    
    
    
    @Override
    public synchronized void setAuditDao(SyncRecordAuditDao auditDao) {
        if (this.auditDao == null) {
            this.auditDao = auditDao;
        }
    }
    
    @Override
    public SyncRecordAuditDao getAuditDao() {
        return auditDao;
    }
    
    
    @Override
    protected String getTableName() {
        return tableName;
    }
}
