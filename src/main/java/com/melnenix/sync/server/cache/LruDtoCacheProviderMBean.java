package com.melnenix.sync.server.cache;

/**
 * JMX interface to the {@link LruDtoCacheProvider},
 * so that it can be managed at runtime.
 */
public interface LruDtoCacheProviderMBean extends AbstractDtoCacheMBean {

	/** {@inheritDoc} */
	long getTimeToLive();

	/**
	 * Returns the maximum second level size of the DTO cache.
	 */
	int getMaxSecondLevelSize();

	/**
	 * Returns the max size of the cache, not the deep size.
	 */
	int getMaxSize();

	/**
	 * returns the total number of evictions that have occurred.
	 */
	long getEvictions();

	/**
	 * returns the number of master objects in the cache.
	 */
	int getCacheSize();

	/**
	 * returns the total number of objects in the cache.
	 * includes detail objects in the cache as well
	 */
	int getCacheDeepSize();
}
