/*
 * Runs the transmitting side of a synchronization server: it sets up auditing, the cluster
 * coordinator, a daemon notification thread and JMX views, and on the transmitting node builds one
 * SyncQueue and one message transmitter per client ID. Client configurations come from the
 * ClientConfigurationService and from in-process "local" clients; configureQueue turns each one
 * into a queue/transmitter pair, and activateTransmitter starts it. clientToQueueMapping holds
 * those pairs by client ID, and msgMapping maps each DTO class to the queues that carry it, with a
 * name-keyed cache in front. init() must run after the DAOs, notification URL, security manager
 * and configuration service have been set, because it and initTransmitter read them straight away.
 * The server id is validated against the security manager and kept in a properties file under the
 * server home's security directory.
 */
package com.melnenix.sync.server;

import com.melnenix.msgbus.intf.MessageHandler;
import com.melnenix.sync.audit.DSFComponentAuditProvider;
import com.melnenix.sync.audit.DefaultComponentAuditProviderFactory;
import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.common.config.SyncTargetInfo;
import com.melnenix.sync.common.msg.DtoMessage;
import com.melnenix.sync.config.ClientConfigurationService;
import com.melnenix.sync.server.cache.AbstractMapBasedDtoCache;
import com.melnenix.sync.server.cache.DsfTransactionSynchronizationRegistry;
import com.melnenix.sync.server.cache.DtoCache;
import com.melnenix.sync.server.cache.JtaSynchronizationRegistry;
import com.melnenix.sync.server.cache.LruDtoCacheProvider;
import com.melnenix.sync.server.cache.NullDtoCacheProvider;
import com.melnenix.sync.server.cache.SpringSynchronizationRegistry;
import com.melnenix.sync.server.cache.TransactionSynchronizationRegistryInterceptor;
import com.melnenix.sync.server.cluster.coordinator.SyncServerClusterCoordinator;
import com.melnenix.sync.server.config.SyncServerConfigMBean;
import com.melnenix.sync.server.dataAccess.SyncRecordCleanupTask;
import com.melnenix.sync.server.dataAccess.SyncRecordDao;
import com.melnenix.sync.server.dataAccess.SyncServerConfigDao;
import com.melnenix.sync.server.dataAccess.SyncServerNodeDao;
import com.melnenix.sync.server.monitor.jmx.SyncRecordTableView;
import com.melnenix.sync.server.monitor.jmx.listeners.MessageTransmitterNotificationListener;
import com.melnenix.sync.server.monitor.jmx.registry.DsfJmxRegistry;
import com.melnenix.sync.server.monitor.jmx.registry.DsfJmxRegistryFactory;
import com.melnenix.sync.server.util.FileLockingInputOutputStreamFactory;
import com.melnenix.sync.service.SynchronizationException;
import com.melnenix.sync.service.SynchronizationService;
import com.melnenix.sync.service.SynchronizationServiceRegistry;
import com.melnenix.sync.service.SynchronizationTaskProcessor;
import com.melnenix.sync.service.TransmitterNotificationThread;
import com.melnenix.util.aconsole.jmx.AdminConsoleMBeanIntf;
import com.melnenix.util.performance.eventdurations.EventDuration;
import com.ibm.emptoris.audit.AuditAspect;
import com.ibm.emptoris.audit.provider.AuditProvider;
import com.ibm.emptoris.audit.provider.CompositeComponentAuditProvider;
import com.ibm.emptoris.audit.provider.PrincipalProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.InstanceNotFoundException;
import javax.management.MalformedObjectNameException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most maps that transmitters and notification paths read are concurrent, while the per-class
 * queue sets inside msgMapping are plain HashSets changed only through the synchronized mapping
 * methods.
 */
public class SyncServerManager {

    private final static Logger LOG = LoggerFactory.getLogger(SyncServerManager.class);

    private ClientConfigurationService ccs;
    private Set<ClientConfig> serverSideClients;
    /**
     * Maps a client ID to the handler-instance map supplied by its LocalClientConfig;
     * configureQueue passes it to each LocalMessageTransmitter it creates, and it is null for
     * clients that never registered one.
     */
    private final Map<String, Map<String, MessageHandler<DtoMessage<?>>>> serverSideClientHandlerInstanceMapping = new HashMap<String, Map<String, MessageHandler<DtoMessage<?>>>>();

    private SynchronizationServiceRegistry registry;
    private SyncRecordDao srDao;
    private SyncServerNodeDao ssnDao;
    private SyncServerConfigDao sscDao;

    /**
     * Each flag is set in a finally block, so an exception part-way through still marks the step
     * done and a repeat call does not run it again; volatile makes the flag visible to threads
     * that skip synchronization.
     */
    private volatile boolean didInit = false;
    private volatile boolean didTransmitterInit = false;
    private volatile boolean didValidateServerId = false;

    private URL myNotifLocation;
    private URL extNotifLocation;

    /**
     * Read once when init() builds the notifier thread, so changing it after init has no effect on
     * that thread.
     */
    private long notificationTimeToWait = 5000L;

    /**
     * These error limits and the pause time are copied into each transmitter by configureQueue, so
     * changes apply only to queues configured afterwards.
     */
    private int maxTransientErrors = 3;
    private int maxSyncErrors = 3;
    private long comErrorPauseTime = 300000L;
    /**
     * -1 means "not set": configureQueue applies each poll value only when it is greater than -1,
     * so otherwise the queue keeps its own default.
     */
    private long queuePollPeriod = -1;
    private long eagerPollPeriod = -1;
    private long eagerPollDuration = -1;

    /**
     * Name-keyed cache in front of msgMapping, filled lazily by getQueues and cleared whenever
     * msgMapping changes, so a lookup never returns a stale set.
     */
    private final Map<String, Set<SyncQueue>> messageTypeToQueueMapping = new ConcurrentHashMap<String, Set<SyncQueue>>();
    /**
     * DTO class to every queue whose client maps that class; addEntityToQueueMapping adds entries
     * and setEntityToQueueMapping replaces them all.
     */
    private final Map<Class<?>, Set<SyncQueue>> msgMapping = new ConcurrentHashMap<Class<?>, Set<SyncQueue>>();
    private final MessageTransmitterNotificationListener mtListener = new MessageTransmitterNotificationListener();
    /**
     * Every client ID that configureQueue has handled. IDs are not removed on deletion, so
     * notifyQueues reaches a client whose association was removed, and notifyQueue then rebuilds
     * that client's queue from stored configuration.
     */
    private final Set<String> clientIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Client ID to its queue and transmitter pair; the pair object is replaced on reconfiguration
     * and is removed only when deleteTransmitter is asked to deregister the queue.
     */
    private final Map<String, QueueTransmitterAssociation> clientToQueueMapping = new ConcurrentHashMap<String, QueueTransmitterAssociation>();
    private MessageSecurityManager securityManager = null;
    private boolean allowUntrustedSslConnections = false;
    private SyncRecordCleanupTask cleanupThread;
    private boolean cleanupThreadEnabled = true;
    private File syncServerHome = null;
    /**
     * Name of the subdirectory under the server home that holds the "serverid" properties file,
     * and the property key under which the id is stored.
     */
    private final static String SECURITY_HOME = "security";
    private final static String SERVER_NODE_ID_PROP_KEY = "com.ibm.emptoris.dsf.server.id";

    private boolean compressionEnabled = true;
    /**
     * -1 leaves each remote transmitter's threshold alone; setCompressionThreshold accepts only
     * positive sizes, and configureQueue applies the value only when it is above zero.
     */
    private int compressionThreshold = -1;
    private boolean messageSigningEnabled = true;

