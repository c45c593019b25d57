package com.melnenix.sync.server.cache;

/**
 * A generic interface that defines getting/setting operations 
 * for a data transfer object cache (DTO cache).
 */
public interface DtoCache
{

    /**
     * Returns the cached object if it exists, or loads it using the
     * given loader.
     * @param key the key to use to retrieve the object from the cache.
     * @param loader the {@link DtoCacheLoader} to load the object if it does not exist in the cache.
     * @return returns the cached object (if it exists), or the loaded object.
     */
    public abstract Object fetch(DtoCacheKey key, DtoCacheLoader loader);

    /**
     * Returns the cached object if it exists, or null.
     * @param key the key to use to retrieve the object from the cache.
     * @return returns the cached object (if it exists), or null.
     */
    public abstract Object fetch(DtoCacheKey key);

    /**
     * Evicts (removes) the specified object from the underlying cache.
     * @param key the key to use to evict the object from the cache.
     */
    public abstract void evict(DtoCacheKey key);

    /**
     * Clears the underlying object cache.
     */
    public abstract void clear();

    /**
     * Returns true if the cache contains an object associated with the key, 
     * false otherwise.
     * @param key the key to use to check for an object in the cache.
     * @return true if the cache contains an object associated with the key, 
     * false otherwise.
     */
    public abstract boolean containsKey(DtoCacheKey key);

    /**
     * Sets the {@link DsfTransactionSynchronizationRegistry} object to use with this instance.
     * @param txSynchronizationRegistry the registry to bind to this instance.
     */
    public void setTxSynchronizationRegistry(
        DsfTransactionSynchronizationRegistry txSynchronizationRegistry);

    /**
     * Retrieves the {@link DsfTransactionSynchronizationRegistry} associated with this instance.
     * @return the {@link DsfTransactionSynchronizationRegistry} associated with this instance.
     */
    public Object getTxSynchronizationRegistry();

}
