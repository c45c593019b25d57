package com.melnenix.sync.service;

import com.melnenix.sync.common.SynchronizationServiceRuntimeException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is meant to be a class that registers all of the SynchronizationService instances.
 * Upon initialization of a SynchronizationService, it registers itself in this class by calling
 * {@link #associate associate}.  Other classes may then collaborate with the SynchronizationService
 * by retrieving it from the SynchronizationServiceRegistry via
 * {@link #retrieve retrieve}.
 */
public class SynchronizationServiceRegistry {
	
	/**
	 * Used to make the registry thread-safe.
	 */
	private final ConcurrentHashMap<String, SynchronizationService<?>> registry = new ConcurrentHashMap<String, SynchronizationService<?>>();
	
	/**
	 * Used to wait for and signal registrations.
	 */
	private final Object registrationLock = new Object();
	
	/**
	 * The Logger that this class should use for writing log messages.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(SynchronizationServiceRegistry.class);
	
	/**
	 * The amount of milliseconds to wait in between attempts to retrieve a SynchronizationService through 
	 * calls to {@link #retrieve retrieve}.  A call to {@link #retrieve retrieve} will block until a
	 * SynchronizationService for the given Class is associated with the registry.  A timeout of 60 seconds
	 * also applies, and an exception will be thrown if a SynchronizationService is not registered with the
	 * registry within that time frame.
	 */
	private static final long REGISTRY_WAIT_TIME = 5000L;
	
	/**
	 * The id of this server.
	 */
	private String serverId = "UNKNOWN";
	
	/**
	 * Associates a synchronization service with the registry.
	 * @param clazz the class type for the SynchronizationService.
	 * @param s the SynchronizationService associated with the given Class
	 */
	public void associate(Class<?> clazz, SynchronizationService<?> s) {
		
		// The server id is copied when a service is associated, so services associated before
		// setServerId receive "UNKNOWN".
		s.setServerId(this.serverId);
		
		// A second service for the same canonical name replaces the first.
		this.registry.put(this.classToKeyName(clazz), s);
			
		// The notify comes after the put, so woken waiters find the new entry when they look
		// again.
		synchronized (registrationLock) {
			registrationLock.notifyAll();
		}
	}
	
	/**
	 * Retrieves a synchronization service from the registry.  This is a blocking call.
	 * @param	clazz the canonical class name
	 * @return the registered synchronization service
	 * @throws SynchronizationServiceRuntimeException
	 */
	public SynchronizationService<?> retrieve(String clazz) {
		return this.retrieve(clazz, true);
	}

	/**
	 * Retrieves a synchronization service from the registry.  This is a blocking call.
	 * @param	clazz
	 * @return the registered synchronization service
	 * @throws SynchronizationServiceRuntimeException
	 */
	public SynchronizationService<?> retrieve(Class<?> clazz) {
		return this.retrieve(this.classToKeyName(clazz));
	}
	
	/**
	 * Retrieves a synchronization service from the registry.  This is a nonblocking call.
	 * An exception will not be thrown if a service is not registered with the registry.
	 * @param	clazz the canonical class name
	 * @return the registered synchronization service, or null
	 */
	public SynchronizationService<?> nonblockingRetrieve(String clazz) {
		return this.retrieve(clazz, false);
	}

	/**
	 * Retrieves a synchronization service from the registry.  This is a nonblocking call.
	 * @param	clazz
	 * @return the registered synchronization service, or null
	 */
	public SynchronizationService<?> nonblockingRetrieve(Class<?> clazz) {
		return this.nonblockingRetrieve(this.classToKeyName(clazz));
	}

    
    private SynchronizationService<?> retrieve(String clazz, boolean doBlock) {
        SynchronizationService<?> s = this.registry.get(clazz);
		// The fast path reads the map without locking. The nonblocking variants return whatever is
		// found, possibly null.
		if (null == s && doBlock) {
			long maxWaitTime = 60000L; //60 seconds
			synchronized(this.registrationLock) {
				long startTime = System.currentTimeMillis();
				// The map is checked again under the lock, so a registration made between the
				// first lookup and the wait is not missed; associate notifies only while holding
				// this lock.
				s = this.registry.get(clazz);
				//Wait for registration
				while (s == null) {
					LOG.warn("No synchronization service found for \"" + clazz + "\".  Waiting...");
					try {
						// Each round waits at most five seconds and is cut short by associate's
						// notifyAll. With the 60000 ms limit that is about twelve warnings before
						// giving up.
						registrationLock.wait(REGISTRY_WAIT_TIME);
						// The deadline counts from when the lock was taken, not from the first
						// lookup.
						if ((System.currentTimeMillis() - startTime) >= maxWaitTime) {
							throw new SynchronizationServiceRuntimeException("Synchronization service not available after " + maxWaitTime + " milliseconds for class [" + clazz + "]");
						}
					} catch (InterruptedException e) {
						throw new SynchronizationServiceRuntimeException("Caught InterruptedException.", e);
					}
					
					s = this.registry.get(clazz);
				}
			}
		}
		return s;
	}

	/**
	 * Gets the names of all registered DTO classes.
	 * @return an unmodifiable copy of the registered names
	 */
	public Set<String> getRegisteredDtoClassNames() {
		// This is a copy, so later registrations do not change a set already returned.
		Set<String> names = new HashSet<String>();
		names.addAll(this.registry.keySet());
		return Collections.unmodifiableSet(names);		
	}
	
	/**
	 * Set the id of this server.
	 * @param id the id to use
	 */
	public void setServerId(String id) {
		this.serverId = id;
	}

	/**
	 * Returns the registry key for a class, which is its canonical name.
	 * 
	 * @param clazz the class
	 * @return the canonical name of the class
	 */
	private String classToKeyName(Class<?> clazz) {
        // getCanonicalName is null for anonymous and local classes, and ConcurrentHashMap rejects
        // null keys with a NullPointerException.
        return clazz.getCanonicalName();
	}
}
