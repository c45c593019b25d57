package com.melnenix.sync.server.cache;

import com.melnenix.util.aconsole.jmx.AdminConsoleMBeanIntf;

/**
 * Defines methods that must be exposed on the MBean so as to support basic monitoring.
 */
public interface AbstractDtoCacheMBean extends AdminConsoleMBeanIntf
{

    /**
     * Retrieves the number of cache hits.
     * @return the number of cache hits.
     */
    long getHits();

    /**
     * Retrieves the number of cache misses.
     * @return the number of cache misses.
     */
    long getMisses();

    /**
     * Retrieves the hit ratio for the cache.
     * @return the hit ratio for the cache.
     */
    double getHitRatio();
    
    /**
     * Clears the contents of the cache.
     */
    void clear();
    
    /**
     * Disables process of putting items into the cache.
     */
    void disable();

    /**
     * Reenables process of putting items into the cache.
     */
    void enable();
    
    /**
     * Indicates whether the cache is enabled.
     * @return whether the cache is enabled.
     */
    boolean isEnabled();
}
