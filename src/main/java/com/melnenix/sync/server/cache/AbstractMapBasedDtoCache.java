package com.melnenix.sync.server.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.map.LRUMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple abstract DTO cache that is backed by a two-level Map.  The first-level cache is not bounded,
 * however the second-level cache is bounded.
 */
abstract public class AbstractMapBasedDtoCache implements DtoCache
{

    /**
     * First-level cache to look up entries and associated references to second-level cache for operation arguments.
     */
    protected Map<DtoCacheKey, CacheEntry<Map<DtoCacheKey, CacheEntry<Object>>>> cache;

    /**
     * The longest duration, in milliseconds, for which an entry can survive in the cache without being accessed.
     */
    private long ttl = 120 * 1000L; // 2 minutes

    /**
     * The maximum size of the top-level cache.
     */
    private int maxSize = 500;

    /**
     * The maximum size of the sub-caches.
     */
    private int maxSecondLevelSize = 10;

    /**
     * The name to associate with the cache.
     */
    final protected String cacheName;

    /**
     * Whether or not the cache has been initialized.
     */
    private volatile boolean initialized = false;

    /**
     * The last time that the cache was accessed.
     */
    private volatile long lastAccessTime = -1L;

    /**
     * Tracks the number of cache hits.
     */
    private final AtomicLong hitCounter = new AtomicLong(0);

    /**
     * Tracks the number of cache misses.
     */
    private final AtomicLong missCounter = new AtomicLong(0);

    /**
     * Tracks the number of cache evictions.
     */
    private final AtomicLong evictionCounter = new AtomicLong(0);

    /**
     * Whether caching is currently enabled.
     */
    private volatile boolean isEnabled = true;

    /**
     * Transaction manager for keeping track of multi-operation calls to this class to avoid deadlock.
     */
    private final DtoCacheTxManager txMan = new DtoCacheTxManager();

    /**
     * The synchronization registry that holds references to transactional resources.
     */
    private DsfTransactionSynchronizationRegistry syncReg;

    /**
     * Performs logging for the AbstractMapBasedDtoCache object.
     */
    private static final Logger LOG = LoggerFactory.getLogger(AbstractMapBasedDtoCache.class);

    /**
     * Constructs a new instance.
     * @param name the name to associate with this instance.
     */
    public AbstractMapBasedDtoCache(String name)
    {
        this.cacheName = name;
    }

    /**
     * Initializes this instance.
     */
    synchronized public void init()
    {
        // Once initialized is set, setMaxSize, setMaxSecondLevelSize and setTimeToLive refuse to
        // change anything, so they must be configured before init. Repeated calls keep the first
        // map.
        if (!this.initialized)
        {
            // The cache field stays null until init runs, and fetch, evict, clear and the size
            // methods all dereference it, so init must come before any use.
            this.cache = this.getMap();
        }
        this.initialized = true;
    }

    /**
     * Called once, from init while holding this instance's monitor, to supply the first-level map.
     */
    protected abstract Map<DtoCacheKey, CacheEntry<Map<DtoCacheKey, CacheEntry<Object>>>> getMap();

