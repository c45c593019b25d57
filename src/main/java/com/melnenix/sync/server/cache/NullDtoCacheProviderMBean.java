package com.melnenix.sync.server.cache;

/**
 * JMX interface server-only Object {@link com.melnenix.sync.server.cache.NullDtoCacheProvider}.
 *
 */
public interface NullDtoCacheProviderMBean extends AbstractDtoCacheMBean {}
