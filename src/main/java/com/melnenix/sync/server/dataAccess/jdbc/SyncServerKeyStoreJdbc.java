/*
 * Persists a server's key pair as two binary columns per server id, along with a server
 * identifier, in the table named by MessageSecurityManager's Table annotation. init builds the
 * statements. setMessageSecurityManager must be called before getKeyPair decodes keys or
 * getServerId creates an id, because both use msm. persistKeyPair replaces a server's row inside a
 * transaction. getKeyPair turns the stored bytes back into keys using the spec classes and key
 * factory that msm supplies. Failures surface as SynchronizationServiceRuntimeException.
 */
package com.melnenix.sync.server.dataAccess.jdbc;

import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.common.dataAccess.Table;
import com.melnenix.sync.server.MessageSecurityManager;
import com.melnenix.sync.server.dataAccess.SyncServerKeyStoreDAO;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

/**
 * The JDBC-based DAO implementation for the message security manager's key table.
 */
public class SyncServerKeyStoreJdbc extends BaseJdbcDao implements SyncServerKeyStoreDAO
	{
	private String tableName;
	private String getKeysStmt;
	private String persistKeysStmt;
	private String deleteKeysStmt;
	private String getServerId;
	private String persistServerId;
	
	/**
	 * Stays null until setMessageSecurityManager is called; decoding stored keys and creating a
	 * server id both dereference it.
	 */
	private MessageSecurityManager msm = null;
	
	@Override
	protected void init()
		{
		tableName = MessageSecurityManager.class.getAnnotation(Table.class).name();
		
		getKeysStmt = new StringBuilder("SELECT PUBLIC_KEY, PRIVATE_KEY ")
			.append("FROM ")
			.append(tableName)
			.append(" WHERE SERVER_ID = ?")
			.toString();
	
		persistKeysStmt = new StringBuilder()
			.append("INSERT INTO ")
			.append(tableName)
			.append(" (PUBLIC_KEY, PRIVATE_KEY, SERVER_ID) VALUES (?, ?, ?)")
			.toString();
	
		deleteKeysStmt = new StringBuilder()
			.append("DELETE FROM ")
			.append(tableName)
			.append(" WHERE SERVER_ID = ?")
			.toString();
	
		getServerId = new StringBuilder()
			.append("SELECT SERVER_ID FROM ")
			.append(tableName)
			.toString();
	
		persistServerId = new StringBuilder()
			.append("INSERT INTO ")
			.append(tableName)
			.append("(SERVER_ID) VALUES (?)")
			.toString();
		}
	
	public void persistKeyPair(String serverId, KeyPair keys)
		{
		byte[] privateKey = keys.getPrivate().getEncoded();
		byte[] publicKey  = keys.getPublic().getEncoded();
		
		Connection con = null;
		PreparedStatement getBlobPs = null;
		PreparedStatement updateBlobPs = null;
		PreparedStatement deletePs = null;
		try
			{
			con = getConnection();
			// Delete and insert share one transaction, so a failure after the delete is rolled
			// back and the old row stays in place.
			con.setAutoCommit(false);
			deletePs = con.prepareStatement(deleteKeysStmt);
			deletePs.setString(1, serverId);
			deletePs.executeUpdate();
			
			// now, insert the new row, filling in the BLOB information
			updateBlobPs = con.prepareStatement(persistKeysStmt);
			// fill in the key information
			updateBlobPs.setBinaryStream(1, new ByteArrayInputStream(publicKey), publicKey.length);
			updateBlobPs.setBinaryStream(2, new ByteArrayInputStream(privateKey), privateKey.length);
			updateBlobPs.setString(3, serverId);
			updateBlobPs.executeUpdate();
			con.commit();
			}
		catch(SQLException sqe)
			{
			// If the rollback itself fails, that exception is thrown in place of the original one.
			try
				{
				if(con != null)
					con.rollback();
				}
			catch(SQLException e)
				{
				throw new SynchronizationServiceRuntimeException(e);
				}
			throw new SynchronizationServiceRuntimeException(sqe);
			}
		finally
			{
			try
				{
				if(con != null)
					{
					// Autocommit is restored before the connection is released so that later users
					// of the connection do not inherit manual commit mode.
					con.setAutoCommit(true);
					releaseConnection(con, updateBlobPs, getBlobPs, deletePs);
					}
				}
			catch(SQLException e)
				{
				throw new SynchronizationServiceRuntimeException(e);
				}
			}
		}
	
	public KeyPair getKeyPair(String serverId)
		{
		PublicKey pubKey = null;
		PrivateKey privKey = null;
		byte[] publicBytes = null;
		byte[] privateBytes = null;
		
		try
			{
			Connection con = getConnection();
			PreparedStatement getKeysPs = null;
			try
				{
				getKeysPs = con.prepareStatement(getKeysStmt);
				getKeysPs.setString(1, serverId);
				ResultSet rs = getKeysPs.executeQuery();
				
				// Returns null when no row exists for the id; more than one row for the same id is
				// treated as an error.
				if(rs.next())
					{
					publicBytes = rs.getBytes(1);
					privateBytes = rs.getBytes(2);
					// check that there's only one...
					if(rs.next())
						throw new SynchronizationServiceRuntimeException(
								"Multiple rows returned from query to " +
								"fetch transmitting node URL!"
						); 
					}
				else
					return null;
				}
			finally
				{
				closeStatement(getKeysPs);
				releaseConnection(con);
				}
			}
		catch(SQLException sqe)
			{
			throw new SynchronizationServiceRuntimeException(sqe);
			}
		
		// do we have any bytes to reconstitute?
		if(publicBytes != null && privateBytes != null)
			{
			EncodedKeySpec spec = null;
			try
				{
				// Each spec class must have a public constructor taking the encoded bytes. Both
				// keys go through the same KeyFactory, and any reflective or key-spec failure is
				// wrapped.
				Constructor<? extends EncodedKeySpec> constructor = 
					msm.getPrivateKeyEncodingSpec().getConstructor(byte[].class);
				KeyFactory factory = msm.getKeyFactory();
				spec = constructor.newInstance(privateBytes);
				privKey = factory.generatePrivate(spec);
				
				constructor = msm.getPublicKeyEncodingSpec().getConstructor(byte[].class);
				spec = constructor.newInstance(publicBytes);
				pubKey = factory.generatePublic(spec);
				}
			catch(Exception e)
				{
				throw new SynchronizationServiceRuntimeException(e);
				}
			return new KeyPair(pubKey, privKey);
			}
		// no public and/or private bytes
		return null;
		}
	
	public void setMessageSecurityManager(MessageSecurityManager msm)
		{
		this.msm = msm;
		}
	
	/**
	 * Synchronized so that concurrent calls on this instance cannot both find the table empty and
	 * both insert. It returns the stored id, or else stores and returns msm's configured id, or a
	 * random UUID when none is configured.
	 */
	public synchronized String getServerId()
		{
		String serverId = null;
		try
			{
			Connection con = getConnection();
			PreparedStatement getServerIdPs = null;
			PreparedStatement insertServerIdPs = null;
			try
				{
				getServerIdPs = con.prepareStatement(getServerId);
				ResultSet rs = getServerIdPs.executeQuery();
				if(rs.next())
					{
					serverId = rs.getString(1);
					if(rs.next())
						throw new SynchronizationServiceRuntimeException(
								"Database contains " +
								"multiple server identifiers!"
								);
					}
				else
					{
					String configuredServerId = msm.getConfiguredServerId();
					serverId = 
						configuredServerId == null ?
						UUID.randomUUID().toString() :
						configuredServerId;
						
					insertServerIdPs = con.prepareStatement(persistServerId);
					insertServerIdPs.setString(1, serverId);
					insertServerIdPs.executeUpdate();
					}
				}
			finally
				{
				releaseConnection(con, insertServerIdPs, getServerIdPs);
				}
			}
		catch(SQLException sqe)
			{
			throw new SynchronizationServiceRuntimeException(sqe);
			}
		
		// Reaching the exception requires a stored row whose SERVER_ID is null.
		if(serverId != null)
			return serverId;
		else
			throw new SynchronizationServiceRuntimeException(
					"Could not generate a unique server identifier!"
					);
		}

	/**
	 * Removes any key row for the id; a missing row is not an error.
	 */
	public synchronized void dropKeyPair(String serverId)
		{
		try
			{
			PreparedStatement deletePs = null;
			Connection con = null;
			try
				{
				con = getConnection();
				deletePs = con.prepareStatement(deleteKeysStmt);
				deletePs.setString(1, serverId);
				deletePs.executeUpdate();
				}
			finally
				{
				closeStatement(deletePs);
				releaseConnection(con);
				}
			}
		catch(SQLException sqe)
			{
			throw new SynchronizationServiceRuntimeException(sqe);
			}
		}	
	}