    /**
     * Passed to every remote MessageTransmitter as its client node stickiness; local transmitters
     * do not receive it.
     */
    private long defaultStickiness = 500L;

    /**
     * A DTO name's index in this array becomes its rank in the comparator from
     * getInitialSyncComparator; the empty default ranks nothing.
     */
    private String[] initialSyncOrdering = new String[0];
    private Set<String> channelListing = new HashSet<String>();

    private boolean useDtoCache = true;
    private DtoCache dtoCache = null;
    /**
     * Pool sizes and keep-alive passed to AbstractMessageTransmitter.initPrefetchService, which
     * configureCache calls only when DTO caching is on.
     */
    private int minPrefetchThreads = 0;
    private int maxPrefetchThreads = 10;
    private long prefetchThreadKeepAliveSeconds = 30;

    private SyncServerClusterCoordinator clusterCoordinator;
    private DsfTransactionSynchronizationRegistry txSynchronizationRegistry;

    private SynchronizationTaskProcessor synchronizationTaskProcessor;

    private TransmitterNotificationThread notifierThread;

    /**
     * The last id accepted by publishServerId, so repeated heartbeats with the same id skip the
     * file read; configuredServerId is instead handed to the security manager during init.
     */
    private volatile String publishedServerId = null;
    private String configuredServerId = null;

    /**
     * Lock timeout used when reading or writing the server id file; setFileLockTimeout ignores
     * values of 1 or less, so the default 10000 stays in that case.
     */
    private long fileLockTimeout = 10000;
    
    private SyncServerConfigMBean configMBean = null;

    private ConfigurableServerSideClientFactory serverSideClientFactory;
    private LocalMessageTransmitterNamingProvider localMessageTransmitterNamingProvider;
    private DynamicLocalClientLoader dynamicLoader;
    
    private boolean allowDefaultAuditing = true;
    
    private boolean useInitialSyncOrderingInTx = true;

    /**
     * The order matters: the coordinator is initialized before initTransmitter because
     * isTransmittingNode delegates to it, and the notifier thread starts before queues exist.
     * getMessageSecurityManager throws when none is set, so init fails without a security manager.
     */
    public void init() {
        if (!didInit) {
            initAuditProvider();
            MessageSecurityManager msm = getMessageSecurityManager();
            if (msm != null) {
                msm.setConfiguredServerId(getConfiguredServerId());
            }
            // A config MBean supplied beforehand is kept; otherwise one is built from the config
            // DAO, which must already be set.
            configMBean = (configMBean == null) ? new SyncServerConfigMBean(sscDao) : configMBean;
            clusterCoordinator = new SyncServerClusterCoordinator(ssnDao, this);
            clusterCoordinator.init(myNotifLocation);
            notifierThread = new TransmitterNotificationThread(this, getNotificationTimeToWait());
            // Daemon thread, so it does not keep the JVM alive at shutdown; it runs for as long as
            // the process does.
            Thread t = new Thread(notifierThread, "Message Transmitter Notification Thread");
            t.setDaemon(true);
            t.start();
            // The finally block sets didInit even when transmitter setup or JMX registration
            // throws, so a later init() call will not retry; getSynchronizationTaskProcessor then
            // treats the manager as initialized.
            try {
                initTransmitter();
                DsfJmxRegistryFactory.getInstance().register(new SyncRecordTableView(getSyncRecordDao()));
                DsfJmxRegistryFactory.getInstance().register(new SyncRecordTableView(getSyncRecordDao().getAuditDao()));
                DsfJmxRegistryFactory.getInstance().register(configMBean);
            } finally {
                didInit = true;
            }
        }
    }

    /**
     * Fills in missing global audit and principal providers with defaults unless default auditing
     * is disabled, then makes sure a composite audit provider has a handler for the "DSF"
     * component. The supports check keeps repeated calls from registering a second
     * DSFComponentAuditProvider.
     */
    private void initAuditProvider() {
        AuditProvider auditProvider = AuditAspect.getAuditProvider();
        PrincipalProvider principalProvider = AuditAspect.getPrincipalProvider();
        if (auditProvider == null) {
        	if (allowDefaultAuditing) {
        		LOG.warn("No audit provider configured.  Configuring default implementation.");
        		auditProvider = DefaultComponentAuditProviderFactory.getDefaultAuditProvider();
        		AuditAspect.setAuditProvider(auditProvider);
        		LOG.info(new StringBuilder("Audit provider set to: [").append(auditProvider.getClass().getCanonicalName()).append("]").toString());        		
        	} else {
        		LOG.warn("No audit provider configured and default auditing has been disabled.");
        	}
        }
        if (principalProvider == null) {
        	if (allowDefaultAuditing) {
        		LOG.warn("No principal provider configured.  Configuring default implementation.");
        		principalProvider = DefaultComponentAuditProviderFactory.getDefaultPrincipalProvider();
        		AuditAspect.setPrincipalProvider(principalProvider);
        		LOG.info(new StringBuilder("Principal provider set to: [").append(principalProvider.getClass().getCanonicalName()).append("]").toString());
        	} else {
        		LOG.warn("No principal provider configured and default auditing has been disabled.");
        	}
        }
        
        // This checks the local variable, so a default provider installed just above is the one
        // examined here; with defaults disabled and nothing configured it stays null and only a
        // warning is logged.
        if (auditProvider != null) {
        	if (auditProvider instanceof CompositeComponentAuditProvider) {
        		LOG.info("Registering DSF component audit provider");
        		CompositeComponentAuditProvider compositeProvider = (CompositeComponentAuditProvider)auditProvider;
        		if (!compositeProvider.supports("DSF")) {
    	    		compositeProvider.register(new DSFComponentAuditProvider());
    	    		LOG.info(new StringBuilder().append("Registered [").append(DSFComponentAuditProvider.class.getSimpleName()).append("] to handle the [").append("DSF").append("] component.").toString());
        		} else {
        			LOG.info("AuditProvider supports the component type [DSF]");
        		}
        	} else {
        		LOG.warn("Configured auditing provider does not support component audit providers.");        		
        	}        	
    	} else {
    		LOG.warn("Auditing not configured.");
    	}
    }

    /**
     * Runs once; synchronized so concurrent callers wait for the first result. didValidateServerId
     * is set only after the body finishes, so a thrown exception leaves it false and the next call
     * tries again. clusterCoordinator must exist, so init() has to come first.
     */
    public synchronized void validateServerId() {
        if (!didValidateServerId) {
            MessageSecurityManager msm = getMessageSecurityManager();
            if (msm != null) {
                // When the coordinator says to validate, the id in the local file is checked with
                // the security manager. If the security manager returns a different id, the new id
                // is saved, and stored client addresses and tokens and non-transmitting node
                // records are cleared, since they belong to the old id.
                if (clusterCoordinator.doValidateServerId()) {
                    String localServerId = getLocalServerId();
                    String validatedServerId = msm.validateServerId(localServerId);
                    if (validatedServerId == null) {
                        throw new SynchronizationServiceRuntimeException("Could not get validated server id.");
                    } else if (!validatedServerId.equals(localServerId)) {
                        saveLocalServerId(validatedServerId);
                        clearAllClientAddressesAndTokens();
                        clearAllNonTransmittingServerNodes();
                    }
                } else {
                    // Otherwise the security manager's own id is used: it is validated and then
                    // written to the local file, so getLocalServerId and publishServerId see the
                    // same value afterwards.
                    String persistedServerId = msm.getServerId();
                    if (persistedServerId == null) {
                        throw new SynchronizationServiceRuntimeException("Could not get persisted server id.");
                    } else {
                        msm.validateServerId(persistedServerId);
                        saveLocalServerId(persistedServerId);
                    }
                }
            }
            didValidateServerId = true;
        }
    }

