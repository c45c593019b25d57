package com.melnenix.sync.server.cache;

import java.util.Date;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An in-memory DtoCache implementation backed by Ehcache.
 *
 * Initialization always fails, because this provider is not supported.
 */
public class EhcacheDtoCacheProvider implements DtoCache, EhcacheDtoCacheProviderMBean {

	// Inner state.
	private Ehcache cache;
	private boolean disabled = false;
	private boolean initialized = false;
	private Date statisticsStartTime;

	// Config
	private String name;
	private int maxElementsInMemory = 500;
	private boolean overflowToDisk = false;
	private boolean eternal = false;
	private long timeToLive = 120L;
	/**
	 * Takes the value of timeToLive when the field is set, so it defaults to 120. Calling
	 * setTimeToLive later does not change it.
	 */
	private long timeToIdle = timeToLive;
	private boolean diskPersistent = false;
	private long diskExpiryThreadIntervalSeconds;

	private static final Logger LOG = LoggerFactory.getLogger(EhcacheDtoCacheProvider.class); 

	/**
	 * Default no-arg constructor.
	 */
	public EhcacheDtoCacheProvider() {
		return;
	}

	/**
	 * Creates and initializes this provider with the given name.
	 *
	 * @param name  The name of the provider.
	 */
	public EhcacheDtoCacheProvider(final String name) {
		// The name must be set before init(), because init() rejects a null name and setName is
		// ignored once the provider is initialized.
		this.setName(name);
		this.init();
		return;
	}

	/**
	 * Initializes the underlying cache structures with
	 * the instance's config.
	 */
	public final synchronized void init() {
		// This guard runs the body only once. Any later call returns without doing anything and
		// without throwing.
		if (!this.initialized) {

			if (this.name == null) {
				throw new IllegalArgumentException("Name may not be null.");
			}

			CacheManager manager = CacheManager.getInstance();
			Cache c = new Cache(this.name,this.maxElementsInMemory,this.overflowToDisk,
					this.eternal,this.timeToLive,this.timeToIdle,this.diskPersistent,this.diskExpiryThreadIntervalSeconds);
			// The cache is registered with the process-wide CacheManager under this.name. The
			// provider then reads it back by name and works on the instance the manager holds, not
			// on the local object.
			manager.addCache(c);
			// Statistics are counted from the moment the cache is created. clearStatistics()
			// resets this time.
			this.statisticsStartTime = new Date();
			this.cache = manager.getEhcache(this.name);
			// The cache is initialised only when the manager has not already done so. This avoids
			// initialising the same cache twice.
			if (this.cache.getStatus() == Status.STATUS_UNINITIALISED) {
				this.cache.initialise();
			}
			// This is set before the exception below. After a failed init() every setter is
			// refused and a second init() returns without throwing.
			this.initialized = true;
			throw new RuntimeException("Ehcache provider not supported.");
		}
	}

	/** {@inheritDoc} */
	public Object fetch(final DtoCacheKey key, DtoCacheLoader loader) {
		this.checkKey(key);

		// always load, then store in cache unless disabled
		Object dto = loader.load();
		// A null DTO throws before anything is stored, so the cache never holds a null value.
		this.checkDto(dto);
		if (!this.disabled) {
			this.cache.put(new Element(key,dto));
		}
		return dto;
	}

	/** {@inheritDoc} */
	public Object fetch(final DtoCacheKey key) {
		this.checkKey(key);
		Object dto = null;
		// When the cache is disabled, this is reported as a miss without touching the cache.
		if (!this.disabled) {
			Element e = this.cache.get(key);
			if (e != null) {
				dto = e.getObjectValue();
			}
		}
		return dto;
	}

	/** {@inheritDoc} */
	public void evict(final DtoCacheKey key) {
		this.checkKey(key);
		// Eviction ignores the disabled flag, so entries can still be removed while the cache is
		// disabled.
		this.cache.remove(key);
		return;
	}

	private void checkKey(final DtoCacheKey key) {
		if (key == null) {
			throw new IllegalArgumentException("Key may not be null.");
		}
	}
	private void checkDto(final Object dto) {
		if (dto == null) {
			throw new IllegalArgumentException("DTO may not be null.");
		}
	}

	/** {@inheritDoc} */
	public void clear() {
		Status status = this.cache.getStatus();
		// In any status other than alive this does nothing and does not throw.
		if (status == Status.STATUS_ALIVE) {
			this.cache.removeAll();
		}
		return;
	}

	/**
	 * Sets the name of this cache.
	 *
	 * @param inName Cache name.
	 */
	public void setName(final String inName) {
		// All setters go through canSet. After initialization the change is dropped and a warning
		// is logged.
		if (this.canSet("Name")) {
			this.name = inName;
		}
		return;
	}

	/** {@inheritDoc} */
	public String getName() {
		return this.name;
	}

	/** {@inheritDoc} */
	public long getHits() {
		return this.cache.getStatistics().getCacheHits();
	}

	/** {@inheritDoc} */
	public long getMisses() {
		return this.cache.getStatistics().getCacheMisses();
	}

	/** {@inheritDoc} */
	public double getHitRatio() {
		double hits = this.getHits();
		double misses = this.getMisses();
		return hits + misses == 0 ? 0 : hits/(hits + misses);
	}

	/** {@inheritDoc} */
	public float getAverageGetTime() {
		return this.cache.getStatistics().getAverageGetTime();
	}