    /**
     * Fetches an object from the cache, or if it does not exist, loads it from the loader.
     * @param key the cache key to use to lookup the object.
     * @param loader the loader to use to retrieve an object if it does not exist in the cache.
     * @return the cached object.
     */
    @SuppressWarnings("unchecked")
	public Object fetch(DtoCacheKey key, DtoCacheLoader loader)
    {
        // A miss here is already counted, so a loaded value costs exactly one miss. A cached null
        // cannot be told apart from a miss, so a loader that returns null runs on every call.
        Object o = this.fetch(key);
        if (o == null)
        {
            if (this.isEnabled)
            {
                // Locks exist only for top-level keys because the transaction manager rejects keys
                // with arguments. Every variant of one type and ID therefore shares this lock.
                DtoCacheKey topKey = key.getTopLevelKey();

                // takes the lock for the topKey.
                this.txMan.getWriteLock(topKey);
                // The write lock is held across loader.load(), so readers and writers of any key
                // with this type and ID block until the load ends. Another thread may have loaded
                // the same key after the miss above; this path loads again and overwrites it.
                try
                {
                    CacheEntry<Map<DtoCacheKey, CacheEntry<Object>>> subCacheEntry = null;
                    if (this.cache.containsKey(topKey))
                    {
                        subCacheEntry = this.cache.get(topKey);
                    }
    
                    if (subCacheEntry == null)
                    {
                        // The sub-cache is synchronized because readers holding only the shared
                        // read lock still change it. A get on an LRUMap reorders entries, and
                        // expired entries are removed under the read lock.
                        subCacheEntry = new CacheEntry<Map<DtoCacheKey, CacheEntry<Object>>>(Collections
                                .synchronizedMap(new LRUMap(this.maxSecondLevelSize)));
                    }
                    else
                    {
                        subCacheEntry.lastAccessed = System.currentTimeMillis();
                    }
    
                    // Load the DTO object.
                    final Object loaded = loader.load();
                    // A top-level key also stores its value in its own sub-cache, under itself.
                    // The outer put is needed for a newly created sub-cache.
                    subCacheEntry.entry.put(key, new CacheEntry<Object>(loaded));
                    this.cache.put(topKey, subCacheEntry);
    
                    this.updateLastAccessTime();
                    return loaded;
                }
                finally
                {
                    this.txMan.releaseWriteLock(topKey);
                }
            }
            else
            {
                // Cache is disabled, so simply load/return the object.
                return loader.load();
            }
        }
        return o;
    }

    /**
     * Fetches a cached object, or null if it does not exist in the cache.
     * @param key the key used to lookup the cached object.
     * @return the cached value, or null if it does not exist in the cache.
     */
    public Object fetch(DtoCacheKey key)
    {
        // While disabled nothing is read, and every call counts as a miss.
        if (this.isEnabled)
        {
            final DtoCacheKey topKey = key.getTopLevelKey();
            this.txMan.getReadLock(topKey);
    
            try
            {
                this.updateLastAccessTime();
                CacheEntry<Map<DtoCacheKey, CacheEntry<Object>>> subCacheEntry = this.cache.get(topKey);
                if (subCacheEntry != null)
                {
                    Map<DtoCacheKey, CacheEntry<Object>> subCache = subCacheEntry.entry;
                    if (subCache != null)
                    {
                        CacheEntry<Object> e = subCache.get(key);
                        if (e != null)
                        {
                            long currentTime = System.currentTimeMillis();
                            // Expiry runs from the last access, not from creation, and each hit
                            // restarts it. With the default ttl of 120000 ms, an entry read 119999
                            // ms after its last access is a hit; at 120000 ms it is removed.
                            if ((currentTime - e.lastAccessed) < this.ttl) // not expired
                            {
                                e.lastAccessed = currentTime;
                                // The first-level timestamp is refreshed too, but only the
                                // second-level timestamp decides expiry here.
                                subCacheEntry.lastAccessed = currentTime; // update the second level once it's been used
                                this.hitCounter.incrementAndGet();
                                return e.entry;
                            }
                            else
                            {
                                // This removal happens while holding only the read lock; the
                                // synchronized sub-cache guards it.
                                subCache.remove(key); // remove the expired item
                            }
                        }
                    }
                }
            } finally
            {
                this.txMan.releaseReadLock(topKey);
            }
        }
        // Reached when the cache is disabled, the entry is absent, or the entry has expired.
        this.missCounter.incrementAndGet();
        return null;
    }

    /**
     * Evicts an object from the cache.
     * @param key the key of the object to evict from the cache.
     */
    public void evict(DtoCacheKey key)
    {
        final DtoCacheKey topKey = key.getTopLevelKey();
        
        // Within an active transaction the eviction is only recorded, and it happens after commit.
        // The after-commit callback calls evict again while isCommitting is true on that thread,
        // so the second test makes that call evict at once. That thread already holds this write
        // lock and takes it again reentrantly.
        if (this.txMan.scheduleEviction(this, topKey) == false || this.txMan.isCommitting())
        {
            this.txMan.getWriteLock(topKey);
            try
            {
                // Removing the top-level entry drops its whole sub-cache, so every argument
                // variant of this type and ID goes with it. Only an actual removal is counted.
                if (this.cache.remove(topKey) != null)
                {
                    this.evictionCounter.incrementAndGet();
                }
            }
            finally
            {
                this.txMan.releaseWriteLock(topKey);
            }
        }
        
        this.updateLastAccessTime();
    }