    /**
     * Does nothing on a non-transmitting node and runs at most once until shutdownTransmitter
     * resets the flag. Order matters: prefetch records go back to pending before any queue starts,
     * the cache exists before configureQueue hands it to transmitters, and server-side clients are
     * persisted before startFromPersistedConfig reads all configurations, so they are included.
     */
    public void initTransmitter() {
        if (!didTransmitterInit && isTransmittingNode()) {
            try {
                resetPrefetchRecords();
                configureCache();
                configureServerSideClients();
                startCleanupThread();
                startFromPersistedConfig();
            } finally {
                didTransmitterInit = true;
            }
        }
    }

    /**
     * Deletes every transmitter and deregisters every queue, then drops the cache reference so the
     * next configureCache builds a fresh one or accepts a new setCache. Resetting
     * didTransmitterInit lets initTransmitter run the full sequence again.
     */
    public synchronized void shutdownTransmitter() {
        deleteAllTransmitters();
        if (dtoCache != null) {
            dtoCache.clear();
            dtoCache = null;
        }
        AbstractMessageTransmitter.closePrefetchService();
        if (cleanupThread != null) {
            cleanupThread.stop();
            cleanupThread = null;
        }
        didTransmitterInit = false;
    }

    /**
     * Builds or rebuilds the queue/transmitter pair for one client without starting it; callers
     * follow with activateTransmitter. An existing queue and transmitter are reused, and a config
     * whose protocol is exactly "local" gets an in-process transmitter. If a DTO class has no
     * registered service, the exception comes after the old transmitter has been stopped, so any
     * earlier association stays in place with that transmitter stopped.
     */
    public void configureQueue(ClientConfig config) 
        throws MalformedURLException, 
        ClassNotFoundException, 
        InstantiationException, 
        IllegalAccessException, 
        MalformedObjectNameException, 
        InstanceNotFoundException {
        if (!isTransmittingNode()) {
            throw new SynchronizationServiceRuntimeException("Attempted to configure a queue on a non-transmitting node!");
        }
        SyncQueue queue = null;
        AbstractMessageTransmitter mt = null;
        QueueTransmitterAssociation existingAssociation = clientToQueueMapping.get(config.getClientId());
        if (existingAssociation != null) {
            queue = existingAssociation.queue;
            mt = existingAssociation.transmitter;
        }
        // The reused transmitter is stopped before setQueue and configure change it.
        if (mt != null) {
            mt.stop(true);
        }
        // A queue left by deleteTransmitter without deregistration is reused here; a new queue is
        // created only when the client has none.
        if (queue == null) {
            queue = new SyncQueue();
            queue.setClientId(config.getClientId());
            queue.setSyncRecordDao(srDao);
        }
        if (queuePollPeriod > -1) {
            queue.setPollPeriod(queuePollPeriod);
        }
        if (eagerPollPeriod > -1) {
            queue.setEagerPollPeriod(eagerPollPeriod);
        }
        if (eagerPollDuration > -1) {
            queue.setEagerPollDuration(eagerPollDuration);
        }
        // The comparison is case-sensitive; validateLocalClientConfig always sets the protocol to
        // lower-case "local", so registered local clients match it.
        boolean isLocal = "local".equals(config.getProtocol());
        if (mt == null) {
            if (isLocal) {
                // Null when no handler instances were registered for this client ID.
                Map<String, MessageHandler<DtoMessage<?>>> configuredHandlerMappings = serverSideClientHandlerInstanceMapping.get(config.getClientId());
                LocalMessageTransmitter lmt = new LocalMessageTransmitter(configuredHandlerMappings, serverSideClientFactory);
                if (localMessageTransmitterNamingProvider != null) {
                    String transmitterName = localMessageTransmitterNamingProvider.getName(config);
                    lmt.setName(transmitterName);
                    queue.setName(transmitterName);
                }
                mt = lmt;
            } else {
                mt = new MessageTransmitter();
            }
        }
        mt.setQueue(queue);
        mt.configure(config);
        // getMsgMap must be non-null here; validateLocalClientConfig enforces that for local
        // clients.
        Map<String, SyncTargetInfo> classToHandlerMapping = config.getMsgMap();
        Set<String> msgClassNames = classToHandlerMapping.keySet();
        // every mapped DTO class must have a registered synchronization service
        for (String cName : msgClassNames) {
            // Any class name unknown to the registry fails the whole configuration before the
            // association is stored or any class mapping is added.
            if (registry.nonblockingRetrieve(cName) == null) {
                throw new SynchronizationServiceRuntimeException("The server does not know how to handle the specified class: " + cName);
            }
        }
        if (!isLocal) {
            MessageTransmitter rmt = (MessageTransmitter) mt;
            rmt.initializeRemoteClientConnectionPool(config, isAllowUntrustedSslConnections());
            rmt.setDoCompress(compressionEnabled);
            // The threshold is applied only when a positive value was configured; otherwise the
            // transmitter keeps its own.
            if (compressionThreshold > 0) {
                rmt.setCompressionThreshold(compressionThreshold);
            }
            // getMessageSecurityManager throws when none is set, so a remote client cannot be
            // configured without one.
            MessageSecurityManager securityManager = getMessageSecurityManager();
            if (securityManager != null) {
                rmt.setMessageSecurityManager(securityManager);
                rmt.setDoSign(messageSigningEnabled);
            } else {
                LOG.warn("Server security manager missing.  Cannot send secured messages!");
            }
            rmt.setMaxSyncErrors(maxSyncErrors);
            rmt.setClientNodeStickiness(getDefaultStickiness());
        }
        mt.setSynchronizationRegistry(registry);
        mt.setMaxTransientErrors(maxTransientErrors);
        mt.setPauseTime(comErrorPauseTime);
        mt.setDtoArguments(config.getDtoConfig());
        // A new association object replaces any previous one for this client ID, holding the
        // reused or new queue and transmitter.
        QueueTransmitterAssociation qta = new QueueTransmitterAssociation();
        qta.queue = queue;
        qta.transmitter = mt;
        clientToQueueMapping.put(config.getClientId(), qta);
        // Class.forName can still throw here and leave the class mappings partly added, although
        // the association is already stored.
        for (String cName : msgClassNames) {
            addEntityToQueueMapping(Class.forName(cName), queue);
        }
        // dtoCache is null if configureCache has not run, so transmitters configured before
        // initTransmitter get no cache.
        if (useDtoCache) {
            mt.setDtoCache(dtoCache);
        }
        // This local variable hides the synchronization registry field of the same name for the
        // rest of the method.
        DsfJmxRegistry registry = DsfJmxRegistryFactory.getInstance();
        registry.register(queue);
        registry.register(mt);
        clientIds.add(config.getClientId());
        mtListener.addMessageTransmitter(mt);
    }

    /**
     * Synchronized together with setEntityToQueueMapping so the HashSet inside msgMapping is never
     * changed by two threads at once. Clearing the name cache makes getQueues rebuild its view on
     * the next call.
     */
    private synchronized void addEntityToQueueMapping(Class<?> clazz, SyncQueue queue) {
        Set<SyncQueue> queues = msgMapping.get(clazz);
        if (queues == null) {
            queues = new HashSet<SyncQueue>();
            msgMapping.put(clazz, queues);
        }
        queues.add(queue);
        messageTypeToQueueMapping.clear();
    }

