package com.melnenix.sync.server.cluster.coordinator;

import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.server.SyncServerManager;
import com.melnenix.sync.server.SyncServerNode;
import com.melnenix.sync.server.dataAccess.SyncServerNodeDao;

import java.net.URL;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coordinates the inter-server synchronization activities of a synchronization
 * server cluster.  Provides cluster leader arbitration and integrates
 * synchronization server node heartbeats.
 *
 */

public class SyncServerClusterCoordinator {

    private final SyncServerNodeDao ssnDao;
    private final SyncServerManager serverManager;

    private SyncServerNode transmittingNode = null;
    private SyncServerNode thisNode = null;

    private HeartbeatService heartbeatService = null;

    /**
     * Heartbeat period, in seconds.
     */
    private volatile int heartbeatRate = 15;
    /**
     * With the default rate, 4 misses give a flatline duration of 60000 ms.
     */
    private volatile int allowedMisses = 4;
    private static final Logger LOG =
            LoggerFactory.getLogger(SyncServerClusterCoordinator.class);

    /**
     * Set only at the end of init. If init throws, it may be called again.
     */
    private boolean didInit = false;
    /**
     * Guards only setThisNode and getThisNode. init assigns thisNode directly, before any
     * heartbeat thread starts.
     */
    private final ReentrantReadWriteLock thisNodeLock =
            new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock thisNodeReadLock = thisNodeLock.readLock();
    private final ReentrantReadWriteLock.WriteLock thisNodeWriteLock = thisNodeLock.writeLock();

    /**
     * Cleared only in init, when this node could not claim the transmitter role.
     */
    private boolean validateServerId = true;

    /**
     * Constructor.
     *
     * @param dao  A synchronization server node DAO.
     */
    public SyncServerClusterCoordinator(SyncServerNodeDao dao,
                                        SyncServerManager syncServerManager) {
        this.ssnDao = dao;
        this.serverManager = syncServerManager;
    }

    /**
     * Initializes the synchronization server node cluster.  If there is no
     * synchronization server transmitter, the executing node will initialize
     * itself as the cluster transmitter (rather a newly configured cluster
     * or a transmitting node failure). Otherwise, records itself as a cluster
     * node, recording its URL, and marks as a listener.  The node URL
     * is used for cluster leader arbitration.
     * <p>
     * Starts the heartbeat thread for leader contention and node recognition
     * between synchronization server nodes.  The rate at which the heartbeat
     * thread updates a synchronization server node's recorded time and the
     * number of heartbeats a leader candidate must miss before contending
     * for leader status are configurable.
     *
     * @param myUrl The URL of the synchronization server node.
     */
    public void init(URL myUrl) {

        if (didInit) {
            throw new IllegalStateException(new StringBuilder("Attempted to initialize ")
                    .append(getClass().getSimpleName()).append(" more than once.").toString());
        }

        if (myUrl == null) {
            throw new SynchronizationServiceRuntimeException(
                    "Cannot configure a synchronization server node without a notification URL");
        }

        // Created before the DAO calls, because clearing an expired transmitter needs the flatline
        // duration.
        heartbeatService = new HeartbeatService(this);

        // Try to find an existing node entry for this URL
        thisNode = ssnDao.findByURL(myUrl);
        // Entry does not exist, create it
        if (thisNode == null) {
            // The row is persisted before contending, so that setAsTransmitter and later findByURL
            // lookups have an entry for this URL.
            SyncServerNode node = new SyncServerNode();
            node.setLocation(myUrl);
            ssnDao.persist(node);
            thisNode = node;
        }

        try {
            // Clears a transmitter whose heartbeat is older than the flatline duration, then tries
            // to claim the role. Any failure is treated as another node holding it.
            ssnDao.clearExpiredTransmitter(heartbeatService.getMaxFlatlineDuration());
            ssnDao.setAsTransmitter(thisNode);
            transmittingNode = thisNode;
        } catch (Throwable t) {
            // An exception occurred meaning we weren't able to set the current
            // node as the transmitting node.
            // Attempt to retrieve the transmitting node. It is possible it may have
            // failed between methods, in which case we lack control and throw an exception.
            transmittingNode = ssnDao.getTransmittingNode();
            validateServerId = false;
            if (transmittingNode == null) {
                throw new SynchronizationServiceRuntimeException("Could not set this node as a synchronization server transmitter " +
                        "and no other transmitter found.", t);
            }
        }

        // If this node is the transmitter, initialize it; otherwise wait as a standby poller.
        if (thisNode.isTransmitter()) {
            // The choice rests on this node's own flag, not on transmittingNode.
            initializeTransmitter();
        } else {
            initializePoller();
        }

        didInit = true;

    }

