/*
 * Declares how a client's mappings, keyed by DTO type name to SyncTargetInfo, are read, saved and
 * deleted, either by client id or by a whole ClientConfig.
 */
package com.melnenix.sync.server.dataAccess;

import com.melnenix.sync.common.config.SyncTargetInfo;
import com.melnenix.sync.common.dataAccess.Table;
import com.melnenix.sync.server.ClientConfig;

import java.util.Map;

@Table(name="SYNC_CLIENTDTOMAP")
public interface ClientDtoMappingDao {

	/**
	 * Deletes by client id. The overload below deletes by a whole config.
	 */
	public void delete(final String clientId);
	public Map<String, SyncTargetInfo> getMapForClient(ClientConfig clientConfig);
	public Map<String, SyncTargetInfo> getMapForClient(String clientId);	
	public void persist(final ClientConfig newClientConfig);
	public void delete(ClientConfig existingClientConfig);
	/**
	 * Changes only the initial-sync flag of one DTO type within a client's mappings.
	 */
	public void updateInitialSync(ClientConfig clientConfig, String dtoClassName, boolean initialSync);

}
