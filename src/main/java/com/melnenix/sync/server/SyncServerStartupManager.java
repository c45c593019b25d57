package com.melnenix.sync.server;

import com.melnenix.sync.service.SynchronizationService;

import java.util.Set;

/** Handles synchronized start up of IoC components
 * of DataSync+ Server software. */
public class SyncServerStartupManager {

	Set<SynchronizationService<?>> services;
	SyncServerManager ssm;

	/**
	 * Services start before the SyncServerManager, so it inits with them ready. Among services,
	 * order follows the Set's iteration.
	 */
	public void init(){
		//init the services, then the SyncServerManager
		for(SynchronizationService<?> service : services){
			service.init();
		}
		this.ssm.init();
	}

	public void setSynchronizationServices(Set<SynchronizationService<?>> services){
		this.services = services;
	}

	public void setSyncServerManager(SyncServerManager ssm){
		this.ssm = ssm;
	}

}