    /**
     * Clears the contents of the cache.
     */
    public void clear()
    {
        this.cache.clear();
        this.updateLastAccessTime();
    }

    /**
     * Determines whether or not the cache contains the specified key.
     * @param key the key to search for in the cache.
     * @return true if the cache contains the key, false otherwise.
     */
    public boolean containsKey(DtoCacheKey key)
    {
        if (this.isEnabled)
        {
            this.updateLastAccessTime();
            DtoCacheKey topKey = key.getTopLevelKey();
            this.txMan.getReadLock(topKey);
            try
            {
                if (key.isTopLevel())
                {
                    return this.cache.containsKey(key);
                }
                else
                {
                    CacheEntry<Map<DtoCacheKey, CacheEntry<Object>>> subCacheEntry = this.cache.get(topKey);
                    return (subCacheEntry != null && subCacheEntry.entry != null && subCacheEntry.entry.containsKey(key));
                }
            }
            finally
            {
                this.txMan.releaseReadLock(topKey);
            }
        }
        return false;
    }

    /**
     * Sets the {@link DsfTransactionSynchronizationRegistry} object to use with this instance.
     * @param txSynchronizationRegistry the registry to bind to this instance.
     */
    public void setTxSynchronizationRegistry(
        DsfTransactionSynchronizationRegistry txSynchronizationRegistry)
    {
        this.syncReg = txSynchronizationRegistry;
        // The registry must be set before the first evict, since scheduling an eviction queries
        // it.
        this.txMan.setSynchronizationRegistry(this.syncReg);
    }

    /**
     * Retrieves the {@link DsfTransactionSynchronizationRegistry} associated with this instance.
     * @return the {@link DsfTransactionSynchronizationRegistry} associated with this instance.
     */
    public Object getTxSynchronizationRegistry()
    {
        return this.syncReg;
    }

    /**
     * Sets the maximum number of cached items within the top-level cache.
     * @param size the maximum number of items that can be cached in the top-level cache.
     */
    public void setMaxSize(int size)
    {
        if (this.checkInitialized("MaxSize"))
        {
            // Only changed before init; values below 1 become 1.
            this.maxSize = Math.max(1, size);
        }
    }

    /**
     * Retrieves the maximum number of cache entities in this instance.
     * @return the maximum number of cache entities in this instance.
     */
    public int getMaxSize()
    {
        return this.maxSize;
    }

    /**
     * Retrieves the number of cached top-level entities.
     * @return the number of top-level cache entities.
     */
    public int getCacheSize()
    {
        return this.cache.size();
    }

    /**
     * Retrieves the total number of cached entities, including the level-2 items associated with arguments.
     * @return the total number of cached entities.
     */
    public int getCacheDeepSize()
    {
        // Counts each first-level entry plus every second-level entry, so a top-level value is
        // counted twice. One type and ID with its own value and two argument variants gives 1 + 3
        // = 4.
        int totalSize = this.cache.size();
        // Make a shallow copy in case the map changes.
        Collection<Map.Entry<DtoCacheKey, CacheEntry<Map<DtoCacheKey, CacheEntry<Object>>>>> entrySet =
            new ArrayList<Map.Entry<DtoCacheKey, CacheEntry<Map<DtoCacheKey, CacheEntry<Object>>>>>(this.cache.entrySet());
        // Iterates a copy so the sub-cache sizes are read outside iteration of the live map.
        for (Map.Entry<DtoCacheKey, CacheEntry<Map<DtoCacheKey, CacheEntry<Object>>>> e: entrySet)
        {
            CacheEntry<Map<DtoCacheKey, CacheEntry<Object>>> subCache = e.getValue();
            if (subCache != null && subCache.entry != null)
            {
                totalSize += subCache.entry.size();
            }
        }
        return totalSize;
    }

    /**
     * Sets the maximum number of sub-cache entries within each level-2 cache.
     * @param size the maximum number of items that can be contained within each sub-cache.
     */
    public void setMaxSecondLevelSize(int size)
    {
        if (this.checkInitialized("MaxSecondLevelSize"))
        {
            this.maxSecondLevelSize = Math.max(1, size);
        }
    }

