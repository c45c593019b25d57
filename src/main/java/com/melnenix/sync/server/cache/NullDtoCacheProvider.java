package com.melnenix.sync.server.cache;

/**
 * A {@link com.melnenix.sync.server.cache.DtoCache} implementation
 * that caches nothing, so it always misses.
 *
 */
public class NullDtoCacheProvider implements DtoCache, NullDtoCacheProviderMBean {

	private String name;
	private boolean enabled = true;
	private long misses = 0;

	public NullDtoCacheProvider() {
		// With no name given, the default is Object.toString(), which is unique to this instance.
		this.name = this.toString();
	}

	public NullDtoCacheProvider(String name) {
		this.name = name;
	}

	@Override
	public Object fetch(final DtoCacheKey key, DtoCacheLoader loader) {
		// Both a key and a loader are required, even though nothing is stored.
		if (key == null || loader == null) {
			throw new IllegalArgumentException("Cannot specify a null key or dto.");
		}
		// Every fetch counts as a miss, and the enabled flag does not change this behaviour.
		this.misses++;
		return loader.load();
	}

	@Override
	public Object fetch(final DtoCacheKey key) {
		if (key == null) {
			throw new IllegalArgumentException("Cannot specify a null key.");
		}
		this.misses++;
		// Always returns null, because nothing is ever cached.
		return null;
	}

	@Override
	public void evict(DtoCacheKey key) {
		return;
	}

	@Override
	public void clear() {
		return;
	}

	/**
	 * Sets the name of this DTO cache.
	 * @param name The name of this cache.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/** {@inheritDoc} */
	public String getName() {
		return this.name;
	}

	/**
	 * Returns 0, because the cache never stores any DTOs.
	 */
	public long getHits() {
		return 0;
	}

	@Override
	public long getMisses() {
		return this.misses;
	}

	/**
	 * Returns 0, because the cache never stores any DTOs.
	 */
	public double getHitRatio() {
		// The value is constant because the hit count is always zero.
		return 0;
	}

	/**
	 * Marks the cache as disabled.
	 */
	public void disable() {
		this.enabled = false;
	}

	/** Marks the cache as enabled. */
	public void enable() {
		this.enabled = true;
	}

	/** {@inheritDoc} */
	public boolean isEnabled() {
		return this.enabled;
	}

	/** {@inheritDoc} */
	public boolean containsKey(DtoCacheKey key) { return false; }

	@Override
	public void setTxSynchronizationRegistry(DsfTransactionSynchronizationRegistry txSynchronizations) {return;}

	@Override
	public Object getTxSynchronizationRegistry() {return null;}
}
