/*
 * Holds the server's key pair and the algorithm and provider settings used to build key
 * generators, key factories and signatures. validateServerId compares a caller's server identifier
 * with the one stored through the DAO and with any configured identifier, drops the stored pair on
 * a mismatch, then calls initialize, which loads the stored pair or generates and persists a new
 * one. The key getters throw IllegalStateException until initialize has finished. The DAO must be
 * set through setSyncServerKeyStoreDao before validateServerId runs.
 */
package com.melnenix.sync.server;

import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.common.dataAccess.Table;
import com.melnenix.sync.server.dataAccess.SyncServerKeyStoreDAO;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.EncodedKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Table(name = "SYNC_KEYSTORE")
public class MessageSecurityManager {

	private KeyPairGenerator keyGenerator;
	private String serverId;

	private volatile PublicKey publicKey;
	private volatile PrivateKey privateKey;

	private String keygenAlg = "DSA";
	private String keygenProvider = null;
	private Class<? extends EncodedKeySpec> privateKeyEncodingSpec = PKCS8EncodedKeySpec.class;
	private Class<? extends EncodedKeySpec> publicKeyEncodingSpec = X509EncodedKeySpec.class;
	private String sigAlg = "SHA1withDSA";
	private String sigAlgProvider = null;
	private int keySize = 1024;

	/**
	 * Set false at the start of initialize and true only after both keys are assigned, so the
	 * getters reject calls while a reload is in progress.
	 */
	private volatile boolean keysAvailable = false;

	private SyncServerKeyStoreDAO dao;
	private String configuredServerId = null;

	private static final Logger LOG = LoggerFactory
			.getLogger(MessageSecurityManager.class);

	public PublicKey getPublicKey() {

		if (!keysAvailable)
			throwNotInitializedException();

		return publicKey;
	}

	public PrivateKey getPrivateKey() {

		if (!keysAvailable)
			throwNotInitializedException();

		return privateKey;
	}

	private void throwNotInitializedException() {

		throw new IllegalStateException(getClass().getSimpleName()
				.concat(" must be initialized before fetching keys."));
	}

	private synchronized void initialize() {

		keysAvailable = false;

		// Clearing the cached identifier makes getServerId read it again from the DAO, so a pair
		// recreated under a new identifier is looked up and stored under that identifier.
		serverId = null;
		publicKey = null;
		privateKey = null;

		KeyPair keys = dao.getKeyPair(getServerId());

		// A null result from the DAO means nothing is stored for this identifier, so a fresh pair
		// is generated and persisted.
		if (null != keys) {

			privateKey = keys.getPrivate();
			publicKey = keys.getPublic();

		} else {

			try {
				keyGenerator = getKeyPairGenerator();
			} catch (NoSuchAlgorithmException e) {
				throw new SynchronizationServiceRuntimeException(
						"Unable to generate public/private keys.", e);
			} catch (NoSuchProviderException e) {
				throw new SynchronizationServiceRuntimeException(
						"Unable to generate public/private keys.", e);
			}

			SecureRandom random = new SecureRandom();
			// With the defaults this produces a 1024-bit DSA pair.
			keyGenerator.initialize(getKeySize(), random);

			keys = keyGenerator.generateKeyPair();
			privateKey = keys.getPrivate();
			publicKey = keys.getPublic();

			// getServerId returns the value cached by the lookup above, so the pair is persisted
			// under the same identifier it was looked up under.
			dao.persistKeyPair(getServerId(), keys);
		}

		keysAvailable = true;
	}

	public String getConfiguredServerId() {

		return configuredServerId;
	}

	public void setConfiguredServerId(String serverId) {

		configuredServerId = serverId;
	}

	private KeyPairGenerator getKeyPairGenerator()
			throws NoSuchAlgorithmException, NoSuchProviderException {

		String provider = getKeygenProvider();
		KeyPairGenerator keyGenerator = null;

		if (null == provider) {

			keyGenerator = KeyPairGenerator.getInstance(getKeygenAlgorithm());
			// When no provider is configured, the name of the provider the platform picked is
			// recorded, so later generator and key factory lookups ask for it by name.
			setKeygenProvider(keyGenerator.getProvider().getName());
		} else
			keyGenerator = KeyPairGenerator.getInstance(getKeygenAlgorithm(),
					provider);

		return keyGenerator;
	}

