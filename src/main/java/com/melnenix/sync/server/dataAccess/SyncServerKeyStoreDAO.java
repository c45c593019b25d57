package com.melnenix.sync.server.dataAccess;

import com.melnenix.sync.server.MessageSecurityManager;

import java.security.KeyPair;

/**
 * Key pairs are stored, looked up and removed by server id.
 */
public interface SyncServerKeyStoreDAO {

	public void persistKeyPair(String serverId, KeyPair keypair);

	public KeyPair getKeyPair(String serverId);

	public void setMessageSecurityManager(MessageSecurityManager mgr);

	public String getServerId();

	public void dropKeyPair(String serverId);

}
