/*
 * Builds and binds the JDBC statements for the cluster node table when the IS_TRANSMITTER flag is
 * stored as a number. It writes 1 for a transmitter and leaves other nodes to the column default.
 * The constructor caches each SQL string once through the getter methods: subclasses must supply
 * the clear, heartbeat and timestamp SQL and may override the insert and delete SQL. Each
 * get...Statement method prepares one string on the caller's connection and binds its parameters,
 * leaving execution and closing to the caller. resultSetToNode maps a URL and flag row back into a
 * SyncServerNode.
 */
package com.melnenix.sync.server.dataAccess.jdbc.cluster;

import com.melnenix.sync.server.SyncServerNode;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

public abstract class NumericBooleanSupportSyncServerNodeDaoJdbc extends AbstractSyncServerNodeDaoJdbcImpl {
    /**
     * Numeric value written for a set flag; every flag parameter bound in this class uses it, and
     * resultSetToNode treats only this number as true among numeric values.
     */
    protected static final int TRUE = 1;
    
    protected final String clearExpiredTransmitterStmt;
    protected final String getHeartbeatStmt;
    protected final String insertNonTransmitterStmt;
    protected final String updateTimestampStmt;
    protected final String deleteAllNonTransmittingNodesStmt;
    
    /**
     * The getters run inside this constructor, before a subclass's own field initializers and
     * constructor body, so an override must build its SQL only from inherited state such as
     * tableName.
     */
    public NumericBooleanSupportSyncServerNodeDaoJdbc(DataSource ds) {
        super(ds);
        this.clearExpiredTransmitterStmt = getClearExpiredTransmitterStmt();
        this.getHeartbeatStmt = getGetHeartbeatStmt();
        this.insertNonTransmitterStmt = getInsertNonTransmitterStmt();
        this.updateTimestampStmt = getUpdateTimestampStmt();
        this.deleteAllNonTransmittingNodesStmt = getDeleteAllNonTransmittingNodesStmt();
    }

    protected abstract String getClearExpiredTransmitterStmt();
    protected abstract String getGetHeartbeatStmt();
    /**
     * Only the URL is written, so IS_TRANSMITTER takes whatever the column default is;
     * getPreparedInsertStatement uses this for non-transmitting nodes.
     */
    protected String getInsertNonTransmitterStmt() {
        return new StringBuilder("INSERT INTO ").append(this.tableName).append(" (URL) VALUES (?)").toString();
    }
    protected abstract String getUpdateTimestampStmt();
    protected String getDeleteAllNonTransmittingNodesStmt() {
        // In SQL a NULL flag does not satisfy "<> ?", so rows whose IS_TRANSMITTER is NULL (expired
        // transmitters and nodes inserted with the column default) are matched on their own.
        return new StringBuilder("DELETE FROM ").append(this.tableName).append(" WHERE IS_TRANSMITTER IS NULL OR IS_TRANSMITTER <> ?").toString();
    }
    
    @Override
    public PreparedStatement getPreparedGetTransmitterUrlStatement(Connection con) throws SQLException {
        PreparedStatement getTransmitterUrlPs = con.prepareStatement(this.getTransmitterUrlStmt);
        getTransmitterUrlPs.setInt(1, TRUE);
        return getTransmitterUrlPs;
    }

    @Override
    public PreparedStatement getPreparedInsertStatement(Connection con, SyncServerNode node) throws SQLException {
        PreparedStatement insertPs;
        // A transmitter goes through the inherited insertStmt, whose second parameter is the flag;
        // a non-transmitter uses the one-parameter statement, so both branches share parameter 1
        // for the URL.
        if(node.isTransmitter()) {
            insertPs = con.prepareStatement(this.insertStmt);
            insertPs.setInt(2, TRUE);
        } else {
            insertPs = con.prepareStatement(this.insertNonTransmitterStmt);
        }
        insertPs.setString(1, node.getLocation().toString());
        return insertPs;
    }

    @Override
    public PreparedStatement getPreparedHeartbeatStatement(Connection con) throws SQLException {
        PreparedStatement getTimeSinceLastHeartbeatPs = con.prepareStatement(this.getHeartbeatStmt);
        getTimeSinceLastHeartbeatPs.setInt(1, TRUE);
        return getTimeSinceLastHeartbeatPs;
    }

    @Override
    public PreparedStatement getPreparedGetTransmitterNodeStatement(Connection con) throws SQLException {
        PreparedStatement getTransmitterNodePs = con.prepareStatement(getTransmitterNodeStmt);
        getTransmitterNodePs.setInt(1, TRUE);
        return getTransmitterNodePs;
    }

    @Override
    public PreparedStatement getPreparedUpdateTimestampStatement(Connection con, SyncServerNode node) throws SQLException {
        // Only the URL is bound, so the subclass's update SQL must take it as its single parameter
        // and set any flag or heartbeat itself.
        PreparedStatement updatePs = con.prepareStatement(updateTimestampStmt);
        updatePs.setString(1, node.getLocation().toString());
        return updatePs;
    }

    @Override
    public PreparedStatement getClearExpiredTransmitterStatement(Connection con, long expiration) throws SQLException {
        PreparedStatement updatePs = con.prepareStatement(clearExpiredTransmitterStmt);
        // The expiration is bound unchanged as a long; its unit is whatever the subclass's clear
        // statement compares it against.
        updatePs.setLong(1, expiration);
        return updatePs;
    }

    @Override
    public PreparedStatement getDeleteAllNonTransmittingNodesStatement(Connection con) throws SQLException {
        PreparedStatement deleteAllNonTransmittingNodes = con.prepareStatement(deleteAllNonTransmittingNodesStmt);
        // Binding 1 here means the delete removes every row whose flag is NULL or any other
        // number, keeping only rows marked as transmitter.
        deleteAllNonTransmittingNodes.setInt(1, TRUE);
        return deleteAllNonTransmittingNodes;
    }

    @Override
    public SyncServerNode resultSetToNode(ResultSet rs) throws MalformedURLException, SQLException {
        SyncServerNode node = new SyncServerNode();
        node.setLocation(new URL(rs.getString(1)));
        // getObject is used because drivers return this column as different types: a Boolean
        // passes through, a Number is true only when its int value is 1 (BigDecimal 1 gives true,
        // 0 or 2 give false), NULL gives false, and any other type, such as a String, raises
        // IllegalStateException naming the value and its class.
        Object o = rs.getObject(2);
        if(o instanceof Boolean) {
            node.setTransmitter((Boolean) o);
        } else if(o instanceof Number) {
            node.setTransmitter(((Number) o).intValue() == TRUE);
        } else if(o == null) {
            node.setTransmitter(false);
        } else {
            throw new IllegalStateException(new StringBuilder("Invalid value: ").append(o.toString()).append(" type:[").append(o.getClass().getCanonicalName()).append("]").toString());
        }
        return node;
    }

}
