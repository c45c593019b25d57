package com.melnenix.sync.server.cache;

import java.util.Date;

/**
 * JMX interface for the {@link EhcacheDtoCacheProvider},
 * so it can be managed while at runtime.
 *
 */
public interface EhcacheDtoCacheProviderMBean extends AbstractDtoCacheMBean {

	/**
	 * Returns the maximum elements in this cache (default is 500)
	 */
	int getMaxElementsInMemory();
	/**
	 * Returns the # of seconds to wait until checking for expired items in the disk-backed cache.
	 */
	long getDiskExpiryThreadIntervalSeconds();
	/**
	 * If true, cache will be preserved across restarts of the vm.
	 */
	boolean isDiskPersistent();
	/**
	 * Returns how many seconds after an item is last used that it
	 * will be evicted from the cache.
	 */
	long getTimeToIdle();
	/**
	 * Returns how many seconds an item can be in the cache before it is evicted.
	 */
	long getTimeToLive();
	/**
	 * If true items put in the cache will NEVER expire.
	 */
	boolean isEternal();
	/**
	 * If true, when the in-memory cache is full, the overflow
	 * to disk will occur.  If false, the oldest Nth items will be
	 * evicted.  Default is false.
	 */
	boolean isOverflowToDisk();
	/**
	 * returns a description of the accuracy of the cache statistics
	 */
	String getStatisticsAccuracyDescription();

	/**
	 * returns a count of how many times cache entries were retrieved from disk
	 */
	long getOnDiskHits();

	/**
	 * returns number of items stored in the cache
	 */
	long getObjectCount();

	/**
	 * returns a count of how many times cache entries were retrieved from memory
	 */
	long getInMemoryHits();

	/**
	 * returns the number of cache items which have been removed because
	 * the cache max items is full or they expired.
	 */
	long getEvictionCount();

	/**
	 * returns the time, in milliseconds, which a cache 'get'
	 * operation (a hit or miss) takes presently.
	 */
	float getAverageGetTime();

	/**
	 * Returns the date the statistics were started or last cleared.
	 * 
	 * @return date statistics started, or null if not initialized
	 */
	Date getStatisticsStartTime();

	/**
	 * Resets all counters in the provider to 0/null.
	 */
	void clearStatistics();
}