	/** {@inheritDoc} */
	public long getEvictionCount() {
		return this.cache.getStatistics().getEvictionCount();
	}

	/** {@inheritDoc} */
	public long getInMemoryHits() {
		return this.cache.getStatistics().getInMemoryHits();
	}

	/** {@inheritDoc} */
	public long getObjectCount() {
		return this.cache.getStatistics().getObjectCount();
	}

	/** {@inheritDoc} */
	public long getOnDiskHits() {
		return this.cache.getStatistics().getOnDiskHits();
	}

	/** {@inheritDoc} */
	public String getStatisticsAccuracyDescription() {
		return this.cache.getStatistics().getStatisticsAccuracyDescription();
	}

	/** {@inheritDoc} */
	public void disable() {
		this.disabled = true;
		return;
	}

	/** {@inheritDoc} */
	public void enable() {
		this.disabled = false;
	}

	/** {@inheritDoc} */
	public boolean isEnabled() {
		return !this.disabled;
	}

	/** {@inheritDoc} */
	public int getMaxElementsInMemory() {
		return this.maxElementsInMemory;
	}
	/**
	 * Sets the maximum elements in this cache (default is 500)
	 *
	 * @param max Maximum items to cache
	 */
	public void setMaxElementsInMemory(final int max) {
		if (this.canSet("MaxElementsInMemory")) {
			this.maxElementsInMemory = max;
		}
		return;
	}
	/** {@inheritDoc} */
	public boolean isOverflowToDisk() {
		return this.overflowToDisk;
	}
	/**
	 * If true, when the in-memory cache is full, the overflow
	 * to disk will occur.  If false, the oldest Nth items will be
	 * evicted.  Default is false.
	 *
	 * @param b true if Ehcache can store cache items on disk, false otherwise
	 */
	public void setOverflowToDisk(final boolean b) {
		if (this.canSet("OverflowToDisk")) {
			this.overflowToDisk = b;
		}
		return;
	}
	/** {@inheritDoc} */
	public boolean isEternal() {
		return this.eternal;
	}
	/**
	 * If true items put in the cache will NEVER expire.  If
	 * true, then there is no need to set TTL or TTI settings).
	 *
	 * @param b true to keep items in cache forever
	 */
	public void setEternal(final boolean b) {
		if (this.canSet("Eternal")) {
			this.eternal = b;
		}
		return;
	}
	/** {@inheritDoc} */
	public long getTimeToLive() {
		return this.timeToLive;
	}
	/**
	 * How many seconds an item can be in the cache before it is evicted.
	 *
	 * @param l # of seconds to cache before evicting them
	 */
	public void setTimeToLive(final long l) {
		if (this.canSet("TimeToLive")) {
			this.timeToLive = l;
		}
		return;
	}
	/** {@inheritDoc} */
	public long getTimeToIdle() {
		return this.timeToIdle;
	}
	/**
	 * How many seconds after an item is last used that it
	 * will be evicted from the cache.
	 *
	 * @param l # of seconds until items are evicted because they are idle
	 */
	public void setTimeToIdle(final long l) {
		if (this.canSet("TimeToIdle")) {
			this.timeToIdle = l;
		}
		return;
	}
	/** {@inheritDoc} */
	public boolean isDiskPersistent() {
		return this.diskPersistent;
	}
	/**
	 * If true, cache will be preserved across restarts of the vm.
	 *
	 * @param b true to persist the cache on disk
	 */
	public void setDiskPersistent(final boolean b) {
		if (this.canSet("DiskPersistent")) {
			this.diskPersistent = b;
		}
		return;
	}
	/** {@inheritDoc} */
	public long getDiskExpiryThreadIntervalSeconds() {
		return this.diskExpiryThreadIntervalSeconds;
	}
	/**
	 * # of seconds to wait until checking for expired items in the disk-backed cache.
	 *
	 * @param l seconds
	 */
	public void setDiskExpiryThreadIntervalSeconds(final long l) {
		if (this.canSet("DiskExpiryThreadIntervalSeconds")) {
			this.diskExpiryThreadIntervalSeconds = l;
		}
		return;
	}

	/**
	 * The property name appears only in the warning text. It does not select which field is set.
	 */
	private boolean canSet(final String propertyName) {
		if (this.initialized) {
			LOG.warn(new StringBuilder("Unable to set [").append(propertyName)
					.append("] after initialization.").toString());
			return false;
		}
		return true;
	}

	/** {@inheritDoc} */
	public Date getStatisticsStartTime() {
		return this.statisticsStartTime;
	}

	/** {@inheritDoc} */
	public void clearStatistics() {
		this.cache.getStatistics().clearStatistics();
		// The start time is restarted together with the counters, so both describe the same
		// period.
		this.statisticsStartTime = new Date();
		return;
	}

	/** {@inheritDoc} */
	public boolean containsKey(DtoCacheKey key) {
		// getQuiet reads the entry without updating hit and miss statistics or access time, so
		// checking for a key does not skew the figures.
		if (this.cache.getQuiet(key) != null) {
			return true;
		}
		return false;
	}

	/** {@inheritDoc} */
	public void setTxSynchronizationRegistry(DsfTransactionSynchronizationRegistry txSynchronizationRegistry) {}

	/** {@inheritDoc} */
	public Object getTxSynchronizationRegistry() {return null;}
}