    /**
     * Starts the transmitter only if it is not already running, so repeated calls are harmless; a
     * missing association or a deleted transmitter only logs a warning.
     */
    public void activateTransmitter(String clientId) {
        QueueTransmitterAssociation qta = clientToQueueMapping.get(clientId);
        if (qta == null || qta.transmitter == null) {
            LOG.warn("Tried to activate queue when no QueueTransmitterAssociation found for clientId=" + clientId);
        } else if (!qta.transmitter.isRunning()) {
            qta.transmitter.start();
        }
    }

    /**
     * Every transmitter receives stop(false) before any receives stop(true), so all are signalled
     * in the first pass before the second pass begins.
     */
    public void deactivateAllTransmitters() {
        Set<Entry<String, QueueTransmitterAssociation>> allQueues = clientToQueueMapping.entrySet();
        // a transmitter deleted without its queue leaves its association with no transmitter
        for (Entry<String, QueueTransmitterAssociation> e : allQueues) {
            if (e.getValue().transmitter != null) e.getValue().transmitter.stop(false);
        }
        for (Entry<String, QueueTransmitterAssociation> e : allQueues) {
            if (e.getValue().transmitter != null) e.getValue().transmitter.stop(true);
        }
    }

    /**
     * Unlike deleteTransmitter, this keeps the transmitter and queue registered, so
     * activateTransmitter can restart them.
     */
    public void deactivateTransmitter(String clientId) {
        QueueTransmitterAssociation qta = clientToQueueMapping.get(clientId);
        if (qta == null || qta.transmitter == null) {
            LOG.warn("Tried to deactivate queue when no QueueTransmitterAssociation found for clientId=" + clientId);
        } else {
            qta.transmitter.stop(true);
        }
    }

    public void deleteTransmitter(String clientId) {
        deleteTransmitter(clientId, false);
    }

    /**
     * Stops the transmitter, removes it from the listener and JMX, cleans it up and clears the
     * reference. Without deregisterQueue the queue and association stay so configureQueue can
     * reuse the queue; msgMapping entries still point at the queue in either case. If a JMX call
     * throws, the exception is logged and the remaining steps are skipped.
     */
    public void deleteTransmitter(String clientId, boolean deregisterQueue) {
        deactivateTransmitter(clientId);
        QueueTransmitterAssociation qta = clientToQueueMapping.get(clientId);
        if (qta != null && qta.transmitter != null) {
            try {
                mtListener.removeMessageTransmitter(qta.transmitter);
                DsfJmxRegistryFactory.getInstance().deregister(qta.transmitter);
                qta.transmitter.cleanup();
                qta.transmitter = null;
                if (deregisterQueue) {
                    DsfJmxRegistryFactory.getInstance().deregister(qta.queue);
                    qta.queue = null;
                    clientToQueueMapping.remove(clientId);
                }
            } catch (MalformedObjectNameException e) {
                LOG.warn("", e);
            } catch (InstanceNotFoundException e) {
                LOG.warn("", e);
            }
        }
    }

    /**
     * Removing entries while iterating is allowed because ConcurrentHashMap iterators are weakly
     * consistent and do not throw ConcurrentModificationException.
     */
    private void deleteAllTransmitters() {
        for (String clientId : clientToQueueMapping.keySet()) {
            deleteTransmitter(clientId, true);
        }
    }

    /**
     * Returns an unmodifiable snapshot taken at call time; associations added later are not
     * reflected.
     */
    public Collection<SyncQueue> getAllQueues() {
        Set<Entry<String, QueueTransmitterAssociation>> entries = clientToQueueMapping.entrySet();
        Set<SyncQueue> queues = new HashSet<SyncQueue>();
        for (Entry<String, QueueTransmitterAssociation> e : entries) {
            queues.add(e.getValue().queue);
        }
        return Collections.unmodifiableCollection(queues);
    }

    public SyncQueue getQueueForClient(String clientId) {
        QueueTransmitterAssociation qta = clientToQueueMapping.get(clientId);
        return (qta != null) ? qta.queue : null;
    }

    /**
     * Looks up the name cache first; on a miss it loads the class and caches an unmodifiable view
     * of msgMapping's set. For a class mapped by two clients the result holds both queues. No
     * mapping returns null without caching it, so each such call loads the class again; an unknown
     * class name throws ClassNotFoundException.
     */
    public Set<SyncQueue> getQueues(String entityClassName) throws ClassNotFoundException {
        if (messageTypeToQueueMapping.containsKey(entityClassName)) {
            return messageTypeToQueueMapping.get(entityClassName);
        }
        Class<?> entityClass = Class.forName(entityClassName);
        Set<SyncQueue> q = msgMapping.get(entityClass);
        if (q != null) {
            // The view wraps the live set, so a queue added later for this class appears through
            // the cached entry too.
            q = Collections.unmodifiableSet(q);
            messageTypeToQueueMapping.put(entityClassName, q);
            return q;
        } else {
            return null;
        }
    }

    public SyncRecordDao getSyncRecordDao() {
        return srDao;
    }

    /**
     * The transmitting node returns its own URL. Other nodes return a cached remote URL, or ask
     * the coordinator for the current transmitting node and cache its location. If no node is
     * found, null is returned and not cached, so the next call asks again.
     */
    public URL getTransmitterNotificationURL() {
        if (isTransmittingNode()) {
            return myNotifLocation;
        } else if (extNotifLocation != null) {
            return extNotifLocation;
        } else {
            SyncServerNode ssn = clusterCoordinator.getTransmittingNode();
            if (ssn != null) {

                extNotifLocation = ssn.getLocation();

            }
            return extNotifLocation;
        }
    }

    /**
     * Overrides the cached remote URL, so getTransmitterNotificationURL returns this value on
     * non-transmitting nodes without asking the coordinator.
     */
    public void updateTransmitterNotificationURL(URL url) {
        extNotifLocation = url;
    }

    public boolean isInitialized() {
        return didInit;
    }

    public boolean isTransmittingNode() {
        return clusterCoordinator.isTransmittingNode();
    }

    /**
     * An unknown client is configured and started on demand from its stored configuration. Any
     * failure, including a missing configuration, is logged and the method returns without
     * notifying.
     */
    public void notifyQueue(String clientId) {
        QueueTransmitterAssociation qta = clientToQueueMapping.get(clientId);
        if (qta == null) {
            ClientConfig cc = ccs.findCommonClientConfig(clientId);
            try {
                configureQueue(cc);
                activateTransmitter(clientId);
                qta = clientToQueueMapping.get(clientId);
            } catch (Exception e) {
                LOG.error("Error configuring queue during notification process.", e);
                return;
            }
        }
        qta.queue.notifyQueue();
    }

    public void notifyQueues() {
        for (String clientId : clientIds) {
            notifyQueue(clientId);
        }
    }

    public void setClientConfigurationService(ClientConfigurationService ccs) {
        this.ccs = ccs;
    }

    /**
     * Both this setter and setTransientErrorPauseTime write the same field, which configureQueue
     * passes to each transmitter as its pause time.
     */
    @Deprecated
    public void setComErrorPauseTime(long comErrorPauseTime) {
        LOG.warn("setComErrorPauseTime() is deprecated.  Use setTransientErrorPauseTime() instead.");
        this.comErrorPauseTime = comErrorPauseTime;
    }

    public void setTransientErrorPauseTime(long transientErrorPauseTime) {
        this.comErrorPauseTime = transientErrorPauseTime;
    }

    /**
     * Replaces the whole mapping. putAll stores the caller's sets themselves, so later changes by
     * the caller or by addEntityToQueueMapping touch those same sets.
     */
    public synchronized void setEntityToQueueMapping(Map<Class<?>, Set<SyncQueue>> msgMapping) {
        this.msgMapping.clear();
        this.msgMapping.putAll(msgMapping);
        messageTypeToQueueMapping.clear();
    }

