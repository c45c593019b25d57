package com.melnenix.sync.server;

/**
 * MBean Interface for the LocalMessageTransmitter.
 *
 * @see LocalMessageTransmitter
 */
public interface LocalMessageTransmitterMBean extends AbstractMessageTransmitterMBean {
    
}
