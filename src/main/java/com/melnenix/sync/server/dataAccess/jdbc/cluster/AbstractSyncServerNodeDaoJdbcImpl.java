/*
 * Holds the shared JDBC workflow for the table of sync server nodes. Each public method takes a
 * connection, gets a statement from either a prebuilt SQL string or a subclass hook, runs it, and
 * closes the statement and connection in finally. A SQLException is wrapped in
 * SynchronizationServiceRuntimeException, except in updateHeartbeat and setAsTransmitter, which
 * declare it. Subclasses supply the dialect-specific statements and the row mapping.
 * setAsTransmitter inserts the node if it is missing, then marks it as transmitter and stamps its
 * heartbeat; updateHeartbeat repeats only the stamp.
 */
package com.melnenix.sync.server.dataAccess.jdbc.cluster;

import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.common.dataAccess.Table;
import com.melnenix.sync.server.MessageSecurityManager;
import com.melnenix.sync.server.SyncServerNode;
import com.melnenix.sync.server.cluster.coordinator.Heartbeat;
import com.melnenix.sync.server.dataAccess.SyncServerNodeDao;
import com.melnenix.sync.server.dataAccess.jdbc.BaseJdbcDao;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

abstract class AbstractSyncServerNodeDaoJdbcImpl extends BaseJdbcDao implements SyncServerNodeDao {
	
	/**
	 * These four strings are built in the constructor. Field initializers run before the
	 * constructor body, so tableName is already set when they are built.
	 */
	protected final String getByUrlStmt;
	protected final String getTransmitterNodeStmt;
	protected final String getTransmitterUrlStmt;
	protected final String insertStmt;
	protected final String tableName = SyncServerNode.class.getAnnotation(Table.class).name();
	/**
	 * Used by subclass heartbeat queries, which read SERVER_ID from this table alongside the node
	 * row.
	 */
	protected final String keystore_tableName = MessageSecurityManager.class.getAnnotation(Table.class).name();
	
	/**
	 * The column order shared by the SELECT statements that resultSetToNode reads.
	 */
	protected static final String allFields = "URL, IS_TRANSMITTER, HEARTBEAT";
	
	/**
	 * All setup happens in the constructor, so this has nothing to do.
	 */
	@Override
	public void init() {
		// No-op
	}
	
	protected AbstractSyncServerNodeDaoJdbcImpl(DataSource ds) {
		super.setDataSource(ds);
		getByUrlStmt = new StringBuilder("SELECT ").append(allFields).append(" FROM ").append(tableName).append(" WHERE URL = ?").toString();
		getTransmitterNodeStmt = new StringBuilder("SELECT ").append(allFields).append(" FROM ").append(tableName).append(" WHERE IS_TRANSMITTER = ?").toString();
		getTransmitterUrlStmt = new StringBuilder("SELECT url FROM ").append(tableName).append(" WHERE IS_TRANSMITTER = ?").toString();
		// HEARTBEAT is left unset on insert. setAsTransmitterInternal fills it later.
		insertStmt = new StringBuilder("INSERT INTO ").append(tableName).append(" (URL, IS_TRANSMITTER) VALUES (?, ?)").toString();
	}
	
	/**
	 * Each hook returns a statement prepared on the given connection with its parameters bound.
	 * The caller closes it.
	 */
	public abstract PreparedStatement getPreparedGetTransmitterNodeStatement(Connection con) throws SQLException;
	
	public abstract PreparedStatement getPreparedGetTransmitterUrlStatement(Connection con) throws SQLException;
	
	public abstract PreparedStatement getPreparedInsertStatement(Connection con, SyncServerNode node) throws SQLException;
	
	public abstract PreparedStatement getPreparedHeartbeatStatement(Connection con) throws SQLException;
	
	public abstract PreparedStatement getPreparedUpdateTimestampStatement(Connection con, SyncServerNode node) throws SQLException;
	
	public abstract PreparedStatement getClearExpiredTransmitterStatement(Connection con, long expiration) throws SQLException;
	
	public abstract PreparedStatement getDeleteAllNonTransmittingNodesStatement(Connection con) throws SQLException;
	
	public abstract SyncServerNode resultSetToNode(ResultSet rs) throws MalformedURLException, SQLException;
	

