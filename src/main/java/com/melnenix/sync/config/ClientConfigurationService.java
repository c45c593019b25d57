/*
 * Forwards every lookup and update for client configuration to a ClientConfigDao, with one static
 * instance reachable through getInstance. The DAO is stored on and read from that static instance,
 * never from this, so all objects share the single DAO that setClientConfigDao last assigned.
 * setClientConfigDao must be called before any other method, since every method reaches the DAO
 * through it.
 */
package com.melnenix.sync.config;

import com.melnenix.sync.server.ClientConfig;
import com.melnenix.sync.server.dataAccess.ClientConfigDao;

import java.util.List;

/**
 * This class provides mechanisms to look up configuration parameters for a
 * client, as well as persist and update adjusted values.
 * 
 */
public class ClientConfigurationService {
	/**
	 * Initialized when the class loads: the constructor runs while this field is still null, so it
	 * assigns the new object here, and the initializer then stores that same object.
	 */
	private static volatile ClientConfigurationService theService = new ClientConfigurationService();

	private ClientConfigDao ccDao;

	/**
	 * Once the static instance exists, this null check fails, so later objects, such as one
	 * created by a container, never replace it.
	 */
	public ClientConfigurationService() {
		if (ClientConfigurationService.theService == null) {
			synchronized (ClientConfigurationService.class) {
				if (ClientConfigurationService.theService == null) {
					ClientConfigurationService.theService = this;
				}
			}
		}
	}

	public static ClientConfigurationService getInstance() {
		return ClientConfigurationService.theService;
	}

	public List<ClientConfig> getConfig(String clientId) {
		return getClientConfigDao().findByClientId(clientId);
	}

	public ClientConfig getConfig(String clientId, String clientNodeId) {
		return getClientConfigDao().findByClientId(clientId, clientNodeId);
	}

	/**
	 * Persist client configuration parameters.
	 * 
	 * @param config
	 */
	public void persist(ClientConfig config) {
		getClientConfigDao().persist(config);
	}

	public void updateClientNodeId(ClientConfig config, String nodeId) {
		getClientConfigDao().updateClientNodeId(config, nodeId);
	}

	public void persistClientNode(ClientConfig config) {
		 getClientConfigDao().persistClientNode(config);
	}

	public void setClientConfigDao(ClientConfigDao ccDao) {
		// Writes to the shared instance, not to this object, so calling it on any instance changes
		// the DAO used by all of them.
		ClientConfigurationService.theService.ccDao = ccDao;
	}
	
	/**
	 * Method where the system sets the current known address and port associated with the client.
	 * 
	 * @param config
	 * @param address
	 * @param port
	 */
	public void updateAddressAndPort(ClientConfig config, String address, int port) {
		getClientConfigDao().updateAddressAndPort(config, address, port);
	}

	public List<ClientConfig> getAll() {
		return getClientConfigDao().getAll();
	}

	public List<ClientConfig> getAllLocal() {
		return getClientConfigDao().getAllLocal();
	}

	public ClientConfig getLocal(String clientId) {
		return getClientConfigDao().getLocal(clientId);
	}

	public void setInitialSyncOk(ClientConfig cConfig, String clazz,
			boolean status) {
		getClientConfigDao().setInitialSyncOk(cConfig, clazz, status);
	}

	public List<String> getAllClientIds() {
		return getClientConfigDao().getAllClientIds(false);
	}

	/**
	 * Static, and read through the shared instance, so the instance a method is called on makes no
	 * difference to which DAO is used.
	 */
	private static ClientConfigDao getClientConfigDao() {
		return theService.ccDao;
	}

	public void updateToken(ClientConfig cConfig, String token) {
		getClientConfigDao().updateToken(cConfig, token);
	}

	public ClientConfig findCommonClientConfig(String clientId) {
		return getClientConfigDao().findCommonClientConfig(clientId);
	}

	public void clearAllClientAddressesAndTokens() {
		getClientConfigDao().clearAllClientAddressesAndTokens();
	}
}
