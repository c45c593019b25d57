/*
 * Stores, finds, updates and deletes client configuration rows through JDBC, using SQL text that
 * init() builds once from the table names carried by @Table annotations. Writes that touch several
 * tables (persist, node persist, delete, delete by client) run between startTransaction and
 * txConnectionExceptionHandlerFinally. Reads and single-column updates get a connection and
 * release it themselves. Every row read is turned into a ClientConfig and enriched with filter
 * criteria and DTO mappings from two collaborator DAOs, so both setters must be called before any
 * read or write.
 */
package com.melnenix.sync.server.dataAccess.jdbc;

import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.common.dataAccess.Table;
import com.melnenix.sync.server.ClientConfig;
import com.melnenix.sync.server.SyncRecord;
import com.melnenix.sync.server.dataAccess.ClientConfigDao;
import com.melnenix.sync.server.dataAccess.ClientDtoMappingDao;
import com.melnenix.sync.server.dataAccess.DtoBuilderClientConfigDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC Implementation of ClientConfigDao.
 * 
 */
public class ClientConfigDaoJdbc extends BaseJdbcDao implements ClientConfigDao {

    /**
     * Each statement string below stays null until init() runs, and every query method prepares
     * one of them.
     */
    private String persistStmt;
    private String deleteByClientIdStmt;
    private String findByPkStmt;
    private String findByClientIdStmt;
    private String findByClientAndNodeIdStmt;
    private String deleteStmt;
    private String updateAddrAndPortStmt;
    private String updateNodeIdStmt;
    private String getAllStmt;
    private String findAllClientIdsStmt;
    private String updateToken;
    private String clearAllClientAddressesAndTokensStmt;
    private String deleteSyncRecord;
    
