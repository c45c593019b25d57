package com.melnenix.sync.server.dataAccess;

import com.melnenix.sync.common.DtoBuilderClientConfig;
import com.melnenix.sync.server.ClientConfig;

/**
 * Filter criteria can be reached through a ClientConfig or by plain client id. ClientConfigDao
 * receives this DAO through setFilterCriteriaDao.
 */
public interface DtoBuilderClientConfigDao {

	/**
	 * Saves details of the Filter Criteria for the client specified in clientConfig.
	 * 
	 * @param clientConfig
	 */
	public void persist(ClientConfig clientConfig);
	
	/**
	 * Deletes the Filter Criteria details for the given clientConfig
	 * 
	 * @param clientConfig
	 */
	public void delete(ClientConfig clientConfig);

	/**
	 * Deletes the Filter Criteria details for the specified clientGlobalId
	 * @param clientGlobalId
	 */
	public void delete(String clientGlobalId);

	/**
	 * Get the Filter Criteria details associated with the given clientConfig
	 * 
	 * @param clientConfig
	 * @return the details of the Filter Criteria, or null of there are none
	 */
	public DtoBuilderClientConfig getConfigForClient(ClientConfig clientConfig);
	
	/**
	 * Get the Filter Criteria details associated with the given client id
	 * 
	 * @param clientId
	 * @return the details of the Filter Criteria, or null of there are none
	 */
	public DtoBuilderClientConfig getConfigForClient(String clientId);	
	
}
