/*
 * Declares storage for cluster server nodes, their heartbeats, and which node currently acts as
 * transmitter, looked up by URL or by heartbeat.
 */
package com.melnenix.sync.server.dataAccess;

import com.melnenix.sync.server.SyncServerNode;
import com.melnenix.sync.server.cluster.coordinator.Heartbeat;

import java.net.URL;
import java.sql.SQLException;

public interface SyncServerNodeDao {
	public void persist(SyncServerNode node);
	
	/**
	 * Heartbeat updates and transmitter assignment can throw SQLException directly, unlike the
	 * other methods here.
	 */
	public boolean updateHeartbeat(SyncServerNode node) throws SQLException;
	
	public URL getTransmitterUrl();
	public SyncServerNode getTransmittingNode();
	public SyncServerNode findByURL(URL url);
	public void setAsTransmitter(SyncServerNode node) throws SQLException;
	public boolean clearExpiredTransmitter(long timeoutAsLong);
	public Heartbeat getTransmitterHeartbeat();
	public void clearNonTransmittingNodes();
}