    /**
     * Whether this node transmits is decided only by the cluster coordinator, so the argument is
     * ignored.
     */
    @Deprecated
    public void setIsTransmittingNode(boolean b) {
        LOG.warn("Calling setIsTransmittingNode() is deprecated.  No action taken.");
    }

    @Deprecated
    public void setMaxComErrors(int maxTransientErrors) {
        LOG.warn("setMaxComErrors() is deprecated.  Use setMaxTransientErrors() instead.");
        setMaxTransientErrors(maxTransientErrors);
    }

    public void setMaxTransientErrors(int maxTransientErrors) {
        this.maxTransientErrors = maxTransientErrors;
    }

    public void setMaxSyncErrors(int maxSyncErrors) {
        this.maxSyncErrors = maxSyncErrors;
    }

    public void setQueuePollPeriod(long pollPeriod) {
        this.queuePollPeriod = pollPeriod;
    }

    public void setEagerQueuePollPeriod(long pollPeriod) {
        this.eagerPollPeriod = pollPeriod;
    }

    public void setEagerQueuePollDuration(long pollDuration) {
        this.eagerPollDuration = pollDuration;
    }

    public void setSynchronizationServiceRegistry(SynchronizationServiceRegistry registry) {
        this.registry = registry;
    }

    public SynchronizationServiceRegistry getSynchronizationServiceRegistry() {
        return this.registry;
    }

    public void setSyncRecordDao(SyncRecordDao srDao) {
        this.srDao = srDao;
    }

    /**
     * Only the first non-null DAO is kept; later calls are ignored. The same holds for
     * setSyncServerConfigDao.
     */
    public void setSyncServerNodeDao(SyncServerNodeDao ssnDao) {
        if (this.ssnDao == null) {
            this.ssnDao = ssnDao;
        }
    }

    public void setSyncServerConfigDao(SyncServerConfigDao sscDao) {
        if (this.sscDao == null) {
            this.sscDao = sscDao;
        }
    }

    public void setMessageTransmitterListenerLogging(boolean enabled) {
        mtListener.setLoggingEnabled(enabled);
    }

    public void setMessageTransmitterRestartDelay(long wait) {
        mtListener.setRestartDelay(wait);
    }

    public void setTransmitterNotificationURL(URL notifLocation) {
        this.myNotifLocation = notifLocation;
    }

    /**
     * The factory is asked once, here; later changes in the factory are not seen.
     */
    public void setTransmitterNotificationURLFactory(TransmitterNotificationURLFactory factory) {
        this.myNotifLocation = factory.getTransmitterNotificationURL();
    }

    /**
     * Several stored configurations can share a client ID; for each ID only the first one returned
     * by getAll is used. Each is configured and started in turn. The first checked exception is
     * wrapped and stops the loop, leaving earlier clients running. The duration event is ended
     * even on failure.
     */
    private void startFromPersistedConfig() {
        EventDuration restartDuration = new EventDuration("SynchronizationService.restartQueues");
        Map<String, ClientConfig> toStart = new HashMap<String, ClientConfig>();
        for (ClientConfig config : ccs.getAll()) {
            String id = config.getClientId();
            if (!toStart.containsKey(id)) {
                toStart.put(id, config);
            }
        }
        try {
            for (ClientConfig cc : toStart.values()) {
                try {
                    configureQueue(cc);
                } catch (MalformedURLException e) {
                    throw new SynchronizationServiceRuntimeException("Error restarting persisted configuration.", e);
                } catch (ClassNotFoundException e) {
                    throw new SynchronizationServiceRuntimeException("Error restarting persisted configuration.", e);
                } catch (InstantiationException e) {
                    throw new SynchronizationServiceRuntimeException("Error restarting persisted configuration.", e);
                } catch (IllegalAccessException e) {
                    throw new SynchronizationServiceRuntimeException("Error restarting persisted configuration.", e);
                } catch (MalformedObjectNameException e) {
                    throw new SynchronizationServiceRuntimeException("Error restarting persisted configuration.", e);
                } catch (InstanceNotFoundException e) {
                    throw new SynchronizationServiceRuntimeException("Error restarting persisted configuration.", e);
                }
                activateTransmitter(cc.getClientId());
            }
        } finally {
            restartDuration.endEvent();
        }
    }

    private void clearAllClientAddressesAndTokens() {
        ccs.clearAllClientAddressesAndTokens();
    }

    private void clearAllNonTransmittingServerNodes() {
        ssnDao.clearNonTransmittingNodes();
    }

    /**
     * Records left in prefetch state are put back to pending before the transmitters start, so
     * they are picked up again.
     */
    private void resetPrefetchRecords() {
        srDao.resetPrefetchRecordsToPending();
    }

    /**
     * The cleanup task gets the same record DAO and config MBean as the rest of the manager; with
     * cleanup disabled no task exists, and shutdownTransmitter's null check covers that.
     */
    private void startCleanupThread() {
        if (cleanupThreadEnabled) {
            cleanupThread = new SyncRecordCleanupTask();
            cleanupThread.setSyncRecordDao(srDao);
            cleanupThread.setConfigMBean(configMBean);
            cleanupThread.start();
        } else {
            LOG.warn("Cleanup thread not started because it is disabled.");
        }
    }

    /**
     * Does nothing when caching is off. Without a cache set through setCache, it uses the LRU
     * provider if commons-collections' LRUMap class can be loaded, and a null provider otherwise.
     * A cache without a transaction synchronization registry gets the one set through
     * setTxSynchronizationRegistry, else a Spring one if Spring's
     * TransactionSynchronizationManager is on the classpath, else a JTA one. The chosen registry
     * is kept in the field for later calls.
     */
    private synchronized void configureCache() {
        if (useDtoCache) {
            if (dtoCache == null) {
                try {
                    Class.forName("org.apache.commons.collections.map.LRUMap");
                    dtoCache = new LruDtoCacheProvider("DefaultDtoCacheProvider");
                } catch (ClassNotFoundException e) {
                    LOG.warn("LRUMap not available.  DTO caching will not be enabled.");
                    dtoCache = new NullDtoCacheProvider("NullDtoCacheProvider");
                }
            }
            if (dtoCache.getTxSynchronizationRegistry() == null) {
                LOG.info("DTO cache has no transaction synchronization registry specified.  Will try to configure one.");
                if (txSynchronizationRegistry != null) {
                    LOG.info("Using specified synchronization registry [" + txSynchronizationRegistry.getClass().getCanonicalName() + "]");
                    dtoCache.setTxSynchronizationRegistry(txSynchronizationRegistry);
                } else {
                    try {
                        Class.forName("org.springframework.transaction.support.TransactionSynchronizationManager");
                        LOG.warn("No synchronization registry specified.  Spring detected, so using default Spring synchronization registry implementation which may or may not be suitable for your environment.");
                        txSynchronizationRegistry = new SpringSynchronizationRegistry();
                    } catch (ClassNotFoundException e) {
                        LOG.warn("No synchronization registry specified.  Falling back to JTA implementation which may or may not be suitable for your environment.");
                        txSynchronizationRegistry = new JtaSynchronizationRegistry();
                    }
                }
                dtoCache.setTxSynchronizationRegistry(txSynchronizationRegistry);
            }
            // Only caches that implement the admin console MBean interface are exposed over JMX.
            if (dtoCache instanceof AdminConsoleMBeanIntf) {
                DsfJmxRegistryFactory.getInstance().register(dtoCache);
            }
            if (dtoCache instanceof AbstractMapBasedDtoCache) {
                AbstractMapBasedDtoCache mapCache = (AbstractMapBasedDtoCache) dtoCache;
                // The isInitialized check keeps a cache from being initialized twice when
                // configureCache runs again after shutdownTransmitter and setCache.
                if (!mapCache.isInitialized()) {
                    LOG.info("Initializing cache [" + mapCache.getClass().getCanonicalName() + "]");
                    mapCache.init();
                }
            }
            AbstractMessageTransmitter.initPrefetchService(minPrefetchThreads, maxPrefetchThreads, prefetchThreadKeepAliveSeconds);
        }
    }

