package com.melnenix.sync.service;

import com.melnenix.sync.common.SyncAction;
import com.melnenix.sync.common.SyncStatus;
import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.server.SyncQueue;
import com.melnenix.sync.server.SyncRecord;
import com.melnenix.sync.server.SyncServerManager;
import com.melnenix.sync.server.cache.DsfTransactionSynchronizationRegistry;
import com.melnenix.sync.server.cache.DsfTxSynchronization;
import com.melnenix.sync.server.dataAccess.SyncRecordDao;
import com.melnenix.sync.server.monitor.DtoMonitor;
import com.melnenix.util.performance.eventdurations.EventDuration;
import com.ibm.emptoris.audit.Audit;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base class for any synchronization service implementation.
 * An application exposes the ability to synchronize a data transfer object (DTO)
 * by having the application code instantiate a SynchronizationService for the
 * DTO in question and calling either the {@link #sync(String)} or 
 * {@link #sync(String, SyncAction)} methods.
 * <p/>
 * Every SynchronizationService must have a {@link com.melnenix.sync.service.DtoBuilder DtoBuilder} associated with it via
 * the {@link #setDtoBuilder} method.
 */
public class SynchronizationService<T> {
	
	/**
	 * The SynchronizationServiceRegistry for this synchronization service.
	 */
	private SynchronizationServiceRegistry syncReg;
	
	/**
	 * The SyncServerManager for this synchronization service.
	 */
	private SyncServerManager ssm;
	
	/**
	 * A builder for DTOs of type T.
	 */
	private DtoBuilder<T> dtoBuilder;
	
	/**
	 * The type of entity (canonical class name) that is
	 * synchonized by this SynchronizationService.
	 */
	private String entityType;
	
	/**
	 * The id of the server this SynchronizationService is
	 * running on.
	 */
	private String serverId;
	
	/**
	 * Whether or not the dto builder is configurable.  
	 * Determined when the DTO builder is set.
	 */
	private boolean isDtoBuilderConfigurable = false;
	
	/**
	 * Allows for enabling or disabling of optimized inserts;
	 * forced syncs never use them.
	 * Set to true by default.
	 */
	private boolean useOptimizedInserts = true;
    
    /**
     * The query selecting the ids of all entities of this
     * DTO class, used by syncAll().
     */
    private String idSelector = null;
    
    /**
     * Supplies the entity ids for syncAll(); required for channel syncs.
     */
    private InitialSyncIdGenerator idGenerator = null;

	/**
	 * Used to track DTOBuilder performance.
	 */
	private static final DtoMonitor DTOMON = new DtoMonitor();
	
    /**
     * Callback to be executed upon successful DTO sync.
     */
    private SynchronizationStatusCallback successCallback = null;
	
    /**
     * Callback to be executed on sync failure.
     */
    private SynchronizationStatusCallback failureCallback = null;
    
    /**
     * Does the actual processing of synchronization.
     * Lazily obtained from the SyncServerManager.
     */
    private SynchronizationTaskProcessor taskProcessor;
    
	/**
	 * The Logger that this class should use for writing log messages.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(SynchronizationService.class);
		
	/**
	 * This method should be called after all of the properties have been set
	 * from both the constructor and the setXXX() methods.
	 */
    public void init() {
        // init() needs dtoBuilder, syncReg and the other properties set first. The entity type is
        // taken from the builder, not from T.
        Class<?> dtoClass = this.dtoBuilder.getEntityType();
        
        // associate also pushes the registry's server id onto this service, so serverId comes from
        // the registry at this point.
        this.syncReg.associate(dtoClass, this);
        // This canonical name is the same key the registry stores this service under.
        this.entityType = dtoClass.getCanonicalName();
        
        // Only a warning: sync() still works without an id source, and syncAll throws when called.
        if (null == this.idSelector && null == this.idGenerator) {
            LOG.warn("idSelector and idGenerator are null for SynchronizationService of entity type " + this.entityType + ".  syncAll() will be unavailable until one of these is set.");
        }
    }
	
	/**
	 * Syncronizes the DTO specified by id.
	 * This is the same as calling sync(id, false).
	 * @param id
	 */
	public void sync(final String id) throws SynchronizationException {
		this.sync(id, null, null, null, false);
	}
	
	/**
	 * Synchronizes the DTO specified by id with the UPDATE action.
	 * @param id
     * @param force whether or not to force the synchronization; 
     * set to true to prevent optimized inserts.
	 */
	public void sync(final String id, boolean force) throws SynchronizationException {
		this.sync(id, null, null, null, force);
    }
	
	/**
	 * This is the same as calling sync(id, action, false).
	 * @param id
	 * @param action
	 */
	public void sync(final String id, final SyncAction action) throws SynchronizationException {
        this.sync(id, action, null, null, false);
	}
	
    /**
     * Same as {@link #sync(String, SyncAction)}, but with a force option.
     * @param id
     * @param action
     * @param force
     */
	public void sync(final String id, final SyncAction action, boolean force) throws SynchronizationException {
		this.sync(id, action, null, null, force);
	}
	
	/**
	 * This is the same as calling sync(id, channel, false).
	 * @param id
	 * @param channel
     */
	public void sync(final String id, final String channel) throws SynchronizationException {
		this.sync(id, null, null, channel, false);
	}
    
    /**
     * Same as {@link #sync(String, String)}, with a force option.
     * @param id
     * @param channel
     * @param force
     */
	public void sync(final String id, final String channel, boolean force) throws SynchronizationException {
		this.sync(id, null, null, channel, force);
    }

	/**
	 * This is the same as calling sync(id, channel, action, false).
	 * @param id
	 * @param action
	 * @param channel
     */
	public void sync(final String id, final String channel, final SyncAction action) throws SynchronizationException {
		this.sync(id, action, null, channel, false);
	}
    
    /**
     * Same as {@link #sync(String, String, SyncAction)}, with a force option.
     * @param id
     * @param action
     * @param channel
     * @param force
     */
	public void sync(final String id, final String channel, final SyncAction action, boolean force) throws SynchronizationException {
		this.sync(id, action, null, channel, force);
	}
    
    
    /**
     * Synchronize all records for this dto type to the given
     * client.  Essentially, this method does a bulk database insert
     * of sync records, inserting one for each dto into the client's
     * sync queue with sync action FORCED.
     * @param clientId the id of the client/subscriber to sync to.
     * @param channelId the channel to sync on, or null
     * @throws SynchronizationException
     */
    @Audit(component = "DSF", code = 1, parameters = { "clientId", "channelId" })
    public void syncAll(String clientId, String channelId) throws SynchronizationException {
        syncAll(clientId, channelId, false);
    }
    
    /**
     * Same as {@link #syncAll(String, String)}, with an optional force parameter.
     * @param clientId
     * @param channelId
     * @param force whether or not to force the synchronization; 
     * set to true to prevent optimized inserts.
     * @throws SynchronizationException
     */
    @Audit(component = "DSF", code = 1, parameters = { "clientId", "channelId", "force" })
    public void syncAll(String clientId, String channelId, boolean force) throws SynchronizationException {

        // Checked before the arguments, so an uninitialized manager is reported even when clientId
        // is null. These checks sit outside the try block, so they reach the caller unwrapped
        // rather than as SynchronizationException.
        if (!ssm.isInitialized()) {
            throw new SynchronizationServiceRuntimeException("Cannot sync before the " 
                    + SyncServerManager.class.getSimpleName() + " is initialized.");
        }

        if (null == clientId) {
            throw new NullPointerException("clientId must not be null.");
        }
        
        InitialSyncIdGenerator idGen = idGenerator;
        
        // syncAll needs at least one id source. Without a channel the selector query wins when
        // both are set, and the generator is used only when the selector is null.
        if (null == this.idSelector && null == idGen) {
            throw new SynchronizationServiceRuntimeException("idSelector and idGenertor are null for SynchronizationService of entity type " + this.entityType + ".  syncAll() is unavailable.");
        }
        
        EventDuration enqueueDuration = 
            new EventDuration("SynchronizationService.bulkEnqueue");
        
        long start = System.currentTimeMillis();
        
        // This record carries no entity id. It is the common template for the bulk insert, and the
        // ids come from the selector or generator passed to the DAO with it.
        SyncRecord sr = new SyncRecord();
        sr.setEntityType(this.entityType);
        sr.setSyncAction(SyncAction.FORCED);
        sr.setSourceServer(this.serverId);
        sr.setStatus(SyncStatus.PENDING);

        LOG.info("Starting syncAll() for entity type " + this.entityType + " to client with id = " + clientId);

        try {
            // Optimized inserts apply only when enabled and not forced. With useOptimizedInserts
            // true and force true this is false, and with useOptimizedInserts false it is false
            // whatever force is.
            boolean optimizedInserts = this.useOptimizedInserts && !force;
            boolean pendingSyncs = false;
            
            SyncRecordDao dao = this.ssm.getSyncRecordDao();
        
            if (null == channelId) {
                if (this.idSelector != null) {
                    pendingSyncs = dao.bulkPersistToClientQueue(sr, clientId, this.idSelector, optimizedInserts);
                } else {
                    // A null channel asks the generator for ids without channel filtering.
                    pendingSyncs = dao.bulkPersistToClientQueue(sr, clientId, idGen.getIds(null), optimizedInserts);
                }
            } else {
                // A channel sync ignores idSelector entirely; the generator is the only id source,
                // so a selector-only service cannot serve channel subscribers.
                if (!this.ssm.isValidChannel(channelId)) {
                    throw new SynchronizationServiceRuntimeException("Attempted to sync on a channel [" + channelId + "] that is not registered with this server.");
                }
                
                if (idGen == null) {
                    throw new SynchronizationServiceRuntimeException("idGenertor must be specified for SynchronizationService to support initial synchronization of channel subscribers.");  
                }
                
                pendingSyncs = dao.bulkPersistToClientQueue(sr, clientId, idGen.getIds(channelId), optimizedInserts);
            }

            // Queues are notified only when the DAO reports pending records, so a bulk insert that
            // adds nothing wakes no one.
            if (pendingSyncs) {
                doNotificationInternal();
            }

        } catch (Throwable t) {
            LOG.error("Error while performing syncAll() for clientId [" + clientId + "]", t);
            throw new SynchronizationException("", t);
        } finally {
            enqueueDuration.endEvent();
            
            // The "Completed" line is logged on failure too; the elapsed time covers the failed
            // attempt.
            LOG.info("Completed syncAll() for entity type " + this.entityType + " to client with id = " + clientId + " [" + (System.currentTimeMillis() - start) + "ms]");
            
            // The generator is closed after every syncAll, whether it succeeded or failed. A close
            // error is only logged, so it never replaces the original exception.
            if (idGen != null) {
                try {
                    idGen.close();
                } catch (SQLException e) {
                    LOG.error("Error closing id generator.", e);
                }
            }
        }
    }

    /**
     * Same as {@link #syncAll(String, String)} without a channel.
     * @param clientId the id of the client/subscriber to sync to.
     * @throws SynchronizationException
     */
    @Audit(component = "DSF", code = 1, parameters = "clientId")
    public void syncAll(String clientId) throws SynchronizationException {
        syncAll(clientId, null);
    }

	
	/**
	 * Submits the dto specified by id with the supplied sync action to the task processor.
	 * Does the work for the public sync methods.
     * 
	 * @see #sync(String, String, SyncAction)
	 * @param id the id of the dto to sync
	 * @param action the SyncAction; UPDATE if null
	 * @param destId the id of the client to sync to, or null
	 * @param channelId the channel to sync on, or null
	 * @param force set to true to prevent optimized inserts
	 */
	private void sync(final String id, SyncAction action, final String destId, final String channelId, boolean force) throws SynchronizationException {
        
        if (!this.ssm.isInitialized()) {
            throw new SynchronizationServiceRuntimeException("Cannot sync before the " 
                    + SyncServerManager.class.getSimpleName() + " is initialized.");
        }
        
    	EventDuration enqueueDuration = 
    	    new EventDuration("SynchronizationService.submit");
    	
        // A null action means UPDATE, which is what every overload without an action relies on.
        if (null == action) {
            action = SyncAction.UPDATE;
        }
        
        try { 
            
            SyncRecord sr = new SyncRecord();
            sr.setEntityId(id);
            sr.setEntityType(this.entityType);
            sr.setSyncAction(action);
            sr.setSourceServer(this.serverId);
            sr.setStatus(SyncStatus.PENDING);
            
            // From here on the record handed to the task processor is the value returned by
            // getImmutable, not the one built above.
            sr = sr.getImmutable();

            // Channel validity is checked inside the try so the enqueue timer still ends. Unlike
            // syncAll, exceptions here are not wrapped.
            if (null != channelId && !this.ssm.isValidChannel(channelId)) {
                throw new SynchronizationServiceRuntimeException("Attempted to sync on a channel [" + channelId + "] that is not registered with this server.");
            }
            
            boolean optimizedInserts = this.useOptimizedInserts && !force;
            
            boolean debug = LOG.isDebugEnabled();
            
            if (debug) {
                StringBuilder msg = new StringBuilder("Sync requested for ")
                    .append("EntityType: [").append(this.entityType)
                    .append("] EntityId: [").append(id).append("] ")
                    .append("Server: [").append(this.serverId).append("] ");
                     
                if (null != destId) {
                    msg.append("ClientId: [").append(destId).append("] ");
                }
                
                if (null != channelId) {
                    msg.append("ChannelId: [").append(channelId).append("] ");
                }
                
                msg.append("OptimizedInserts: [").append(optimizedInserts ? "enabled" : "disabled").append("] ");
                msg.append("ThreadId: [0x").append(Long.toHexString(Thread.currentThread().getId())).append("] ");

                // The Throwable is never thrown; at trace level it only puts the caller's stack
                // into the debug entry.
                LOG.debug(msg.toString(), (LOG.isTraceEnabled() ? new Throwable("Stack for sync request.") : null));
            }
            
            this.getTaskProcessor().sync(sr, destId, channelId, optimizedInserts);
        } finally {
            enqueueDuration.endEvent();
        }
    }
	
	/**
	 * @return the {@link SynchronizationTaskProcessor}.
	 */
	private SynchronizationTaskProcessor getTaskProcessor() {
	    
	    // The processor is looked up on the first sync rather than in init(), so the manager only
	    // has to supply it once a sync happens.
	    if (null == this.taskProcessor) {
	        this.taskProcessor = this.ssm.getSynchronizationTaskProcessor();
	    }
	    
	    return this.taskProcessor;
	}
	
	/**
	 * Notifies the interested parties that the sync queue was updated,
	 * after commit if a transaction is active.
	 */
	private void doNotificationInternal() throws SynchronizationException {
	    
	    DsfTransactionSynchronizationRegistry txRegistry =
	        this.ssm.getTxSynchronizationRegistry();
	    
	    // Inside a transaction the notification waits until after commit, so queue readers are not
	    // woken before the new records are committed. Only afterCommit does any work.
	    if (txRegistry.isTransactional()) {
	        final SynchronizationService<T> callback = 
	            this;
	        
	        txRegistry.registerSynchronization(
	                new DsfTxSynchronization() {
	                    public void afterCommit() {
	                        callback.doNotification();
	                    }
	                    public void beforeCommit() {
	                    }
                        public void afterComplete() {
	                    }
                        public void beforeCompletion() {
                        }
	                    public int getOrder() { 
	                        // Integer.MAX_VALUE is the largest order value; where synchronizations
	                        // run in ascending order, this one runs after the others.
	                        return Integer.MAX_VALUE;
	                    }
	                }
	        );
	    } else {
	        doNotification();
	    }
	}
	
	void doNotification() {
	    
		// notify the sync queue (or queues, if this is a channel publisher)
		if (this.ssm.isTransmittingNode()) {
			try {
                Set<SyncQueue> queues = this.ssm.getQueues(this.entityType);
                
                // A null queue set means no queues for this type, and nothing is notified.
                if (queues != null) {
                    for (SyncQueue q : queues) {
                        q.notifyQueue();
                    }
                }
			} catch (ClassNotFoundException e) {
				LOG.error("Error while notifying transmitters for entity type [" + this.entityType + "]", e);
				// The lookup failure is only logged. The caller, possibly afterCommit, sees no
				// exception, and the debug line below is skipped.
				return;
			}
		} else {
			// a message transmitter exists that isn't associated with a sync queue
			this.notifyMessageTransmitter(this.entityType);
		}
		
		if (LOG.isDebugEnabled()) {
            StringBuilder msg = new StringBuilder("Sync record written.  Sync queue notified. ");
            msg.append("ThreadId: [0x").append(Long.toHexString(Thread.currentThread().getId())).append("] ");
            LOG.debug(msg.toString());
        }
	}
	
	/**
	 * Notify the message transmitter for the given EntityType that a sync record was
	 * added.
	 * @param entityType
	 */
	private void notifyMessageTransmitter(String entityType) {
		this.ssm.notifyTransmitterOfAddition(entityType);
	}
	
	/**
	 * Sets the SynchronizationServiceRegistry.
	 * @param syncReg the sync service registry
	 */
	public void setSynchronizationServiceRegistry(SynchronizationServiceRegistry syncReg) {
		this.syncReg = syncReg;
	}
    
    public void setIdSelector(String sql) {
        this.idSelector = sql;
    }
    
    public void setIdGenerator(InitialSyncIdGenerator generator) {
        this.idGenerator = generator;
    }
	
	/**
	 * Sets the dto builder instance to be used.  This can be set exactly once!
	 * @throws IllegalStateException
     * @param dtoBuilder
	 */
	@SuppressWarnings("unchecked")
	public synchronized void setDtoBuilder(DtoBuilder<T> dtoBuilder) {
		// synchronized so two concurrent callers cannot both pass the null check; a second call
		// always throws.
		if (this.dtoBuilder == null) {
			// The stored builder is the monitor's return value, so getDtoBuilder and getDTO go
			// through it. The configurable flag is tested on the builder passed in.
			this.dtoBuilder = DTOMON.monitorDto(dtoBuilder);
			this.isDtoBuilderConfigurable = (dtoBuilder instanceof ConfigurableDtoBuilder);            
		} else {
			throw new IllegalStateException("Cannot set DtoBuilder more than once!");
		}
	}
	
	/**
	 * Returns the dto builder instance currently set for this synchronization service.
	 */
	public DtoBuilder<T> getDtoBuilder() {
		return this.dtoBuilder;
	}
	
	/**
	 * Gets the dto of type T by invoking the DtoBuilder's getDTO(String) method.
	 * Equivalent to calling getDtoBuilder().getDTO(id).
	 * @param id the id of the dto to fetch.
	 * @return the dto represented by the id
	 */
	public T getDTO(String id) {
		return this.dtoBuilder.getDTO(id);
	}
    
    /**
     * Gets the dto of type T by invoking the DtoBuilder's configuration-aware
     * getDTO(String, Map) method, or getDTO(String) if the builder is not configurable.
     * @param id the id of the dto to fetch.
     * @param args the args for the DTO builder
     * @return the dto represented by the id
     */
    public T getDTO(String id, Map<String, String> args) {
        T dto;
        
        // A non-configurable builder ignores args and falls back to getDTO(id).
        if (this.isDtoBuilderConfigurable) {
            dto = ((ConfigurableDtoBuilder<T>)this.dtoBuilder).getDTO(id, args);
        } else {
            dto = this.getDTO(id);
        }
        
        return dto;
    }
	
    /**
     * @return true if the dto builder is configurable, else false.
     */
	public boolean isDtoBuilderConfigurable() {
	    return isDtoBuilderConfigurable;
	}
	
	protected void setServerId(String serverId) {
	   this.serverId = serverId; 
	}

	public void setSyncServerManager(SyncServerManager ssm) {
		this.ssm = ssm;
	}

    /**
     * Can be used to inspect whether optimized inserts are active.
     * @return true if optimized inserts are being used
     */
    public boolean isUseOptimizedInserts() {
        return useOptimizedInserts;
    }

    /**
     * Allows for the toggling of optimized inserts.
     * 
     * @param useOptimizedInserts set to true if optimized inserts should be used
     *        for syncs that are not forced.
     */
    public void setUseOptimizedInserts(boolean useOptimizedInserts) {
        this.useOptimizedInserts = useOptimizedInserts;
    }
    
    /**
     * Sets the callback to be executed upon DTO sync failure.
     * @param callback
     */
    public void setFailureCallback(SynchronizationStatusCallback callback) {
        this.failureCallback = callback;
    }

    /**
     * Sets the callback to be executed upon successful DTO sync.
     * @param callback
     */
    public void setSyncedCallback(SynchronizationStatusCallback callback) {
        this.successCallback = callback;
    }
    
    /**
     * Invokes the failure status callback.
     */
    public void invokeFailureCallback(SyncRecord sr) {
        // A null callback is a no-op, but any status other than FAILED throws even when no
        // callback is set.
        if (sr.getStatus() == SyncStatus.FAILED) {
            if (this.failureCallback != null) {
                this.failureCallback.handle(sr);
            }
        } else {
            throw new IllegalStateException("Attempted to invoke a failure callback for a SyncRecord that is in status " + sr.getStatus().toString() + ".  Must be " + SyncStatus.FAILED.toString() + " to invoke this callback.");
        }
    }
    
    /**
     * Invokes the success status callback.
     */
    public void invokeSyncedCallback(SyncRecord sr) {
        // The same rule as the failure callback: only SYNCED records are accepted, and a null
        // callback does nothing.
        if (sr.getStatus() == SyncStatus.SYNCED) {
            if (this.successCallback != null) {
                this.successCallback.handle(sr);
            }
        } else {
            throw new IllegalStateException("Attempted to invoke a success callback for a SyncRecord that is in status " + sr.getStatus().toString() + ".  Must be " + SyncStatus.SYNCED.toString() + " to invoke this callback.");
        }
    }

}