	@Override
	public URL getTransmitterUrl() {
		try {
			Connection con = getConnection();
			PreparedStatement getTransmitterUrlPs = null;
			
			try {
				getTransmitterUrlPs = getPreparedGetTransmitterUrlStatement(con);
				ResultSet rs = getTransmitterUrlPs.executeQuery();
				String url = null;
				
				// A second row would mean two transmitters. That case raises an exception instead
				// of picking one of them.
				if (rs.next()) {
					url = rs.getString("URL");
					
					if (rs.next())
						throw new SynchronizationServiceRuntimeException("Multiple rows returned from query to fetch transmitting node URL!");
					
					try {
						return new URL(url);
					} catch (MalformedURLException mue) {
						throw new SynchronizationServiceRuntimeException("Invalid URL returned from database!", mue);
					}
				}
				else
					return null;
			}
			finally {
				// Closing the statement also closes its result set under JDBC, so rs is never
				// closed on its own. The finally block also runs after the return statements
				// above.
				closeStatement(getTransmitterUrlPs);
				releaseConnection(con);
			}
			
		} catch (SQLException sqe) {
			throw new SynchronizationServiceRuntimeException(sqe);
		}
	}

	@Override
	public void persist(SyncServerNode node) {
		try {
			Connection con = getConnection();
			PreparedStatement insertPs = null;
			
			try {
				insertPs = getPreparedInsertStatement(con, node);
				insertPs.executeUpdate();
			}
			finally {
				closeStatement(insertPs);
				releaseConnection(con);
			}
		} catch (SQLException sqe) {
			throw new SynchronizationServiceRuntimeException(sqe);
		}
		
	}
	
	@Override
	public Heartbeat getTransmitterHeartbeat() {
		try {
			Connection con = getConnection();
			PreparedStatement getTimeSinceLastHeartbeatPs = null;
			
			try {
				getTimeSinceLastHeartbeatPs = getPreparedHeartbeatStatement(con);
				ResultSet rs = getTimeSinceLastHeartbeatPs.executeQuery();
				// Columns are read by position. The subclass query must select URL, the elapsed
				// milliseconds and SERVER_ID in that order.
				long time = 0l;
				URL url = null;
				String serverId = null;
				
				if (rs.next()) {
					url = new URL(rs.getString(1));
					time = rs.getLong(2);
					serverId = rs.getString(3);
					// Only the first row is used. Unlike the other lookups, this one does not
					// check for extra rows.
					return new Heartbeat(serverId, url, time);
				}
				else
					return null;
				
			} catch (MalformedURLException e) {
				throw new SynchronizationServiceRuntimeException(e);
			} finally {
				closeStatement(getTimeSinceLastHeartbeatPs);
				releaseConnection(con);
			}
		}
		catch (SQLException sqe) {
			throw new SynchronizationServiceRuntimeException(sqe);
		}
	}

	

	@Override
	public SyncServerNode getTransmittingNode() {
		try {
			Connection con = getConnection();
			PreparedStatement getTransmitterNodePs = null;
			
			try {
				// Dialect hook, so the form of the transmitter flag can differ per database.
				getTransmitterNodePs = getPreparedGetTransmitterNodeStatement(con);
				ResultSet rs = getTransmitterNodePs.executeQuery();
				SyncServerNode node = null;
				
				if (rs.next()){
					node = resultSetToNode(rs);
					
					if (rs.next())
						throw new SynchronizationServiceRuntimeException("Multiple transmitters returned from query to fetch single transmitting node!");
					
					return node;
				}
				else
					return null;
			}
			finally {
				closeStatement(getTransmitterNodePs);
				releaseConnection(con);
			}
			
		} catch (SQLException sqe) {
			throw new SynchronizationServiceRuntimeException(sqe);
		} catch (MalformedURLException e) {
			throw new SynchronizationServiceRuntimeException(new StringBuilder("Bad URL returned.  Likely corruption in table [").append(tableName).append("]").toString(), e);
		}
	}
	

