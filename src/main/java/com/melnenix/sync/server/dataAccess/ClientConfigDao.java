package com.melnenix.sync.server.dataAccess;

import com.melnenix.sync.server.ClientConfig;

import java.util.List;

/**
 * Stores ClientConfig records for each client and its nodes. Filter criteria and DTO mappings are
 * handled by separate DAOs that are injected through the setters below.
 */
public interface ClientConfigDao {
	public ClientConfig persist(ClientConfig clientConfig);
	
	/**
	 * Persists changes to a CLIENTNODE record
	 * 
	 * @param clientConfig
	 */
	public ClientConfig persistClientNode(ClientConfig clientConfig);
	
	/**
	 * The primary key is the client node id as a Long, while the other lookups take ids as
	 * strings.
	 */
	public ClientConfig findByPrimaryKey(Long clientNodeId);
	public List<ClientConfig> findByClientId(String clientId);
	/**
	 * Returns the single config for one node of a client, while the one-argument overload returns
	 * every config for that client.
	 */
	public ClientConfig findByClientId(String clientId, String clientNodeId);
	public ClientConfig findCommonClientConfig(String clientId);
	public int deleteByClientId(String clientId);	
	public void delete(ClientConfig clientConfig);
	public List<ClientConfig> getAll();
	public List<ClientConfig> getAllLocal();
	public ClientConfig getLocal(String clientId);
	
	/**
	 * Updates a config's network location in place rather than re-persisting the whole config.
	 */
	public void updateAddressAndPort(ClientConfig clientConfig, String clientAddress, int clientPort);
	
	/**
	 * An injectable dependency for reading/writing the filter criteria for a client config.
	 */
	public void setFilterCriteriaDao(DtoBuilderClientConfigDao criteriaDao);
	
	/**
	 * An injectable dependency for reading/writing the ClientDtoMapping objects
	 * that pertain to a client config.
	 * @param mappingDao
	 */
	public void setDtoMappingDao(ClientDtoMappingDao mappingDao);

	/**
	 * Retrieves all client IDs in the database.
	 * 
	 * @param excludeLocal indicates whether or not the local server's ID should be included in the list, or just remote clients.
	 */
	public List<String> getAllClientIds(boolean excludeLocal);

	/** 
	 * Sets the initialSyncOK flag on the server's local representation
	 * of a given client.
	 * 
	 * @param clientConfig
	 * @param dtoClassName
	 * @param initialSyncOk
	 */
	public void setInitialSyncOk(ClientConfig clientConfig, String dtoClassName, boolean initialSyncOk);

	public void updateToken(ClientConfig clientConfig, String token);

	public void updateClientNodeId(ClientConfig clientConfig, String newClientNodeId);

	/**
	 * Clears addresses and tokens for every client at once, with no per-client filter.
	 */
	public void clearAllClientAddressesAndTokens();
}
