package com.melnenix.sync.server.cache;

/**
 * Defines method(s) that allow for the loading of non-cached items into the cache.
 */
public interface DtoCacheLoader
{
    /**
     * Loads an object that is not cached.
     * @return the retrieved object
     */
    public Object load();
}