    /**
     * Accepted only while no cache is configured, which is before initTransmitter or after
     * shutdownTransmitter. A rejected call logs a stack trace only at debug level, to show the
     * caller.
     */
    public synchronized void setCache(DtoCache cache) {
        if (this.dtoCache == null) {
            this.dtoCache = cache;
        } else {
            LOG.warn("Attempt to change DTO cache after it has already been configured.  Ignoring.", LOG.isDebugEnabled() ? new Throwable() : null);
        }
    }

    public DtoCache getCache() {
        return dtoCache;
    }

    /**
     * Read by configureCache and configureQueue; changing it after transmitters are configured
     * does not remove caches already handed out.
     */
    public void setUseCache(boolean useCache) {
        this.useDtoCache = useCache;
    }

    /**
     * The back-reference is set before the loader is stored; its load() runs later from
     * configureServerSideClients during initTransmitter.
     */
    public void setDynamicConfigLoader(DynamicLocalClientLoader dynamicLoader) {
        dynamicLoader.setSyncServerManager(this);
        this.dynamicLoader = dynamicLoader;
    }

    /**
     * Runs the dynamic loader, then persists each statically configured server-side client that is
     * not stored yet or whose application version differs. For example, stored "1.0" and
     * configured "1.1" is persisted again, while "1.0" and "1.0" is skipped. If two stored local
     * configs share a client ID, the later one in the list is the one compared.
     */
    private void configureServerSideClients() {
        if (dynamicLoader != null) {
            dynamicLoader.load();
        }
        if (serverSideClients != null) {
            List<ClientConfig> existingClientsList = ccs.getAllLocal();
            Map<String, ClientConfig> existingClients = new HashMap<String, ClientConfig>();
            for (ClientConfig c : existingClientsList) {
                existingClients.put(c.getClientId(), c);
            }
            for (ClientConfig ssc : serverSideClients) {
                String clientId = ssc.getClientId();
                ClientConfig existingConfig = existingClients.get(clientId);
                if (existingConfig == null) {
                    ccs.persist(ssc);
                } else {
                    String existingVersion = existingConfig.getApplicationVersion();
                    String configuredVersion = ssc.getApplicationVersion();
                    // The configured version is known to be non-null because
                    // setServerSideClientConfig validated it; the stored version may be null,
                    // which counts as different.
                    if (!configuredVersion.equals(existingVersion)) {
                        ccs.persist(ssc);
                    }
                }
            }
        }
    }

    /**
     * Registers an in-process client at runtime. It validates and normalizes the config and
     * replaces any existing pair for the client ID. It persists the config when it is dynamic, new
     * or has a new version, and runs the initial sync for each DTO not yet marked done. It then
     * configures and starts the queue.
     */
    public void registerLocalClient(LocalClientConfig lc) {
        validateLocalClientConfig(lc);
        boolean isDynamic = lc instanceof DynamicLocalClientConfig;
        if (isDynamic) {
            ((DynamicLocalClientConfig)lc).setSyncServerManager(this);
        }
        ClientConfig cc = lc.getClientConfig();
        String clientId = cc.getClientId();
        // Any existing pair is removed and deregistered, so configureQueue below builds a new
        // queue and transmitter.
        if (clientToQueueMapping.get(clientId) != null) {
            deleteTransmitter(cc.getClientId(), true);
        }
        serverSideClientHandlerInstanceMapping.put(clientId, lc.getDtoHandlerInstances());
        ClientConfig existingConfig = ccs.getConfig(cc.getClientId(), cc.getClientNodeId());
        // Dynamic clients are always persisted and reloaded; others only when there is no stored
        // config for this client and node or the stored application version differs.
        if (isDynamic || existingConfig == null || !existingConfig.getApplicationVersion().equals(cc.getApplicationVersion())) {
            ccs.persist(cc);
            if (isDynamic) {
                ((DynamicLocalClientConfig)lc).load();
            }
            Map<String, SyncTargetInfo> msgMap = cc.getMsgMap();
            if (msgMap != null) {
                Set<Entry<String, SyncTargetInfo>> entries = msgMap.entrySet();
                for (Entry<String, SyncTargetInfo> entry : entries) {
                    String dtoClass = entry.getKey();
                    SyncTargetInfo sti = entry.getValue();
                    // Each DTO is synced and marked done one at a time, both stored and in memory.
                    // If syncAll fails, the persisted config and the DTOs already marked stay, so
                    // a later registration syncs only the rest.
                    if (!sti.isInitialSyncOk()) {
                        SynchronizationService<?> syncService = getSynchronizationServiceRegistry().retrieve(dtoClass);
                        try {
                            syncService.syncAll(clientId, sti.getChannelId());
                        } catch (SynchronizationException e) {
                            throw new SynchronizationServiceRuntimeException("Error performing initial sync", e);
                        }
                        ccs.setInitialSyncOk(cc, dtoClass, true);
                        sti.setInitialSyncOk(true);
                    }
                }
            }
        }
        // Any configuration failure is wrapped with the client ID; the transmitter is started only
        // after configuration succeeds.
        try {
            configureQueue(cc);
        } catch (Exception e) {
            throw new SynchronizationServiceRuntimeException("Error while dynamically registering local client [" + clientId + "]", e);
        }
        activateTransmitter(clientId);
    }

    /**
     * Rejects a config that has no client ID, message map or application version. It warns about
     * remote-only settings and then forces them to local values: protocol "local", no address,
     * port -1. This changes the caller's ClientConfig. A missing node ID defaults to the client
     * ID.
     */
    private void validateLocalClientConfig(LocalClientConfig lc) {
        ClientConfig c = lc.getClientConfig();
        if (c.getClientId() == null) {
            throw new SynchronizationServiceRuntimeException("Server-side clients must specify a client ID.");
        }
        if (c.getMsgMap() == null) {
            throw new SynchronizationServiceRuntimeException("Server-side clients must specify a mapping of DTOs to MessageHandlers.");
        }
        if (c.getApplicationVersion() == null) {
            throw new SynchronizationServiceRuntimeException("Synchronization ClientConfig objects must have a non-null application version.");
        }
        if (c.getProtocol() != null && !"local".equalsIgnoreCase(c.getProtocol())) {
            LOG.warn("Attempt to configure a server-side client with a protocol other than 'local'.  Please fix your configuration for client [" + c.getClientId() + "].");
        }
        if (c.getAddress() != null) {
            LOG.warn("Attempt to configure an IP address for an in-process client.  Please fix your configuration for client [" + c.getClientId() + "].");
        }
        // getPort can be null, so it is checked before the Integer is unboxed for the comparison.
        if (c.getPort() != null && c.getPort() > 0) {
            LOG.warn("Attempt to configure a communications port for an in-process client.  Please fix your configuration for client [" + c.getClientId() + "].");
        }

        if (c.getClientNodeId() == null) {
            c.setClientNodeId(c.getClientId());
        }

        c.setProtocol("local");
        c.setAddress(null);
        c.setPort(-1);

        {
            // Each DTO class and handler class is loaded without being initialized, through this
            // class's loader, so no static initializers run; handlers must extend
            // AbstractServerSideClient.
            Map<String, SyncTargetInfo> mMap = c.getMsgMap();
            Set<Map.Entry<String, SyncTargetInfo>> entries = mMap.entrySet();
            for (Map.Entry<String, SyncTargetInfo> entry : entries) {
                String dtoClassName = entry.getKey();
                String handlerClassName = entry.getValue().getTargetName();
                try {
                    Class.forName(dtoClassName, false, getClass().getClassLoader());
                    Class<?> handlerClass = Class.forName(handlerClassName, false, getClass().getClassLoader());
                    if (!(AbstractServerSideClient.class.isAssignableFrom(handlerClass))) {
                        throw new SynchronizationServiceRuntimeException("The handler for a server-side client must extend [" + AbstractServerSideClient.class.getCanonicalName() + "].  Instead got [" + handlerClass.getCanonicalName()+ "]");
                    }
                } catch (ClassNotFoundException cnfe) {
                    throw new SynchronizationServiceRuntimeException("Server-side client configuration references a class that cannot be found. [clientId=" + c.getClientId() + "]", cnfe);
                }
            }
        }
    }

