/*
 * Saves and loads per-client DTO builder settings as flat rows of client id, entity type, config
 * key and value, in the table named by the Table annotation on DtoBuilderClientConfig. init
 * prepares all SQL text first. getConfigForClient folds the rows back into a nested map of entity
 * type to key/value pairs, and persist flattens that nested map into one row per pair. delete and
 * persist run inside a transaction handle, while the read takes and releases its own connection.
 */
package com.melnenix.sync.server.dataAccess.jdbc;

import com.melnenix.sync.common.DtoBuilderClientConfig;
import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.common.dataAccess.Table;
import com.melnenix.sync.server.ClientConfig;
import com.melnenix.sync.server.dataAccess.DtoBuilderClientConfigDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The implementation of DtoBuilderClientConfigDao to persist fields used to build the DTO
 */
public class DtoBuilderClientConfigDaoJdbc extends BaseJdbcDao implements DtoBuilderClientConfigDao {
    private String deleteStmt;

    private String insertStmt;

    private String getConfigForClientStmt;

    @Override
    protected void init() {
        // The table name is read from the annotation on the DtoBuilderClientConfig class itself,
        // not on the DAO interface.
        String tableName = DtoBuilderClientConfig.class.getAnnotation(Table.class).name();

        String selectAllFields =
            new StringBuilder("SELECT client_id, entity_type, config_key, value ").append("FROM ").append(tableName)
                    .append(" ").toString();

        // The parameter order client_id, entity_type, config_key, value matches the indexes 1 to 4
        // that persist binds.
        insertStmt =
            new StringBuilder("INSERT INTO ").append(tableName).append(" (client_id, entity_type, config_key, value) ")
                    .append("VALUES (?, ?, ?, ?)").toString();

        deleteStmt = new StringBuilder("DELETE FROM ").append(tableName).append(" WHERE client_id = ?").toString();

        getConfigForClientStmt =
            new StringBuilder(selectAllFields).append("WHERE client_id = ?").toString();
    }

    @Override
    public void delete(String clientId) {
        TxHandle txh = null;
        Connection con = null;

        try {
            txh = startTransaction();
            con = getConnection();
            PreparedStatement deletePs = null;

            try {
                deletePs = con.prepareStatement(deleteStmt);
                deletePs.setString(1, clientId);
                // All settings of the client are deleted in one statement, whatever the entity
                // type.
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
    public void delete(ClientConfig c) {
        delete(c.getClientId());
    }

    @Override
    public DtoBuilderClientConfig getConfigForClient(ClientConfig c) {
        return getConfigForClient(c.getClientId());
    }

    @Override
    public DtoBuilderClientConfig getConfigForClient(String clientId) {
        try {
            Connection con = getConnection();
            PreparedStatement getConfigForClientPs = null;

            try {
                getConfigForClientPs = con.prepareStatement(getConfigForClientStmt);
                getConfigForClientPs.setString(1, clientId);

                ResultSet rs = getConfigForClientPs.executeQuery();
                Map<String, Map<String, String>> mapping = new HashMap<String, Map<String, String>>();

                // Rows are grouped by entity type: the first row of a type creates its inner map,
                // and later rows add to it. For example, rows (A,k1,v1), (A,k2,v2), (B,k1,v3) give
                // {A={k1=v1,k2=v2}, B={k1=v3}}. A repeated key for the same type keeps the last
                // value read.
                while (rs.next()) {
                    String entity_type = rs.getString("entity_type");
                    String key = rs.getString("config_key");
                    String value = rs.getString("value");

                    Map<String, String> criteria = mapping.get(entity_type);

                    if (criteria == null) {
                        criteria = new HashMap<String, String>();
                        mapping.put(entity_type, criteria);
                    }

                    criteria.put(key, value);
                }

                // With no rows, the result is still a configuration object, holding an empty map.
                DtoBuilderClientConfig filterCriteria = new DtoBuilderClientConfig();
                filterCriteria.setConfiguration(mapping);
                return filterCriteria;
            } finally {
                closeStatement(getConfigForClientPs);
                releaseConnection(con);
            }
        } catch (SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }

    @Override
    public void persist(ClientConfig c) {
        TxHandle txh = null;
        Connection con = null;

        try {
            txh = startTransaction();
            DtoBuilderClientConfig criteria = c.getDtoConfig();
            // A client without a DTO configuration writes nothing, though the transaction is still
            // opened and finished.
            if (criteria != null) {
                Set<String> entities = criteria.getConfiguration().keySet();
                con = getConnection();
                PreparedStatement insertPs = null;

                try {
                    insertPs = con.prepareStatement(insertStmt);

                    // The nested map is flattened so that every key/value pair of every entity
                    // type becomes one batched row. Two types with three keys each add six rows to
                    // a single executeBatch call.
                    for (String entity_type : entities) {
                        Map<String, String> keysAndValues = criteria.getConfiguration(entity_type);
                        Set<Map.Entry<String, String>> entries = keysAndValues.entrySet();

                        for (Map.Entry<String, String> entry : entries) {
                            insertPs.setString(1, c.getClientId());
                            insertPs.setString(2, entity_type);

                            insertPs.setString(3, entry.getKey());
                            insertPs.setString(4, entry.getValue());

                            insertPs.addBatch();
                        }
                    }

                    // This only inserts; rows already stored for the client remain.
                    insertPs.executeBatch();
                } finally {
                    closeStatement(insertPs);
                }
            }
        } catch (SQLException sqe) {
            throw txConnectionExceptionHandler(con, sqe);
        } finally {
            txConnectionExceptionHandlerFinally(txh);
        }
    }

}