	public KeyFactory getKeyFactory() throws NoSuchAlgorithmException,
			NoSuchProviderException {

		String provider = getKeygenProvider();
		KeyFactory f = null;
		if (null == provider) {

			f = KeyFactory.getInstance(getKeygenAlgorithm());
			setKeygenProvider(f.getProvider().getName());
		} else
			f = KeyFactory.getInstance(getKeygenAlgorithm(), provider);

		return f;
	}

	public void setKeygenAlgorithm(String alg) {
		keygenAlg = alg;
	}

	public String getKeygenAlgorithm() {
		return keygenAlg;
	}

	public void setPrivateKeyEncodingSpec(
			Class<? extends EncodedKeySpec> spec) {
		privateKeyEncodingSpec = spec;
	}

	public Class<? extends EncodedKeySpec> getPrivateKeyEncodingSpec() {
		return privateKeyEncodingSpec;
	}

	public void setPublicKeyEncodingSpec(
			Class<? extends EncodedKeySpec> spec) {
		publicKeyEncodingSpec = spec;
	}

	public Class<? extends EncodedKeySpec> getPublicKeyEncodingSpec() {
		return publicKeyEncodingSpec;
	}

	public void setKeygenProvider(String provider) {
		keygenProvider = provider;
	}

	public String getKeygenProvider() {
		return keygenProvider;
	}

	public void setKeySize(int size) {
		keySize = size;
	}

	public int getKeySize() {
		return keySize;
	}

	public String getServerId() {

		if (serverId == null)
			serverId = dao.getServerId();

		return serverId;
	}

	public void setSyncServerKeyStoreDao(SyncServerKeyStoreDAO dao) {
		this.dao = dao;
		// Gives the DAO a reference back to this manager.
		this.dao.setMessageSecurityManager(this);
	}

	public Signature getSignature() throws NoSuchAlgorithmException,
			NoSuchProviderException {

		String provider = getSignatureProvider();
		Signature sig = null;
		if (null == provider) {

			sig = Signature.getInstance(sigAlg);
			// Recording the provider also narrows isValidSignature: after this, signatures from
			// any other provider are rejected.
			setSignatureAlgorithmProvider(sig.getProvider().getName());
		} else
			sig = Signature.getInstance(sigAlg, provider);

		return sig;
	}

	public String getSignatureAlgorithm() {
		return sigAlg;
	}

	public void setSignatureAlgorithm(String alg) {
		sigAlg = alg;
	}

	public String getSignatureProvider() {
		return sigAlgProvider;
	}

	public void setSignatureAlgorithmProvider(String provider) {
		sigAlgProvider = provider;
	}

	/**
	 * Checks only the algorithm name and, if a provider is recorded, the provider name; no data is
	 * verified. For example, with SHA1withDSA and no recorded provider, a SHA1withDSA signature
	 * from any provider passes.
	 */
	public boolean isValidSignature(Signature testSig) {

		if (null == testSig)
			return false;

		String testAlg = testSig.getAlgorithm();
		String testProvider = testSig.getProvider().getName();

		if (!sigAlg.equals(testAlg))
			return false;

		if (sigAlgProvider != null && !sigAlgProvider.equals(testProvider))
			return false;

		return true;
	}

	synchronized String validateServerId(String localServerId) {

		String persistedServerId = dao.getServerId();

		// A new key is needed if the local identifier is null, differs from the persisted one, or
		// differs from a configured one. For example, local "A", persisted "A", configured "B"
		// regenerates.
		boolean doGenerateNewKey = ((localServerId == null)
				|| (!localServerId.equals(persistedServerId)) || ((configuredServerId != null) && (!configuredServerId
				.equals(localServerId))));

		// Things don't match
		if (doGenerateNewKey) {

			LOG.info("Unrecognized server identifier.  Will regenerate keystore.");

			// The old pair is dropped only when an identifier is stored.
			if (null != persistedServerId)
				dao.dropKeyPair(persistedServerId);
		}

		initialize();

		if (doGenerateNewKey) {

			// After initialize, this is the identifier the DAO now reports, which may differ from
			// the caller's.
			persistedServerId = getServerId();

			LOG.info("New server identifier generated.  Was: ["
					+ localServerId + "]  Is: ["
					+ persistedServerId + "]");
		}

		return persistedServerId;
	}
}
