package com.melnenix.sync.server.dataAccess;

import com.melnenix.sync.server.MessageSecurityManager;

import java.security.KeyPair;

/**
 * Key pairs are stored under an alias, while lookup and removal take a parameters string.
 */
public interface SyncServerKeyStoreDAO {

	public void persistKeyPair(String alias, KeyPair keypair);

	public KeyPair getKeyPair(String parameters);

	public void setMessageSecurityManager(MessageSecurityManager mgr);

	public String getServerId();

	public void dropKeyPair(String parameters);

}
