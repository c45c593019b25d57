/*
 * Base for local client configs that can change at runtime: subclasses implement load and use the
 * injected SyncServerManager to register themselves again or to remove their transmitter by client
 * id.
 */
package com.melnenix.sync.server;

public abstract class DynamicLocalClientConfig extends LocalClientConfig {

    
    protected SyncServerManager ssm;
    
    public void setSyncServerManager(SyncServerManager ssm) {   
        this.ssm = ssm;
    }
    
    /**
     * Does nothing until setSyncServerManager has supplied a manager.
     */
    protected void reregister() {
        if(ssm != null) {
            ssm.registerLocalClient(this); //re-register
        }
    }
    
    protected void deregister() {
        ssm.deleteTransmitter(getClientConfig().getClientId(), true);
    }
    
    public abstract void load();
    
}