    /**
     * Retrieves the maximum number of level-2 entries that can be contained within each level-2 cache.
     * @return the maximum number of level-2 entries that can be contained within each level-2 cache.
     */
    public int getMaxSecondLevelSize()
    {
        return this.maxSecondLevelSize;
    }

    /**
     * Retrieves the name to associate with this instance.
     * @return the name to associate with this instance.
     */
    public String getName()
    {
        return this.cacheName;
    }

    /**
     * Retrieves the time to live.
     * @return the time to live, in milliseconds.
     */
    public long getTimeToLive()
    {
        return this.ttl;
    }

    /**
     * Sets the longest duration for which an entry can survive in the cache.
     * @param ttl the longest duration, in seconds, for which an entry can survive in the cache.
     */
    public void setTimeToLive(long ttl)
    {
        if (this.checkInitialized("TimeToLive"))
        {
            // The argument is in seconds, but the field and getter are in milliseconds:
            // setTimeToLive(90) stores 90000, and getTimeToLive then returns 90000. Zero or
            // negative input becomes 1000. An input large enough to overflow the multiplication
            // wraps before the floor is applied.
            this.ttl = Math.max(1000, ttl * 1000);
        }
    }

    /**
     * Retrieves the number of cache hits.
     * @return the number of cache hits since creation of this instance.
     */
    public long getHits()
    {
        return this.hitCounter.get();
    }

    /**
     * Retrieves the number of cache misses.
     * @return the number of cache misses since creation of this instance.
     */
    public long getMisses()
    {
        return this.missCounter.get();
    }

    public long getEvictions()
    {
        return this.evictionCounter.get();
    }

    /**
     * Retrieves the hit ratio for the cache.
     * @return the hit ratio for the cache: hits over all lookups, or 0 before the first lookup.
     */
    public double getHitRatio()
    {
        long hits = this.hitCounter.get();
        long lookups = hits + this.missCounter.get();
        return lookups == 0 ? 0 : (double)hits / (double)lookups;
    }

    /**
     * Disables process of putting items into the cache.
     */
    public void disable()
    {
        this.isEnabled = false;
    }

    /**
     * Reenables process of putting items into the cache.
     */
    public void enable()
    {
        this.isEnabled = true;
    }

    /**
     * Indicates whether the cache is enabled.
     * @return whether the cache is enabled.
     */
    public boolean isEnabled()
    {
        return this.isEnabled;
    }

    /**
     * Updates the last access time to the current system time.
     */
    private void updateLastAccessTime()
    {
        this.lastAccessTime = System.currentTimeMillis();
    }

    /**
     * Checks to ensure that the cache has not been initialized.  If it has, log the associated warning.
     * @param setterName the name of the property that was attempted to be set, after initialization.
     * @return true if the cache is not yet initialized, false otherwise.
     */
    private boolean checkInitialized(String setterName)
    {
        // Returns true when the value may still be set, that is, before init.
        if (this.isInitialized())
        {
            LOG.warn(
                new StringBuilder("Cannot call [").append(setterName).append(
                    "] after the cache is initialized.  Value will not be changed.")
                    .toString());
            return false;
        }
        return true;
    }

    /**
     * Indicates whether the cache has been initialized.
     * @return whether the cache has been initialized.
     */
    public boolean isInitialized()
    {
        return this.initialized;
    }

    /**
     * Convenience class to contain information related to a cache entry.
     */
    protected static class CacheEntry<T> implements Serializable
    {
        /**
         * Serial Version UID.
         */
        private static final long serialVersionUID = -6179229251455159753L;

        /**
         * The time at which the entry was last accessed.
         */
        public long lastAccessed;

        /**
         * The cached entity.
         */
        public T entry;

        /**
         * Creates a new instance, and initializes the last accessed time to the current time.
         * @param obj the object to cache within this entry.
         */
        public CacheEntry(T obj)
        {
            this.entry = obj;
            // A new entry's TTL starts at creation.
            this.lastAccessed = System.currentTimeMillis();
        }
    }

    /**
     * Retrieves the time at which the cache was last accessed.
     * @return the time at which the cache was last accessed.
     */
    public long getLastAccessTime()
    {
        return this.lastAccessTime;
    }
}