    /**
     * Sets the synchronization server node the current application is
     * executing against.  Thread-safe.
     *
     * @param thisNode A synchronization server node.
     */
    void setThisNode(SyncServerNode thisNode) {
        // Receives null from the heartbeat threads when no row matches this node's URL. The node
        // is then kept by its URL as no transmitter, so the poller can store its row again.
        thisNodeWriteLock.lock();
        try {
            if (thisNode == null) {
                thisNode = new SyncServerNode();
                thisNode.setLocation(this.thisNode.getLocation());
            }
            this.thisNode = thisNode;
        } finally {
            thisNodeWriteLock.unlock();
        }
    }

    /**
     * Gets the synchronization server node the current application is
     * executing against.  Thread-safe.
     *
     * @return A synchronization server node.
     */
    SyncServerNode getThisNode() {
        thisNodeReadLock.lock();
        try {
            return thisNode;
        } finally {
            thisNodeReadLock.unlock();
        }
    }

    /**
     * Indicates whether the synchronization server node executing the current
     * method is also playing the role of synchronization server transmitter
     * for the cluster.
     *
     * @return True if the executing node is the synchronization server
     *         transmitter.
     */
    public boolean isTransmittingNode() {
        return getThisNode().isTransmitter();
    }

    /**
     * Gets the synchronization server node entity that is marked as the
     * server transmitter.
     *
     * @return A synchronization server node.
     */
    public SyncServerNode getTransmittingNode() {
        // Queries the DAO on every call rather than returning the transmittingNode field.
        return ssnDao.getTransmittingNode();
    }

    /**
     * Gets the synchronization server node DAO.
     *
     * @return A synchronization server node DAO.
     */
    SyncServerNodeDao getSyncServerNodeDao() {
        return ssnDao;
    }

    /**
     * Stops the synchronization server transmitter.  First attempts to stop
     * the current synchronization server transmitter, then starts the
     * heartbeat polling thread so the node acts as a standby.
     */
    void shutdownTransmitter() {
        // The finally block starts the poller even if the manager's shutdown throws. That
        // exception still propagates to the caller.
        try {
            serverManager.shutdownTransmitter();
        } finally {
            heartbeatService.startPoller();
        }
    }

    /**
     * Runs any required procedures to configure the current synchronization
     * server node as the cluster transmitter. Will fall back to a standby
     * node if it cannot properly initialize as the transmitter.
     */
    void initializeTransmitter() {
        // The server ID is validated and the transmitter initialized before the heartbeat starts.
        // Any failure in these steps sends the node back to standby.
        try {
            serverManager.validateServerId();
            serverManager.initTransmitter();
            heartbeatService.startHeartbeat();
            LOG.info("Node is configured as DSF transmitter.");
        } catch (Throwable t) {
            // Log error and fall back to standby.
            LOG.error("Error while initializing transmitter.  " +
                    "Will attempt to fall back to standby node.", t);
            shutdownTransmitter();
        }
    }

    /**
     * Runs any required procedures to configure the current synchronization
     * server node as a listener.  Triggers the start of the DSF heartbeat
     * polling thread.
     */
    void initializePoller() {
        heartbeatService.startPoller();
        LOG.info("Node is configured as DSF transmitter standby.");
    }

    /**
     * The long return type makes the flatline product long from its last multiplication on.
     */
    public long getAllowedMisses() {
        return allowedMisses;
    }

    public int getHeartbeatRate() {
        return heartbeatRate;
    }

    /**
     * Read by the running threads on each pass. A rate of 0 makes them loop without pausing, and
     * join(0) in HeartbeatService waits without a time limit.
     */
    public void setHeartbeatRate(int heartbeatRate) {
        this.heartbeatRate = heartbeatRate;
    }

    /**
     * Zero misses make the flatline duration 0, so any positive elapsed time counts as flatlined.
     */
    public void setAllowedMisses(int allowedMisses) {
        this.allowedMisses = allowedMisses;
    }

    /**
     * Publishes the URL of the currently recognized synchronization server
     * transmitter to the DSF server manager.
     *
     * @param url The URL of the synchronization server transmitter.
     */
    void publishTransmitterURL(URL url) {
        serverManager.updateTransmitterNotificationURL(url);
    }


    /**
     * Indicates whether the server ID should be validated.
     *
     * @return False if this node could not be set as transmitter during
     *         initialization.
     */
    public boolean doValidateServerId() {
        // True unless init failed to claim the transmitter role.
        return validateServerId;
    }

    /**
     * Publishes the server id of the currently recognized synchronization server
     * transmitter to the DSF server manager.
     *
     * @param serverId The server id of the synchronization server transmitter.
     */
    public void publishServerId(String serverId) {
        serverManager.publishServerId(serverId);
    }
}
