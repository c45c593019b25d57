package com.melnenix.sync.server.cache;

/**
 * JMX interface to the {@link ExtremeScaleDtoCacheProvider}, so it 
 * can be managed at runtime.
 */
public interface ExtremeScaleDtoCacheProviderMBean extends AbstractDtoCacheMBean {
}
