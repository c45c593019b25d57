/*
 * Picks one dialect-specific node DAO in init and forwards every SyncServerNodeDao call to it
 * unchanged. Oracle and HSQL share one implementation, while DB2 and MySQL each get their own.
 * init has to run before any other method, because the delegate starts out null.
 */
package com.melnenix.sync.server.dataAccess.jdbc;

import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.server.SyncServerNode;
import com.melnenix.sync.server.cluster.coordinator.Heartbeat;
import com.melnenix.sync.server.dataAccess.SyncServerNodeDao;
import com.melnenix.sync.server.dataAccess.jdbc.cluster.DB2SyncServerNodeDaoJdbcImpl;
import com.melnenix.sync.server.dataAccess.jdbc.cluster.MySQLSyncServerNodeDaoJdbcImpl;
import com.melnenix.sync.server.dataAccess.jdbc.cluster.OracleSyncServerNodeDaoJdbcImpl;

import java.net.URL;
import java.sql.SQLException;

public class SyncServerNodeDaoJdbc extends BaseJdbcDao implements SyncServerNodeDao {
	
	/**
	 * Set only by init. Until then, every forwarding method would throw NullPointerException.
	 */
	private SyncServerNodeDao delegate = null;

	@Override
	protected void init() {
		// The choice is made once from the configured dialect. Each implementation gets the same
		// data source, so connections come from one pool.
		switch (getDialect()) {
			case ORACLE: 
			// ORACLE has no break, so it falls through and shares the HSQL branch.
			case HSQL: delegate = new OracleSyncServerNodeDaoJdbcImpl(getDataSource()); break;
			case DB2 : delegate = new DB2SyncServerNodeDaoJdbcImpl(getDataSource()); break;
			case MYSQL: delegate = new MySQLSyncServerNodeDaoJdbcImpl(getDataSource()); break;
			// Failing here stops any dialect without a matching implementation from being used
			// later with no delegate.
			default: throw new SynchronizationServiceRuntimeException("Unknown database dialect.");
		}
	}
	
	@Override
	public URL getTransmitterUrl() {
		return delegate.getTransmitterUrl();
	}

	@Override
	public void persist(SyncServerNode node) {
		delegate.persist(node);
	}

	@Override
	public boolean updateHeartbeat(SyncServerNode node) throws SQLException {
		return delegate.updateHeartbeat(node);
	}

	@Override
	public Heartbeat getTransmitterHeartbeat() {
		return delegate.getTransmitterHeartbeat();
	}

	@Override
	public SyncServerNode getTransmittingNode() {
		return delegate.getTransmittingNode();
	}

	@Override
	public SyncServerNode findByURL(URL myUrl) {
		return delegate.findByURL(myUrl);
	}

	@Override
	public void setAsTransmitter(SyncServerNode thisNode) throws SQLException {
		delegate.setAsTransmitter(thisNode);
	}

	@Override
	public boolean clearExpiredTransmitter(long expiration) {
		return delegate.clearExpiredTransmitter(expiration);
	}

	@Override
	public void clearNonTransmittingNodes() {
		delegate.clearNonTransmittingNodes();
	}

}
