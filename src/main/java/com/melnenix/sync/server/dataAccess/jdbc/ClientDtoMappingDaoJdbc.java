/*
 * Stores, loads, deletes and updates each client's mapping from entity type to sync target, in the
 * table named by the Table annotation on ClientDtoMappingDao. init builds every SQL string once,
 * and the other methods only bind parameters to those strings, so init must run before any of
 * them. delete and persist run between startTransaction and txConnectionExceptionHandlerFinally.
 * getMapForClient and updateInitialSync take a connection directly and release it themselves. The
 * ClientConfig overloads pass the client id on to the String versions.
 */
package com.melnenix.sync.server.dataAccess.jdbc;

import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.common.config.SyncTargetInfo;
import com.melnenix.sync.common.config.SyncTargetType;
import com.melnenix.sync.common.dataAccess.Table;
import com.melnenix.sync.server.ClientConfig;
import com.melnenix.sync.server.dataAccess.ClientDtoMappingDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ClientDtoMappingDaoJdbc extends BaseJdbcDao implements ClientDtoMappingDao {
    /**
     * These SQL texts are filled by init and stay null until it has run.
     */
    private String insertStmt;

    private String deleteStmt;

    private String getMapForClientStmt;

    private String updateInitialSync;

    @Override
    protected void init() {
        String tableName = ClientDtoMappingDao.class.getAnnotation(Table.class).name();

        // The string ends with a space so a WHERE clause can be appended directly, as
        // getMapForClientStmt does.
        String selectAllFields =
            new StringBuilder("SELECT client_id, entity_type, target, target_type, initial_sync_ok, channel_id, target_ctx ")
            .append("FROM ").append(tableName).append(" ").toString();

        // The seven placeholders follow this column order, which persist binds by index 1 to 7.
        insertStmt = new StringBuilder("INSERT INTO ").append(tableName)
                .append(" (client_id, entity_type, target, target_type, initial_sync_ok, channel_id, target_ctx) ")
                .append("VALUES (?, ?, ?, ?, ?, ?, ?)").toString();

        deleteStmt = new StringBuilder("DELETE FROM ").append(tableName).append(" WHERE client_id = ?").toString();

        getMapForClientStmt =
            new StringBuilder(selectAllFields).append("WHERE client_id = ?").toString();

        // The update matches client, entity type and target together, so only the row for one
        // client, type and target is changed.
        updateInitialSync =
            new StringBuilder("UPDATE ").append(tableName).append(" SET initial_sync_ok = ? WHERE client_id = ? AND entity_type = ? AND target = ?").toString();
    }

    @Override
    public void delete(String clientId) {
        // txh and con are declared outside the try so that the catch and finally blocks can reach
        // them even when startTransaction or getConnection fails first.
        TxHandle txh = null;
        Connection con = null;

        try {
            txh = startTransaction();
            con = getConnection();
            PreparedStatement deletePs = null;

            try {
                deletePs = con.prepareStatement(deleteStmt);
                deletePs.setString(1, clientId);
                // This removes every mapping row for the client; zero matching rows is not an
                // error.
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
    public void delete(ClientConfig cc) {
        delete(cc.getClientId());
    }

    @Override
    public Map<String, SyncTargetInfo> getMapForClient(ClientConfig c) {
        return getMapForClient(c.getClientId());
    }

    @Override
    public Map<String, SyncTargetInfo> getMapForClient(String clientId) {
        try {
            Connection con = getConnection();
            PreparedStatement getMapForClientPs = null;

            try {
                getMapForClientPs = con.prepareStatement(getMapForClientStmt);
                getMapForClientPs.setString(1, clientId);

                ResultSet rs = getMapForClientPs.executeQuery();
                Map<String, SyncTargetInfo> mapping = new HashMap<String, SyncTargetInfo>();

                // Each row becomes one map entry keyed by entity_type. If two rows share an entity
                // type, the later row read replaces the earlier one. No rows yields an empty map,
                // not null.
                while (rs.next()) {
                    SyncTargetInfo sti = new SyncTargetInfo();
                    sti.setTargetName(rs.getString("target"));
                    // The stored text is turned back into the type with valueOf, so it must equal
                    // a constant name exactly or an IllegalArgumentException is thrown.
                    sti.setTargetType(SyncTargetType.valueOf(rs.getString("target_type")));
                    sti.setInitialSyncOk(rs.getBoolean("initial_sync_ok"));
                    sti.setChannelId(rs.getString("channel_id"));
                    sti.setTargetContext(rs.getString("target_ctx"));
                    mapping.put(rs.getString("entity_type"), sti);
                }

                return mapping;
            } finally {
                // The statement is closed before the connection is released, on both the normal
                // and the exceptional path.
                closeStatement(getMapForClientPs);
                releaseConnection(con);
            }
        } catch (SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }

    @Override
    public void persist(ClientConfig cc) {
        TxHandle txh = null;
        Connection con = null;

        try {
            txh = startTransaction();
            String clientId = cc.getClientId();
            // A null client id or null message map makes persist write nothing, but the
            // transaction is still started and finished.
            if (clientId != null) {
                Map<String, SyncTargetInfo> entityToServlet = cc.getMsgMap();

                if (entityToServlet != null) {
                    Set<Map.Entry<String, SyncTargetInfo>> entries = entityToServlet.entrySet();
                    con = getConnection();
                    PreparedStatement insertPs = null;

                    try {
                        insertPs = con.prepareStatement(insertStmt);

                        // One prepared statement is reused for every entry. Each pass rebinds all
                        // seven parameters and queues a row, and executeBatch then sends them
                        // together.
                        for (Map.Entry<String, SyncTargetInfo> entry : entries) {
                            insertPs.setString(1, clientId);
                            insertPs.setString(2, entry.getKey());
                            insertPs.setString(3, entry.getValue().getTargetName());
                            insertPs.setString(4, entry.getValue().getTargetType().toString());
                            insertPs.setBoolean(5, entry.getValue().isInitialSyncOk());
                            insertPs.setString(6, entry.getValue().getChannelId());
                            insertPs.setString(7, entry.getValue().getTargetContext());
                            insertPs.addBatch();
                        }

                        // This only inserts; rows already stored for the client are left in place.
                        insertPs.executeBatch();
                    } finally {
                        closeStatement(insertPs);
                    }
                }
            }
        } catch (SQLException sqe) {
            throw txConnectionExceptionHandler(con, sqe);
        } finally {
            txConnectionExceptionHandlerFinally(txh);
        }
    }

    /**
     * update the initial sync status of an entity type for a client.
     * 
     * @param cc
     *            the client configuration
     * @param clazz
     *            class name of the type being updated
     * @param status
     *            the new initial sync status
     */
    @Override
    public void updateInitialSync(ClientConfig cc, String clazz, boolean status) {
        try {
            String clientId = cc.getClientId();
            Map<String, SyncTargetInfo> msgMap = cc.getMsgMap();
            // An entity type absent from the client's in-memory map is rejected before any
            // connection is taken. For example, clazz "Order" against a map holding only
            // "Customer" throws here.
            if ((clientId == null) || (msgMap.get(clazz) == null)) {
                throw new SynchronizationServiceRuntimeException(
                    new StringBuilder("Cannot update the initial synchronization status for an entity not associated with this client. [ClientID: ")
                        .append(cc.getClientId()).append(", EntityType: ").append(clazz).append("]").toString());
            }
            // Unlike persist and delete, this update runs without startTransaction and releases
            // the connection itself in the finally block.
            Connection con = getConnection();
            PreparedStatement updatePS = null;
            try {
                updatePS = con.prepareStatement(updateInitialSync);
                updatePS.setBoolean(1, status);
                updatePS.setString(2, clientId);
                updatePS.setString(3, clazz);
                // The target name comes from the in-memory map, so only a stored row whose target
                // equals it is updated; if none matches, nothing changes and no error is raised.
                updatePS.setString(4, msgMap.get(clazz).getTargetName());
                updatePS.executeUpdate();
            } finally {
                closeStatement(updatePS);
                releaseConnection(con);
            }
        } catch (SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }
}