    /**
     * Validates every client first, so one bad entry throws before serverSideClients is replaced;
     * entries validated before it have already had their handler instances stored. The configs are
     * persisted later by configureServerSideClients. A null argument leaves the previous set
     * unchanged.
     */
    public void setServerSideClientConfig(Set<LocalClientConfig> clients) {
        if (clients != null) {
            Set<ClientConfig> clientConfigSet = new HashSet<ClientConfig>();
            for (LocalClientConfig lc : clients) {
                validateLocalClientConfig(lc);
                ClientConfig c = lc.getClientConfig();
                clientConfigSet.add(c);
                serverSideClientHandlerInstanceMapping.put(c.getClientId(), lc.getDtoHandlerInstances());
            }
            serverSideClients = clientConfigSet;
        }
    }

    /**
     * Requires an existing association; an unknown client ID only logs a warning.
     */
    public void wakeUpTransmitter(String clientId) {
        QueueTransmitterAssociation qta = clientToQueueMapping.get(clientId);
        if (qta != null) {
            qta.transmitter.wakeUp();
        } else {
            LOG.warn("Tried to wake up queue when no QueueTransmitterAssociation found for clientId=" + clientId);
        }
    }

    public void refreshTransmitter(String clientId) {
        QueueTransmitterAssociation qta = clientToQueueMapping.get(clientId);
        if (qta != null) {
            qta.transmitter.refresh();
        } else {
            LOG.warn("Tried to wake up queue when no QueueTransmitterAssociation found for clientId=" + clientId);
        }
    }

    /**
     * Mutable pair shared through clientToQueueMapping. transmitter is null after
     * deleteTransmitter without queue deregistration; queue is cleared only just before the
     * association is removed.
     */
    private static class QueueTransmitterAssociation {

        public SyncQueue queue;
        public AbstractMessageTransmitter transmitter;

    }

