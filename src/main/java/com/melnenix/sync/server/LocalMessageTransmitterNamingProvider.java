/*
 * Gives a name for a local transmitter based on its client configuration.
 */
package com.melnenix.sync.server;

public interface LocalMessageTransmitterNamingProvider {

    public String getName(ClientConfig cc);
    
}
