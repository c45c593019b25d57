/*
 * Management interface that adds this transmitter's compression, logging, sync-error and
 * client-stickiness settings to the inherited ones; values set through it are read by the running
 * loop on later sends.
 */
package com.melnenix.sync.server;

public interface MessageTransmitterMBean extends AbstractMessageTransmitterMBean {
    public void setMaxSyncErrors( int maxSyncErrors );
    public int getMaxSyncErrors();
    public void setDoCompress( boolean compress );
    public boolean getDoCompress();
    public void setCompressionThreshold( int bytes );
    public int getCompressionThreshold();
    public void setClientNodeStickiness( long stickiness );
    public long getClientNodeStickiness();
    public void setDoLogMessages( boolean logMessages );
    public boolean getDoLogMessages();
}