    /**
     * Supplies the filter criteria attached to each built config, and persists or deletes them
     * alongside the client rows; injected through setFilterCriteriaDao.
     */
    private DtoBuilderClientConfigDao filterCriteriaDao;
    /**
     * Supplies the message map of each built config and persists, deletes and updates DTO mapping
     * rows; injected through setDtoMappingDao.
     */
    private ClientDtoMappingDao dtoMappingDao;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientConfigDaoJdbc.class);
    
    @Override
    protected void init() {
        // If ClientConfig, ClientDtoMappingDao or SyncRecord lacks a @Table annotation,
        // getAnnotation returns null and init fails with a NullPointerException.
        String tableName = ClientConfig.class.getAnnotation(Table.class).name();
        String dtoMappingTable = ClientDtoMappingDao.class.getAnnotation(Table.class).name();
        String syncRecordTableName = SyncRecord.class.getAnnotation(Table.class).name();
        
        StringBuilder builder = new StringBuilder();
        // The trailing space after the table name lets later statements append a WHERE clause
        // directly, e.g. findByPkStmt becomes "SELECT ... FROM <table> WHERE id = ?".
        builder.append("SELECT id, client_id, client_node_id, application, application_version, protocol, "
            + "address, port, serializer, client_token, created, last_modified FROM ").append(tableName).append(" ");
        String selectAllFields = builder.toString();
    
        getAllStmt = selectAllFields;
        
        builder = new StringBuilder();
        // The column order here fixes parameter indexes 1 to 11 that persistHelper binds: client
        // id first, last_modified eleventh.
        builder.append("INSERT INTO ").append(tableName)
        .append(" (client_id, client_node_id, application, application_version, protocol, address, port, "
            + "serializer, client_token, created, last_modified)").append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        persistStmt = builder.toString();
        
        builder = new StringBuilder();
        builder.append("DELETE FROM ").append(tableName).append(" WHERE client_id = ?");
        deleteByClientIdStmt = builder.toString();
        
        builder = new StringBuilder();
        builder.append("DELETE FROM ").append(tableName).append(" WHERE id = ?");
        deleteStmt = builder.toString();

        builder = new StringBuilder();
        builder.append(selectAllFields).append("WHERE id = ?");
        findByPkStmt = builder.toString();

        builder = new StringBuilder();
        builder.append(selectAllFields).append("WHERE client_id = ?");
        findByClientIdStmt = builder.toString();

        builder = new StringBuilder();
        // Built on findByClientIdStmt, so parameter 1 is client_id and parameter 2 is
        // client_node_id.
        builder.append(findByClientIdStmt).append(" AND client_node_id = ?");
        findByClientAndNodeIdStmt = builder.toString();
        
        builder = new StringBuilder();
        // Has no trailing space, so getAllClientIds supplies the leading space of its optional
        // WHERE clause itself.
        builder.append("SELECT client_id FROM ").append(tableName);
        findAllClientIdsStmt = builder.toString();

        builder = new StringBuilder();
        // Port is parameter 1, address parameter 2 and the row id parameter 3, matching the
        // binding order in updateAddressAndPort.
        builder.append("UPDATE ").append(tableName).append(" SET port = ?, address = ? WHERE id = ?");
        updateAddrAndPortStmt = builder.toString();

        builder = new StringBuilder();
        builder.append("UPDATE ").append(tableName).append(" SET client_node_id = ? WHERE id = ?");
        updateNodeIdStmt = builder.toString();
        
        builder = new StringBuilder();
        builder.append("UPDATE ").append(tableName).append(" SET client_token = ? WHERE id = ?");
        updateToken = builder.toString();
        
        builder = new StringBuilder();
        // Has no WHERE clause, so every row loses its address and token while port and the other
        // columns keep their values.
        builder.append("UPDATE ").append(tableName).append(" SET address = NULL, client_token = NULL");
        clearAllClientAddressesAndTokensStmt = builder.toString();
        
        builder = new StringBuilder();
        // Removes every sync record with no DTO mapping row of the same client id (TARGET_CLIENT)
        // and entity type; e.g. a record for client "A" and type "Order" survives only while a
        // mapping row ("A", "Order") exists.
        builder.append("DELETE FROM ").append(syncRecordTableName)
        .append(" WHERE NOT EXISTS ")
        .append("(SELECT CLIENT_ID, ENTITY_TYPE FROM ").append(dtoMappingTable).append(" WHERE ")
        .append(syncRecordTableName).append(".TARGET_CLIENT = ").append(dtoMappingTable).append(".CLIENT_ID ")
        .append("AND ").append(syncRecordTableName).append(".ENTITY_TYPE = ").append(dtoMappingTable).append(".ENTITY_TYPE")
        .append(")");

        deleteSyncRecord = builder.toString();
    }
    
    /**
     * @param cc
     *      An instantiated (possibly brand new) ClientConfig object.
     * @return
     *      A ClientConfig object with instantiated filter criteria.
     * @throws
     *      IllegalArgument exception if the ClientConfig isGeneralConfig()
     */
    @Override
    public ClientConfig persist(ClientConfig cc) {
        // Replaces all rows of the client with this one and also writes its filter criteria and
        // DTO mappings.
        return persistHelper(cc, true);
    }

    /**
     * @param cc
     *      An instantiated (possibly brand new) ClientConfig object.
     * @return
     *      A ClientConfig object with instantiated filter criteria.
     * @throws
     *      IllegalArgument exception if the ClientConfig isGeneralConfig()
     */
    @Override
    public ClientConfig persistClientNode(ClientConfig cc) {
        // Adds a node row beside the client's existing rows and writes no filter criteria or
        // mappings.
        return persistHelper(cc, false);
    }
    
    /**
     * Checks the config, reads its values, then in one transaction optionally wipes the client,
     * inserts the row, optionally writes criteria and mappings, and finally purges unmapped sync
     * records. The returned object is the argument itself; this method does not set its id or
     * last-modified time from the inserted row.
     */
    public ClientConfig persistHelper(ClientConfig cc, boolean wipeClient) {
    
        // General configs are the sparse ones built by buildClientConfig without id, node or
        // address data, so they cannot be stored as rows.
        if (cc.isGeneralConfig()) {
            throw new IllegalArgumentException("Cannot persist a client configuration that contains general information.");
        }

        TxHandle txh = null;
        Connection con = null;

        String clientId = cc.getClientId();
        String clientNodeId = cc.getClientNodeId();
        String application = cc.getApplicationName();
        String applicationVersion = cc.getApplicationVersion();
        String protocol = cc.getProtocol();
        String address = cc.getAddress();
        int port = cc.getPort();
        String serializer = cc.getSerializerClassName();
        String token = cc.getToken();
        // created must not be null: created.getTime() below would throw a NullPointerException,
        // which the SQLException handler does not catch, though the outer finally still runs.
        Date created = cc.getCreatedTime();

        try {
            txh  = startTransaction();
            con = getConnection();
            PreparedStatement persistPs = null;
            PreparedStatement deletePs = null;

            try {
                if (wipeClient) {
                    // The wipe runs before the insert so the new row is not deleted. It also
                    // removes the client's filter criteria and mappings, which is why they are
                    // written again after the insert.
                    deleteByClientId(clientId);
                }

                persistPs = con.prepareStatement(persistStmt);
                persistPs.setString(1, clientId);
                persistPs.setString(2, clientNodeId);
                persistPs.setString(3, application);
                persistPs.setString(4, applicationVersion);
                persistPs.setString(5, protocol);
                persistPs.setString(6,address);
                persistPs.setInt(7, port);
                persistPs.setString(8, serializer);
                persistPs.setString(9, token);
                persistPs.setTimestamp(10, new Timestamp(created.getTime()));
                // last_modified always takes the current server time rather than any value held by
                // cc.
                persistPs.setTimestamp(11, new Timestamp((new Date()).getTime()));

                int numRows = persistPs.executeUpdate();
                // A count other than one is only logged; the transaction goes on and cc is still
                // returned.
                if (numRows != 1) {
                    LOGGER.warn("Expected a row to be inserted for: " +
                        cc.toString());
                }
                if (wipeClient) {
                    filterCriteriaDao.persist(cc);
                    dtoMappingDao.persist(cc);
                }
                
                // Runs on every persist, node-only ones included, and deletes sync records of all
                // clients, not only this one.
                deletePs = con.prepareStatement(deleteSyncRecord);
                deletePs.executeUpdate();
            } finally {
                // Either statement may still be null here if an earlier step threw before it was
                // prepared.
                closeStatement(persistPs);
                closeStatement(deletePs);
            }
        } catch (SQLException sqe) {
            // con is still null if getConnection threw; the exception the handler returns is what
            // this method throws.
            throw txConnectionExceptionHandler(con, sqe);
        } finally {
            // Runs on success and failure with the handle from startTransaction, which is null if
            // that call itself threw.
            txConnectionExceptionHandlerFinally(txh);
        }

        return cc;
    }

    /**
     * Delete all client configs for the given client.
     * 
     * @param client_id
     * @return
     *      The number of rows deleted.
     */
    @Override
    public int deleteByClientId(String client_id) {

        // Runs as a transaction because three tables are changed: filter criteria, DTO mappings
        // and the config rows.
        TxHandle txh = null;
        Connection con = null;
        
        int executeUpdate;
        try {
            txh = startTransaction();
            con = getConnection();
            PreparedStatement deletePs = null;
            
            try {
                deletePs = con.prepareStatement(deleteByClientIdStmt);
                deletePs.setString(1, client_id);
                // The filter criteria and DTO mappings are removed before the
                // client configuration rows themselves.
                filterCriteriaDao.delete(client_id);
                dtoMappingDao.delete(client_id);
                // The returned count covers only config rows, not the criteria or mappings removed
                // just before.
                executeUpdate = deletePs.executeUpdate();
            } finally {
                closeStatement(deletePs);
            }
        } catch (SQLException sqe) {
            throw txConnectionExceptionHandler(con, sqe);
        } finally {
            txConnectionExceptionHandlerFinally(txh);
        }
        return executeUpdate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClientConfig findByPrimaryKey(Long id) {
        // A plain read with no transaction; the connection is released in the finally block.
        try {
            Connection con = getConnection();
            PreparedStatement findPs = null;
            try { 
                findPs = con.prepareStatement(findByPkStmt);

                // id is unboxed here, so a null id throws a NullPointerException before any query
                // runs.
                findPs.setLong(1, id);
                ResultSet rs = findPs.executeQuery();
                // null when no row has this id; otherwise the single primary-key row is built in
                // full.
                return rs.next() ? buildClientConfig(rs) : null;
            } finally {
               closeStatement(findPs);
               releaseConnection(con);
            }
        } catch (SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ClientConfig findCommonClientConfig(String client_id) {
        ClientConfig cc = null;
        
        // false builds the first row in full rather than as a general config; with no ORDER BY,
        // which row is first depends on the database.
        List<ClientConfig> lcc = findByClientIdHelper(client_id, false /*singleSparseRecord*/);
        // Returns null when the client has no rows.
        if (lcc.size() > 0) {
            cc = lcc.get(0);
        }
        return cc;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<ClientConfig> findByClientId(String client_id) {
        return findByClientIdHelper(client_id, false);
    }

    /**
     * singleSparseRecord true builds only the first row, as a general config; false builds every
     * row in full. An empty list means no rows for the client.
     */
    private List<ClientConfig> findByClientIdHelper(String client_id, boolean singleSparseRecord) {
        
        try {
            Connection con = getConnection();
            PreparedStatement findByClientIdPs = null;
            
            try { 
                findByClientIdPs = con.prepareStatement(findByClientIdStmt);
                
                ResultSet rs;
    
                findByClientIdPs.setString(1, client_id);
                rs = findByClientIdPs.executeQuery();
                List<ClientConfig> allClients = new ArrayList<ClientConfig>();
                
                if (!singleSparseRecord) {
                    while (rs.next()) {
                        allClients.add(buildClientConfig(rs));
                    }
                } else {
                    if (rs.next()) {
                        allClients.add(buildClientConfig(rs, true));
                    }
                }
                return allClients;
            } finally {
               closeStatement(findByClientIdPs);
               releaseConnection(con);
            }
        } catch (SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClientConfig findByClientId(String client_id, String client_node_id) {
        try {
            Connection con = getConnection();
            PreparedStatement findByClientIdPs = null;
            try {     
                findByClientIdPs = con.prepareStatement(findByClientAndNodeIdStmt);
                
                findByClientIdPs.setString(1, client_id);
                findByClientIdPs.setString(2, client_node_id);
                ResultSet rs = findByClientIdPs.executeQuery();
                // If several rows share both ids, only the first is built; no match gives null.
                return rs.next() ? buildClientConfig(rs) : null;
            } finally {
               closeStatement(findByClientIdPs);
               releaseConnection(con);
            }
        } catch (SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }

    /**
     * Each row triggers two collaborator lookups in buildClientConfig, so cost grows with the
     * table size.
     */
    @Override
    public List<ClientConfig> getAll() {
        try {
            Connection con = getConnection();
            PreparedStatement getAllPs = null;
            try {
                getAllPs = con.prepareStatement(getAllStmt);
                ResultSet rs = getAllPs.executeQuery();
                List<ClientConfig> ccs = new ArrayList<ClientConfig>();
                while (rs.next()) {
                    ccs.add(buildClientConfig(rs));
                }
                return ccs;
            } finally {
               closeStatement(getAllPs);
               releaseConnection(con);
            }
        } catch (SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }

    @Override
    public List<ClientConfig> getAllLocal() {
        try {
            Connection con = getConnection();
            PreparedStatement getAllPs = null;
            try {
                // Only rows whose protocol is exactly 'local' are returned; the extra space from
                // getAllStmt's trailing space does not change the SQL.
                getAllPs = con.prepareStatement(getAllStmt + " WHERE protocol = 'local'");
                ResultSet rs = getAllPs.executeQuery();
                List<ClientConfig> ccs = new ArrayList<ClientConfig>();
                while (rs.next()) {
                    ccs.add(buildClientConfig(rs));
                }
                return ccs;
            } finally {
               closeStatement(getAllPs);
               releaseConnection(con);
            }
        } catch (SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }

    @Override
    public ClientConfig getLocal(String clientId) {
        try {
            Connection con = getConnection();
            PreparedStatement getAllPs = null;
            try {
                getAllPs = con.prepareStatement(getAllStmt + " WHERE protocol = 'local' and client_id = ?");
                getAllPs.setString(1, clientId);
                ResultSet rs = getAllPs.executeQuery();

                ClientConfig config = null;
                if (rs.next()) {
                    config = buildClientConfig(rs); 
                }
                // A second call to next() detects duplicates: two local rows with one client id
                // raise an exception instead of returning either.
                if (rs.next()) {
                    throw new SynchronizationServiceRuntimeException("Found more than one local client with the same id.");
                }
                return config;
            } finally {
               closeStatement(getAllPs);
               releaseConnection(con);
            }
        } catch (SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }

    @Override
    public List<String> getAllClientIds(boolean excludeLocal) {
        try {
            Connection con = getConnection();
            PreparedStatement getAllIds = null;
            try {
                // One id comes back per row, so a client with several node rows appears several
                // times. With excludeLocal, rows whose protocol is NULL are also dropped, since
                // NULL <> 'local' is not true in SQL.
                getAllIds = con.prepareStatement(findAllClientIdsStmt +
                    (excludeLocal ? " WHERE protocol <> 'local'" : ""));
                ResultSet rs = getAllIds.executeQuery();
                List<String> ids = new ArrayList<String>();
                while (rs.next()) {
                    ids.add(rs.getString(1));
                }
                return ids;
            } finally {
               closeStatement(getAllIds);
               releaseConnection(con);
            }
        } catch (SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }

    /**
     * Removes a single config row by id and, only when it is the client's last row, its criteria
     * and mappings, all in one transaction.
     */
    @Override
    public void delete(ClientConfig cc) {
        
        TxHandle txh = null;
        Connection con = null;

        try {
            txh = startTransaction();
            con = getConnection();
            PreparedStatement deletePs = null;
            
            try {
                // The filter criteria and DTO mappings are only removed when this
                // is the last configuration left for the client.
                boolean isSingleton = findByClientId(cc.getClientId()).size() == 1;

                if (isSingleton) {
                    filterCriteriaDao.delete(cc);
                    dtoMappingDao.delete(cc);
                }
                deletePs = con.prepareStatement(deleteStmt);
                // The row is removed by its id, so cc must have been read from or stored in the
                // table.
                deletePs.setLong(1, cc.getId());
                deletePs.executeUpdate();
            } finally {
               closeStatement(deletePs);
            }
        } catch (SQLException sqe) {
            throw txConnectionExceptionHandler(con, sqe);
        } finally {
            txConnectionExceptionHandlerFinally(txh);
        }
    }

    @Override
    public void updateAddressAndPort(ClientConfig config, String address, int port) {
        // Not transactional, and the affected row count is ignored, so cc is updated even when its
        // id matches no row.
        try {
            Connection con = getConnection();
            PreparedStatement updateAddrAndPortPs = null;
            try {
                updateAddrAndPortPs = con.prepareStatement(updateAddrAndPortStmt);
                updateAddrAndPortPs.setInt(1, port);
                updateAddrAndPortPs.setString(2, address);
                updateAddrAndPortPs.setLong(3, config.getId());
                updateAddrAndPortPs.executeUpdate();
    
                // We have to update the object so that it has the correct values
                // for future reference.
                config.setAddress(address);
                config.setPort(port);
            } finally {
               closeStatement(updateAddrAndPortPs);
               releaseConnection(con);
            }
        } catch (SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }
   
    @Override
    public void updateToken(ClientConfig config, String token) {
        try {
            Connection con = getConnection();
            PreparedStatement updateTokenPs = null;
            try {
                // Same pattern as updateAddressAndPort: no transaction, row count ignored, object
                // changed only after the update succeeds.
                updateTokenPs = con.prepareStatement(updateToken);
                updateTokenPs.setString(1, token);
                updateTokenPs.setLong(2, config.getId());
                updateTokenPs.executeUpdate();
    
                config.setToken(token);
            } finally {
               closeStatement(updateTokenPs);
               releaseConnection(con);
            }
        } catch (SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }

    
    @Override
    public void updateClientNodeId(ClientConfig config, String nodeId) {
        try {
            Connection con = getConnection();
            PreparedStatement updateNodeIdStmtPs = null;
            try {
                // The node id is written by row id, so other rows of the same client keep their
                // node ids.
                updateNodeIdStmtPs = con.prepareStatement(updateNodeIdStmt);
                updateNodeIdStmtPs.setString(1, nodeId);
                updateNodeIdStmtPs.setLong(2, config.getId());
                updateNodeIdStmtPs.executeUpdate();
    
                // We have to update the object so that it has the correct values
                // for future reference.
                config.setClientNodeId(nodeId);
            } finally {
                closeStatement(updateNodeIdStmtPs);
                releaseConnection(con);
            }
        } catch (SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }

    /**
     * Rows built here are always full, never general configs.
     */
    private ClientConfig buildClientConfig(ResultSet rs) {
        return buildClientConfig(rs, false);
    }

    /**
     * Sparse mode marks the config as general and skips id, node, address, port, serializer,
     * timestamps and token; both modes read protocol, client id, application and version.
     */
    private ClientConfig buildClientConfig(ResultSet rs, boolean sparse) {
    
        try {
            ClientConfig cc = new ClientConfig();
    
            if (!sparse) {
                cc.setId(rs.getLong("id"));
                cc.setClientNodeId(rs.getString("client_node_id"));
                cc.setAddress(rs.getString("address"));
                cc.setPort(rs.getInt("port"));
                cc.setSerializerClassName(rs.getString("serializer"));
                cc.setCreatedTime(rs.getTimestamp("created"));
                cc.setLastModifiedTime(rs.getTimestamp("last_modified"));
                cc.setToken(rs.getString("client_token"));
            } else {
                cc.setIsGeneralConfig();
            }
            cc.setProtocol(rs.getString("protocol"));
            cc.setClientId(rs.getString("client_id"));
            cc.setApplicationName(rs.getString("application"));
            cc.setApplicationVersion(rs.getString("application_version"));
            
            // Both lookups run after the identifying fields are set, so the collaborators receive
            // a config that already carries client id, protocol and application data.
            cc.setDtoClientConfig(filterCriteriaDao.getConfigForClient(cc));
            cc.setMsgMap(dtoMappingDao.getMapForClient(cc));
            return cc;
        } catch (SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void clearAllClientAddressesAndTokens() {
        // Not transactional and affects every row; each config loses its address and token until
        // they are written again.
        try {
            Connection con = getConnection();
            PreparedStatement clearAllClientAddressesStmtPs = null;
            try {
                clearAllClientAddressesStmtPs = con.prepareStatement(clearAllClientAddressesAndTokensStmt);
                clearAllClientAddressesStmtPs.executeUpdate();
            } finally {
                closeStatement(clearAllClientAddressesStmtPs);
                releaseConnection(con);
            }
        } catch (SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFilterCriteriaDao(DtoBuilderClientConfigDao dao) {
        // Must be called before any method that builds, persists or deletes configs, since those
        // call this DAO without a null check.
        filterCriteriaDao = dao;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setDtoMappingDao(ClientDtoMappingDao cdmd) {
        // Must be set before reads as well as writes, because buildClientConfig asks it for every
        // row's message map.
        dtoMappingDao = cdmd;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setInitialSyncOk(ClientConfig cConfig, String clazz, boolean status) {
        // Delegates entirely to the mapping DAO; no SQL of this class is used.
        dtoMappingDao.updateInitialSync(cConfig, clazz, status);
    }

}