    public synchronized void setMessageSecurityManager(MessageSecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    /**
     * Throws instead of returning null, so every caller that reaches this without a configured
     * manager fails at this point.
     */
    public synchronized MessageSecurityManager getMessageSecurityManager() {
        if (securityManager == null) {
            throw new SynchronizationServiceRuntimeException("No MessageSecurityManager configured!");
        }
        return securityManager;
    }

    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    public void setCompressionEnabled(boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
    }

    /**
     * Values of zero or less are ignored with a warning and the previous threshold stays.
     */
    public void setCompressionThreshold(int numBytes) {
        if (numBytes > 0) {
            this.compressionThreshold = numBytes;
        } else {
            LOG.warn("Attempted to configure compression threshold with size [" + numBytes + "].  Value must be > 0.  Setting ignored.");
        }
    }

    public boolean isMessageSigningEnabled() {
        return messageSigningEnabled;
    }

    public void setMessageSigningEnabled(boolean messageSigningEnabled) {
        this.messageSigningEnabled = messageSigningEnabled;
    }

    /**
     * Copies the list into an array; comparators already built keep whatever order they captured
     * on first use.
     */
    public void setInitialSyncOrdering(List<String> dtoNames) {
        initialSyncOrdering = dtoNames.toArray(new String[dtoNames.size()]);
    }

    /**
     * Listed names sort by list position, listed names come before unlisted ones, and unlisted
     * names use natural String order. With ordering [B, A]: compare("A","B") gives 1.compareTo(0)
     * > 0, so B sorts first; compare("A","Z") with Z unlisted gives -1; compare("X","Y") falls
     * back to "X".compareTo("Y") < 0.
     */
    public Comparator<String> getInitialSyncComparator() {
        Comparator<String> dtoNameComparator = null;
        if (initialSyncOrdering != null) {
            dtoNameComparator = new Comparator<String>() {

                private Map<String, Integer> ordering;

                public int compare(String o1, String o2) {
                    Integer v1 = getOrdering().get(o1);
                    Integer v2 = getOrdering().get(o2);
                    if (v1 != null) {
                        if (v2 != null) {
                            return v1.compareTo(v2);
                        } else {
                            return -1;
                        }
                    } else if (v2 != null) {
                        return 1;
                    } else {
                        return o1.compareTo(o2);
                    }
                }

                // Built lazily on the first compare from the array current at that moment. A name
                // listed twice keeps its later index because the later put overwrites the earlier
                // one.
                private Map<String, Integer> getOrdering() {
                    if (ordering == null) {
                        ordering = new HashMap<String, Integer>();
                        String[] ord = SyncServerManager.this.initialSyncOrdering;
                        for (int i = 0; i < ord.length; i++) {
                            ordering.put(ord[i], i);
                        }
                    }
                    return ordering;
                }
            };
        }
        return dtoNameComparator;
    }

    /**
     * unmodifiableSet is a view, not a copy, so later changes the caller makes to the set are
     * visible through getChannelListing and isValidChannel.
     */
    public void setChannelListing(Set<String> channels) {
        channelListing = Collections.unmodifiableSet(channels);
    }

    public Set<String> getChannelListing() {
        return Collections.unmodifiableSet(channelListing);
    }

    /**
     * Only exact membership counts; with the empty default listing every channel name is rejected.
     */
    public boolean isValidChannel(String channelName) {
        return channelListing.contains(channelName);
    }

    public long getDefaultStickiness() {
        return defaultStickiness;
    }

    public void setDefaultStickiness(long defaultStickiness) {
        this.defaultStickiness = defaultStickiness;
    }

    /**
     * notifierThread is created by init(), so this must not be called before init.
     */
    public void notifyTransmitterOfAddition(String entityType) {
        notifierThread.notify(entityType);
    }

    public long getNotificationTimeToWait() {
        return notificationTimeToWait;
    }

    public void setNotificationTimeToWait(long notificationTimeToWait) {
        this.notificationTimeToWait = notificationTimeToWait;
    }

    public int getMinPrefetchThreads() {
        return minPrefetchThreads;
    }

    public void setMinPrefetchThreads(int minPrefetchThreads) {
        this.minPrefetchThreads = minPrefetchThreads;
    }

    public int getMaxPrefetchThreads() {
        return maxPrefetchThreads;
    }

    public void setMaxPrefetchThreads(int maxPrefetchThreads) {
        this.maxPrefetchThreads = maxPrefetchThreads;
    }

    public long getPrefetchThreadKeepAliveSeconds() {
        return prefetchThreadKeepAliveSeconds;
    }

    public void setPrefetchThreadKeepAliveSeconds(long prefetchThreadKeepAliveSeconds) {
        this.prefetchThreadKeepAliveSeconds = prefetchThreadKeepAliveSeconds;
    }

    public boolean isAllowUntrustedSslConnections() {
        return allowUntrustedSslConnections;
    }

    public void setAllowUntrustedSslConnections(boolean allowUntrustedSslConnections) {
        this.allowUntrustedSslConnections = allowUntrustedSslConnections;
    }

    public String getConfiguredServerId() {
        return configuredServerId;
    }

    public void setConfiguredServerId(String configuredServerId) {
        this.configuredServerId = configuredServerId;
    }

    public long getFileLockTimeout() {
        return fileLockTimeout;
    }

    public void setFileLockTimeout(long fileLockTimeout) {
        // Values of 1 or less keep the previous timeout; for example 0 leaves the default 10000.
        if (fileLockTimeout > 1) {
            this.fileLockTimeout = fileLockTimeout;
        }
    }

    public File getSyncServerHome() {
        if (syncServerHome == null) {
            throw new SynchronizationServiceRuntimeException("No synchronization server home found.");
        }
        return syncServerHome;
    }

    /**
     * The registry is wrapped in an interceptor, so the getter returns the wrapper rather than the
     * object passed in, and configureCache hands the wrapper to the cache.
     */
    public void setTxSynchronizationRegistry(DsfTransactionSynchronizationRegistry txSynchronizationRegistry) {
        this.txSynchronizationRegistry = new TransactionSynchronizationRegistryInterceptor(txSynchronizationRegistry);
    }

    public DsfTransactionSynchronizationRegistry getTxSynchronizationRegistry() {
        return this.txSynchronizationRegistry;
    }

    /**
     * The field is assigned before the directory is created, so if mkdirs fails the exception is
     * thrown but the field still points at the missing path.
     */
    public void setSyncServerHome(File syncServerHome) {
        this.syncServerHome = syncServerHome;
        if (!syncServerHome.exists()) {
            if (!syncServerHome.mkdirs()) {
                throw new SynchronizationServiceRuntimeException("Could not create synchronization server home [" + syncServerHome.getAbsolutePath() + "]");
            }
        }
    }

    /**
     * Creates the security directory on demand; only saveLocalServerId uses this, so reads never
     * create directories.
     */
    private File getSyncServerSecurityHome() {
        File secHome = new File(getSyncServerHome(), SECURITY_HOME);
        if (!secHome.exists()) {
            if (!secHome.mkdirs()) {
                throw new SynchronizationServiceRuntimeException("Could not create synchronization server security home [" + secHome.getAbsolutePath() + "]");
            }
        }
        return secHome;
    }

    /**
     * Reads the server id from the "serverid" properties file through a file-locking stream. A
     * missing file or missing property gives null, an I/O error is wrapped, and a directory at
     * that path throws.
     */
    private String getLocalServerId() {
        File serverIdFile = new File(new File(getSyncServerHome(), SECURITY_HOME), "serverid");
        String serverId = null;
        if (serverIdFile.exists()) {
            if (!serverIdFile.isDirectory()) {
                Properties pf = new Properties();
                BufferedInputStream in = null;
                try {
                    InputStream lockingInputStream = FileLockingInputOutputStreamFactory.getInputStream(serverIdFile, getFileLockTimeout());
                    in = new BufferedInputStream(lockingInputStream);
                    pf.load(in);
                } catch (IOException ioe) {
                    throw new SynchronizationServiceRuntimeException("Error while reading [" + serverIdFile.getAbsolutePath() + "]", ioe);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            LOG.warn("Error closing input stream [" + serverIdFile.getAbsolutePath() + "]", e);
                        }
                    }
                }
                serverId = (String) pf.get(SERVER_NODE_ID_PROP_KEY);
            } else {
                throw new SynchronizationServiceRuntimeException("Server id file is a directory.  It must be a file. [" + serverIdFile.getAbsolutePath() + "]");
            }
        }
        return serverId;
    }

    /**
     * Overwrites the file with a single property through a file-locking stream, creating the
     * security directory if needed. Properties.store also writes the comment line and a timestamp
     * line.
     */
    private void saveLocalServerId(String serverId) {
        File serverIdFile = new File(getSyncServerSecurityHome(), "serverid");
        Properties pf = new Properties();
        pf.put(SERVER_NODE_ID_PROP_KEY, serverId);
        BufferedOutputStream out = null;
        try {
            OutputStream lockingOutputStream = FileLockingInputOutputStreamFactory.getOutputStream(serverIdFile, getFileLockTimeout());
            out = new BufferedOutputStream(lockingOutputStream);
            pf.store(out, "DSF Server Identifier");
            out.flush();
        } catch (IOException ioe) {
            throw new SynchronizationServiceRuntimeException("Error while writing [" + serverIdFile.getAbsolutePath() + "]", ioe);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOG.warn("Error closing output stream [" + serverIdFile.getAbsolutePath() + "]", e);
                }
            }
        }
    }

    /**
     * Ignores null and repeats of the last published id. Otherwise it writes the id only when the
     * file has none or holds a different one. For example, file "a" and heartbeat "b" rewrites the
     * file, while file "b" and heartbeat "b" only records "b" as published.
     */
    public void publishServerId(String serverId) {
        if (serverId != null && !serverId.equals(publishedServerId)) {
            String persistedLocalServerId = getLocalServerId();
            if (persistedLocalServerId == null) {
                LOG.info("Received new server id from transmitter heartbeat [" + serverId + "]");
                saveLocalServerId(serverId);
            } else if (!persistedLocalServerId.equals(serverId)) {
                LOG.info("Received updated server id from transmitter heartbeat [" + serverId + "]");
                saveLocalServerId(serverId);
            }
            publishedServerId = serverId;
        }
    }

    public SyncServerConfigMBean getConfigMBean() {
        return this.configMBean;
    }

    public void setServerSideClientFactory(ConfigurableServerSideClientFactory serverSideClientFactory) {
        this.serverSideClientFactory = serverSideClientFactory;
    }

    public void setLocalMessageTransmitterNamingProvider(LocalMessageTransmitterNamingProvider localMessageTransmitterNamingProvider) {
        this.localMessageTransmitterNamingProvider = localMessageTransmitterNamingProvider;
    }

	public void setAllowDefaultAuditing(boolean allow) {
		this.allowDefaultAuditing = allow;
	}
	
	/**
	 * Created lazily on first call and reused after that; synchronized so only one instance is
	 * built. Calling it before init() throws IllegalStateException.
	 */
	public synchronized SynchronizationTaskProcessor getSynchronizationTaskProcessor() {
		if (didInit) {
			if (synchronizationTaskProcessor == null) {
				synchronizationTaskProcessor = new SynchronizationTaskProcessor(this);
			}
			return synchronizationTaskProcessor;			
		} else {
			throw new IllegalStateException("Must call init() before fetching the SynchronizationTaskProcessor.");
		}
	}

	/**
	 * True only once getSynchronizationTaskProcessor has been called after init, since nothing
	 * else creates the processor.
	 */
	public synchronized boolean hasSynchronizationTaskProcessor() {
		if (synchronizationTaskProcessor != null) {
			return true;
		}
		return false;
	}

	public void setCleanupThreadEnabled(boolean cleanupThreadEnabled) {
		this.cleanupThreadEnabled = cleanupThreadEnabled;
	}

	/**
	 * Returns the flag set by setUseInitialSyncOrderingInTransactions; it defaults to true.
	 */
	public boolean getUseInitialSyncOrderingInTransactions() {
		return useInitialSyncOrderingInTx;
	}

	public void setUseInitialSyncOrderingInTransactions(
			boolean useInitialSyncOrderingInTx) {
		this.useInitialSyncOrderingInTx = useInitialSyncOrderingInTx;
	}
}
