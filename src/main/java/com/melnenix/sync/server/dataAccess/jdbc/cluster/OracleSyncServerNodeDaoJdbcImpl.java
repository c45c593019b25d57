/*
 * Oracle variant of the cluster node DAO that stores IS_TRANSMITTER as a JDBC boolean and lets the
 * database clock stamp heartbeats. The constructor builds four SQL strings from the inherited
 * table names. The heartbeat and expiry queries share one expression that turns the gap between
 * LOCALTIMESTAMP and HEARTBEAT into milliseconds. Each get...Statement method prepares one string
 * on the caller's connection and binds true wherever the SQL has a flag parameter, leaving
 * execution and closing to the caller.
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

public class OracleSyncServerNodeDaoJdbcImpl extends AbstractSyncServerNodeDaoJdbcImpl {
    
    private final String clearExpiredTransmitterStmt;
    private final String getHeartbeatStmt;
    private final String updateTimestampStmt;
    private final String deleteAllNonTransmittingNodesStmt;
    
    public OracleSyncServerNodeDaoJdbcImpl(DataSource ds) {
        super(ds);
        
        // Parameter 1 is the flag and parameter 2 the URL; HEARTBEAT comes from the database's
        // LOCALTIMESTAMP, the same clock the heartbeat and expiry queries read, so elapsed times
        // never mix in this JVM's clock.
        this.updateTimestampStmt = new StringBuilder("UPDATE ").append(this.tableName).
                                   append(" SET IS_TRANSMITTER = ?, HEARTBEAT = ").append("LOCALTIMESTAMP").
                                   append(" WHERE URL = ?").toString();
        // Only rows whose flag is NULL are removed, such as transmitters cleared by the expiry
        // statement; rows stored with false stay, whereas the numeric variant also removes them.
        this.deleteAllNonTransmittingNodesStmt = new StringBuilder("DELETE FROM ").append(this.tableName).
                                                 append(" WHERE IS_TRANSMITTER IS NULL").toString();
        
        // Each timestamp is subtracted from the 1970 epoch to get an interval, so EXTRACT(DAY)
        // gives whole days since the epoch and the day term spans month and year boundaries. The
        // component differences are weighted to seconds, summed and multiplied by 1000; negative
        // parts cancel out. For example, HEARTBEAT 10:00:05 and now 10:01:07 give 0*86400 + 0*3600
        // + 1*60 + (7-5) = 62 s, so 62000 ms. The key-store table is joined without a condition so
        // SERVER_ID comes out beside each transmitter URL, and SUM adds the value within each URL
        // and SERVER_ID group.
        this.getHeartbeatStmt = new StringBuilder("SELECT URL, ").
                                append("SUM( ((EXTRACT(DAY FROM (LOCALTIMESTAMP - TIMESTAMP '1970-01-01 00:00:00'))-EXTRACT(DAY FROM (HEARTBEAT - TIMESTAMP '1970-01-01 00:00:00'))) * 86400) + ").
                                append("((EXTRACT(HOUR FROM (LOCALTIMESTAMP - TIMESTAMP '1970-01-01 00:00:00'))-EXTRACT(HOUR FROM (HEARTBEAT - TIMESTAMP '1970-01-01 00:00:00'))) * 3600) + ").
                                append("((EXTRACT(MINUTE FROM (LOCALTIMESTAMP - TIMESTAMP '1970-01-01 00:00:00'))-EXTRACT(MINUTE FROM (HEARTBEAT - TIMESTAMP '1970-01-01 00:00:00'))) * 60) + ").
                                append("(EXTRACT(SECOND FROM (LOCALTIMESTAMP - TIMESTAMP '1970-01-01 00:00:00'))-EXTRACT(SECOND FROM (HEARTBEAT - TIMESTAMP '1970-01-01 00:00:00')))) * 1000, ").
                                append("SERVER_ID FROM ").
                                append(this.tableName).
                                append(", ").
                                append(this.keystore_tableName).
                                append(" WHERE IS_TRANSMITTER = ? GROUP BY URL, SERVER_ID").toString(); 
        
        // Sets flag and heartbeat to NULL for every URL whose elapsed milliseconds, computed as in
        // the heartbeat query, exceed parameter 1; the subquery skips rows already NULL. For
        // example, with 30000 bound, a transmitter stamped 62000 ms ago is cleared and becomes
        // eligible for the delete statement.
        this.clearExpiredTransmitterStmt = new StringBuilder("UPDATE ").append(this.tableName).
                                           append(" SET IS_TRANSMITTER = NULL, HEARTBEAT = NULL WHERE URL IN ").
                                           append("(SELECT URL FROM ").
                                           append(this.tableName).
                                           append(" WHERE IS_TRANSMITTER IS NOT NULL GROUP BY URL HAVING ").
                                           append("SUM( ((EXTRACT(DAY FROM (LOCALTIMESTAMP - TIMESTAMP '1970-01-01 00:00:00'))-EXTRACT(DAY FROM (HEARTBEAT - TIMESTAMP '1970-01-01 00:00:00'))) * 86400) + ").
                                           append("((EXTRACT(HOUR FROM (LOCALTIMESTAMP - TIMESTAMP '1970-01-01 00:00:00'))-EXTRACT(HOUR FROM (HEARTBEAT - TIMESTAMP '1970-01-01 00:00:00'))) * 3600) + ").
                                           append("((EXTRACT(MINUTE FROM (LOCALTIMESTAMP - TIMESTAMP '1970-01-01 00:00:00'))-EXTRACT(MINUTE FROM (HEARTBEAT - TIMESTAMP '1970-01-01 00:00:00'))) * 60) + ").
                                           append("(EXTRACT(SECOND FROM (LOCALTIMESTAMP - TIMESTAMP '1970-01-01 00:00:00'))-EXTRACT(SECOND FROM (HEARTBEAT - TIMESTAMP '1970-01-01 00:00:00')))) * 1000").
                                           append(" > ?)").toString();         
    }
    
    @Override
    public PreparedStatement getPreparedGetTransmitterUrlStatement(Connection con) throws SQLException {
        PreparedStatement getTransmitterUrlPs = con.prepareStatement(this.getTransmitterUrlStmt);
        getTransmitterUrlPs.setBoolean(1, true);
        return getTransmitterUrlPs;
    }

    /**
     * One statement serves both kinds of node: the node's boolean goes to parameter 2, so a
     * non-transmitter is stored as false rather than NULL.
     */
    @Override
    public PreparedStatement getPreparedInsertStatement(Connection con, SyncServerNode node) throws SQLException {
        PreparedStatement insertPs = con.prepareStatement(this.insertStmt);
        insertPs.setString(1, node.getLocation().toString());
        insertPs.setBoolean(2, node.isTransmitter());
        return insertPs;
    }

    @Override
    public PreparedStatement getPreparedHeartbeatStatement(Connection con) throws SQLException {
        PreparedStatement getTimeSinceLastHeartbeatPs = con.prepareStatement(getHeartbeatStmt);
        getTimeSinceLastHeartbeatPs.setBoolean(1, true);
        return getTimeSinceLastHeartbeatPs;
    }

    @Override
    public PreparedStatement getPreparedGetTransmitterNodeStatement(Connection con) throws SQLException {
        PreparedStatement getTransmitterNodePs = con.prepareStatement(getTransmitterNodeStmt);
        getTransmitterNodePs.setBoolean(1, Boolean.TRUE);
        return getTransmitterNodePs;
    }

    @Override
    public PreparedStatement getPreparedUpdateTimestampStatement(Connection con, SyncServerNode node) throws SQLException {
        PreparedStatement updatePs = con.prepareStatement(updateTimestampStmt);
        // Every timestamp update also sets the flag to true, so refreshing a node's heartbeat
        // marks that node as transmitter.
        updatePs.setObject(1, Boolean.TRUE);
        updatePs.setString(2, node.getLocation().toString());
        return updatePs;
    }

    @Override
    public PreparedStatement getClearExpiredTransmitterStatement(Connection con, long expiration) throws SQLException {
        PreparedStatement updatePs = con.prepareStatement(clearExpiredTransmitterStmt);
        updatePs.setLong(1, expiration);
        return updatePs;
    }

    @Override
    public PreparedStatement getDeleteAllNonTransmittingNodesStatement(Connection con) throws SQLException {
        // The delete SQL has no parameters, so nothing is bound.
        return con.prepareStatement(deleteAllNonTransmittingNodesStmt);
    }

    @Override
    public SyncServerNode resultSetToNode(ResultSet rs) throws MalformedURLException, SQLException {
        SyncServerNode node = new SyncServerNode();
        node.setLocation(new URL(rs.getString(1)));
        // JDBC getBoolean returns false for SQL NULL, so a cleared transmitter reads back as
        // non-transmitting.
        node.setTransmitter(rs.getBoolean(2));
        return node;
    }

}
