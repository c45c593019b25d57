package com.melnenix.sync.server.dataAccess.jdbc.cluster;

import com.melnenix.sync.server.SyncServerNode;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Default implementation.  Computes the age of a heartbeat from a set of field
 * differences (day, hour, minute, second) rather than from epoch milliseconds.
 * 
 */
public class DefaultSyncServerNodeDaoJdbcImpl extends AbstractSyncServerNodeDaoJdbcImpl {

    /**
     * Clears the transmitter status and heartbeat of nodes whose heartbeat has
     * expired
     */
    private final String clearExpiredTransmitterStmt;

    /**
     * Statement that updates the timestamp of a node record (when the node
     * acquires the transmitter status)
     * 
     */
    private final String updateTimestampStmt;

    /**
     * Selects the URL, the time since the last heartbeat in milliseconds and
     * the SERVER_ID of each node with a given IS_TRANSMITTER value.
     * 
     */
    private final String getHeartbeatStmt;

    /**
     * Deletes all records in the cluster where IS_TRANSMITTER is NULL
     * 
     */
    private final String deleteAllNonTransmittingNodesStmt;

    /**
     * Constructor
     * 
     * @param ds
     *            user datasource
     */
    public DefaultSyncServerNodeDaoJdbcImpl(DataSource ds) {
        super(ds);

        // Subtracting this fixed epoch from both timestamps gives two intervals, and the DAY,
        // HOUR, MINUTE and SECOND fields can be extracted from those intervals.
        final String TIMESTAMP_EPOCH = "TIMESTAMP '1970-01-01 00:00:00'";

        // current time - epoch
        final String currentTimeEpochOffset = "LOCALTIMESTAMP - " + TIMESTAMP_EPOCH;

        // heartbeat - epoch
        final String heartbeatTimeEpochOffset = "HEARTBEAT - " + TIMESTAMP_EPOCH;

        // difference between current time and heartbeat times, in milliseconds
        final String timeDiff = "SUM( " +
                "((EXTRACT(DAY FROM (" + currentTimeEpochOffset + "))-" + "EXTRACT(DAY FROM (" + heartbeatTimeEpochOffset + ")))" + " * 86400)" +
                " + " +
                "((EXTRACT(HOUR FROM (" + currentTimeEpochOffset + "))-" + "EXTRACT(HOUR FROM (" + heartbeatTimeEpochOffset + ")))" + " * 3600)" +
                " + " +
                "((EXTRACT(MINUTE FROM (" + currentTimeEpochOffset + "))-" + "EXTRACT(MINUTE FROM (" + heartbeatTimeEpochOffset + ")))" + " * 60)" +
                " + " +
                "(EXTRACT(SECOND FROM (" + currentTimeEpochOffset + "))-" + "EXTRACT(SECOND FROM (" + heartbeatTimeEpochOffset + ")))" +
                ") * 1000";

        // updating transmitter, updating heartbeat
        updateTimestampStmt = "UPDATE " + tableName + " SET IS_TRANSMITTER = ?, HEARTBEAT = LOCALTIMESTAMP WHERE URL = ?";

        // for each node, gets the url, time difference from now, and server_id
        // for a specific is_transmitter value
        getHeartbeatStmt = "SELECT URL, " + timeDiff + ", SERVER_ID FROM " + tableName + ", " + keystore_tableName + " WHERE IS_TRANSMITTER = ? GROUP BY URL, SERVER_ID";

        // clears expired transmitters
        clearExpiredTransmitterStmt =
                "UPDATE " + tableName + " SET IS_TRANSMITTER = NULL, HEARTBEAT = NULL WHERE URL IN " +
                        "(SELECT URL FROM " + tableName + " WHERE IS_TRANSMITTER IS NOT NULL GROUP BY URL HAVING " + timeDiff + " > ?)";

        // This removes the rows that the expiry statement has reset to NULL.
        deleteAllNonTransmittingNodesStmt = "DELETE FROM " + tableName + " WHERE IS_TRANSMITTER IS NULL";
    }

    /** {@inheritDoc} */
    @Override
    public PreparedStatement getPreparedGetTransmitterUrlStatement(Connection con) throws SQLException {
        PreparedStatement getTransmitterUrlPs = con.prepareStatement(getTransmitterUrlStmt);
        // Binding true restricts the query to the current transmitter.
        getTransmitterUrlPs.setBoolean(1, true);
        return getTransmitterUrlPs;
    }

    /** {@inheritDoc} */
    @Override
    public PreparedStatement getPreparedInsertStatement(Connection con, SyncServerNode node) throws SQLException {
        PreparedStatement insertPs = con.prepareStatement(insertStmt);
        // The URL is bound first and the transmitter flag second.
        insertPs.setString(1, node.getLocation().toString());
        insertPs.setBoolean(2, node.isTransmitter());
        return insertPs;
    }

    /** {@inheritDoc} */
    @Override
    public PreparedStatement getPreparedHeartbeatStatement(Connection con) throws SQLException {
        PreparedStatement getTimeSinceLastHeartbeatPs = con.prepareStatement(getHeartbeatStmt);
        getTimeSinceLastHeartbeatPs.setBoolean(1, true);
        return getTimeSinceLastHeartbeatPs;
    }

    /** {@inheritDoc} */
    @Override
    public PreparedStatement getPreparedGetTransmitterNodeStatement(Connection con) throws SQLException {
        PreparedStatement getTransmitterNodePs = con.prepareStatement(getTransmitterNodeStmt);
        getTransmitterNodePs.setBoolean(1, Boolean.TRUE);
        return getTransmitterNodePs;
    }

    /** {@inheritDoc} */
    @Override
    public PreparedStatement getPreparedUpdateTimestampStatement(Connection con, SyncServerNode node) throws SQLException {
        PreparedStatement updatePs = con.prepareStatement(updateTimestampStmt);

        // Taking the transmitter role sets the flag to true and refreshes the heartbeat in the
        // same statement.
        updatePs.setObject(1, Boolean.TRUE);
        updatePs.setString(2, node.getLocation().toString());

        return updatePs;
    }

    /** {@inheritDoc} */
    @Override
    public PreparedStatement getClearExpiredTransmitterStatement(Connection con, long expiration) throws SQLException {
        PreparedStatement updatePs = con.prepareStatement(clearExpiredTransmitterStmt);

        // The expiration must be in milliseconds, the same unit as the computed heartbeat age.
        updatePs.setLong(1, expiration);

        return updatePs;
    }

    /** {@inheritDoc} */
    @Override
    public PreparedStatement getDeleteAllNonTransmittingNodesStatement(Connection con) throws SQLException {
        return con.prepareStatement(deleteAllNonTransmittingNodesStmt);
    }

    /** {@inheritDoc} */
    @Override
    public SyncServerNode resultSetToNode(ResultSet rs) throws MalformedURLException, SQLException {
        SyncServerNode node = new SyncServerNode();

        // Column 1 is the URL text and column 2 the transmitter flag. A stored value that is not a
        // valid URL raises MalformedURLException.
        node.setLocation(new URL(rs.getString(1)));
        node.setTransmitter(rs.getBoolean(2));

        return node;
    }
}