	@Override
	public SyncServerNode findByURL(URL myUrl) {
		try {
			Connection con = getConnection();
			PreparedStatement getByUrlPs = null;
			
			try {
				// The prebuilt string is used here rather than a hook, so this lookup is the same
				// for every dialect. A null myUrl fails at toString.
				getByUrlPs = con.prepareStatement(getByUrlStmt);
				getByUrlPs.setString(1, myUrl.toString());
				ResultSet rs = getByUrlPs.executeQuery();
				SyncServerNode node = null;
				
				if (rs.next()) {
					node = resultSetToNode(rs);
					
					if (rs.next())
						throw new SynchronizationServiceRuntimeException("Multiple rows returned from query to fetch SyncServerNode by URL!");
					
					return node;
				}
				else
					return null;
			}
			finally {
				closeStatement(getByUrlPs);
				releaseConnection(con);				
			}
		} catch (SQLException sqe) {
			throw new SynchronizationServiceRuntimeException(sqe);
		} catch (MalformedURLException e) {
			throw new SynchronizationServiceRuntimeException(new StringBuilder("Bad URL returned.  Likely corruption in table [").append(tableName).append("]").toString(), e);
		}
	}
	
	

	@Override
	public boolean updateHeartbeat(SyncServerNode node) throws SQLException {
		// setAsTransmitterInternal throws unless exactly one row changed. So this either returns
		// true or propagates that exception.
		if (setAsTransmitterInternal(node) == 1) {
			return true;
		}
		else
			return false;
	}


	@Override
	public void setAsTransmitter(SyncServerNode thisNode) throws SQLException {
		
		// The node is inserted first when absent, so the update below has a row to match.
		final SyncServerNode storedNode = findByURL(thisNode.getLocation());
		
		if (storedNode == null) {
			persist(thisNode);
		}
		
		// The row count is not needed here, because any count other than 1 already throws.
		setAsTransmitterInternal(thisNode);

	}
	
	/**
	 * Shared by setAsTransmitter and updateHeartbeat. SQLException is not wrapped here; it reaches
	 * the caller as declared.
	 */
	private int setAsTransmitterInternal(SyncServerNode thisNode) throws SQLException {
		Connection con = getConnection();
		PreparedStatement updatePs = null;
		
		try {
			updatePs = getPreparedUpdateTimestampStatement(con, thisNode);
			final int rowsUpdated = updatePs.executeUpdate();
			if (rowsUpdated != 1) {
				// Example: 0 rows gives "No rows updated ..." with no suffix. 2 rows gives
				// "Multiple rows updated ..." plus the table-corruption note.
				final String prefix = (rowsUpdated > 1) ? "Multiple" : "No";
				throw new SynchronizationServiceRuntimeException(new StringBuilder(prefix).append(" rows updated when attempting to update synchronization transmitter node.")
						.append((rowsUpdated > 1) ? new StringBuilder("  Likely corruption in table [").append(tableName).append("]").toString() : "").toString());
			}
			// The in-memory flag changes only after the database update has succeeded.
			thisNode.setTransmitter(true);
			return rowsUpdated;
		}
		finally {
			closeStatement(updatePs);
			releaseConnection(con);
		}
		
	}

	@Override
	public boolean clearExpiredTransmitter(long expiration) {
		try {
			Connection con = getConnection();
			PreparedStatement updatePs = null;
			
			try {
				// Subclass statements compare expiration with the elapsed time since the last
				// heartbeat, in milliseconds.
				updatePs = getClearExpiredTransmitterStatement(con, expiration);
				final int rowsUpdated = updatePs.executeUpdate();
				// 1 means the expired transmitter was cleared, and 0 means none had expired. More
				// than one row is treated as table corruption.
				if (rowsUpdated == 1) {
					return true;
				}
				else if (rowsUpdated == 0) { 
					return false;
				}
				else {
					throw new SynchronizationServiceRuntimeException(new StringBuilder("Multiple rows updated when attempting to reset transmitter state.  Likely corruption in table [").append(tableName).append("]").toString());
				}
			}
			finally {
				closeStatement(updatePs);
				releaseConnection(con);
			}
		}
		catch (SQLException sqe) {
			throw new SynchronizationServiceRuntimeException(sqe);
		}
	}

	@Override
	public void clearNonTransmittingNodes() {
		try {
			Connection con = getConnection();
			PreparedStatement deleteAllNonTransmittingNodesPs = null;
			
			try {
				// The hook decides which rows count as non-transmitting.
				deleteAllNonTransmittingNodesPs = getDeleteAllNonTransmittingNodesStatement(con);
				deleteAllNonTransmittingNodesPs.executeUpdate();
			}
			finally {
				closeStatement(deleteAllNonTransmittingNodesPs);
				releaseConnection(con);
			}
		}
		catch (SQLException sqe) {
			throw new SynchronizationServiceRuntimeException(sqe);
		}
	}

	
}
