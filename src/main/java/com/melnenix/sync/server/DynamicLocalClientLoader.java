/*
 * Contract for components that are given a SyncServerManager and load local clients.
 */
package com.melnenix.sync.server;

public interface DynamicLocalClientLoader {
    
    public void setSyncServerManager(SyncServerManager ssm);
    
    public void load();

}
