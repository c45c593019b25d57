package com.melnenix.sync.server.cluster.coordinator;

import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.server.SyncServerManager;
import com.melnenix.sync.server.SyncServerNode;
import com.melnenix.sync.server.dataAccess.SyncServerNodeDao;

import java.net.URL;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that implements a heartbeat for the synchronization server nodes
 * associated with a running instance of the synchronization server.
 */
public class HeartbeatService {

    private final SyncServerClusterCoordinator coordinator;
    private final SyncServerNodeDao ssnDao;
    /**
     * The logger is named after SyncServerManager, so messages from these threads appear under
     * that category.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SyncServerManager.class);

    /**
     * At most one thread of each kind is tracked. A field is replaced only after its old thread
     * has stopped, or the start throws.
     */
    private HeartbeatPollingThread pollingThread = null;
    private HeartbeatThread updateThread = null;

    /**
     * Constructor.
     *
     * @param syncServerClusterCoordinator A synchronization server cluster
     *                                     coordinator.
     */
    public HeartbeatService(
            SyncServerClusterCoordinator syncServerClusterCoordinator) {
        coordinator = syncServerClusterCoordinator;
        ssnDao = coordinator.getSyncServerNodeDao();
    }

    /**
     * Starts the DSF server heartbeat service.
     * If a heartbeat service is already running, will wait for it to stop before
     * starting a new one.
     */
    void startHeartbeat() {

        // Asks the running heartbeat to stop, then waits up to four heartbeat periods: rate 15
        // gives 15 * 4 * 1000 = 60000 ms. An interrupt is ignored; the liveness check below
        // decides.
        if (updateThread != null &&
                updateThread.isAlive()) {
            try {
                updateThread.end();
                updateThread.join(coordinator.getHeartbeatRate() *
                        4 * 1000);
            } catch (InterruptedException ie) {
            }
        }

        // If the old thread is still running after the wait, refuse to start, so two heartbeat
        // writers never run at once.
        if (updateThread != null &&
                updateThread.isAlive()) {
            throw new SynchronizationServiceRuntimeException("Attempt to start a heartbeat thread " +
                    "failed because one is already running.");
        }

        // The poller is started before throwing, so a non-transmitting node still stands by even
        // though the caller sees a failure.
        if (!coordinator.getThisNode().isTransmitter()) {
            startPoller();
            throw new SynchronizationServiceRuntimeException("Attempt to start a heartbeat thread " +
                    "on a non-transmitting node.");
        }

        updateThread = new HeartbeatThread();
        // Starting the heartbeat asks the poller to end.
        startThread(updateThread, pollingThread);
    }

    /**
     * Starts a synchronization server node and service companion thread
     * that polls for the current server leader.
     */
    void startPoller() {

        if (pollingThread != null &&
                pollingThread.isAlive()) {
            try {
                pollingThread.end();
                pollingThread.join(coordinator.getHeartbeatRate() * 4 * 1000);
            } catch (InterruptedException ie) {
            }
        }

        if (pollingThread != null &&
                pollingThread.isAlive()) {
            throw new SynchronizationServiceRuntimeException("Attempt to start a heartbeat polling thread " +
                    "failed because one is already running.");
        }

        pollingThread = new HeartbeatPollingThread();
        // Starting the poller asks the heartbeat thread to end, so a node does not keep both roles
        // past their next loop check.
        startThread(pollingThread, updateThread);
    }

    /**
     * Starts the given thread, and optionally stops another thread.
     *
     * @param toStart  A stopped thread to start.
     * @param toStop   A running thread to stop.  May be NULL.
     */
    private void startThread(Thread toStart,
                             AbstractHeartbeatServiceThread toStop) {
        // end() only clears a flag. The other thread is not joined; it exits after finishing its
        // current pass and sleep.
        if (toStop != null &&
                toStop.isAlive()) {
            toStop.end();
        }

        toStart.start();
    }

    /**
     * Gets the maximum length of time to wait after the last heartbeat before
     * attempting to contend for leader status.
     *
     * @return A flatline duration, in milliseconds.
     */
    long getMaxFlatlineDuration() {
        // Example: rate 15 s and 4 allowed misses give 15 * 1000 * 4 = 60000 ms.
        return coordinator.getHeartbeatRate() *
                1000 * coordinator.getAllowedMisses();
    }

    /**
     * An abstract base class for the heartbeat service threads.
     */
    private abstract class AbstractHeartbeatServiceThread extends Thread {
        /**
         * Checked once per loop pass, so a stop takes effect only after the current pass and its
         * sleep.
         */
        protected volatile boolean keepPolling = true;

        /**
         * Ends the thread's execution.
         */
        public void end() {
            keepPolling = false;
        }
    }

    /**
     * A thread that polls the transmitter heartbeat and contends for
     * transmitter status when the transmitter has flatlined.
     *
     */
    private class HeartbeatPollingThread extends AbstractHeartbeatServiceThread {

        /**
         * Constructor.
         */
        public HeartbeatPollingThread() {
            super();
            setName("DSF Heartbeat Poller");
            // Daemon, so these threads do not keep the JVM alive.
            setDaemon(true);
        }

        /**
         * Checks the time elapsed since the transmitter recorded a heartbeat, and if
         * the time is greater than the max allowed, clears the expired
         * transmitter and attempts to set the current node as leader.
         */
        public void run() {
            while (keepPolling) {
                // Any failure during a pass is logged, and the poller keeps running.
                try {
                    // Recomputed on every pass, so changes to the rate or the allowed misses take
                    // effect without a restart.
                    long maxAllowedFlatlineTime = getMaxFlatlineDuration();

                    Heartbeat heartbeat = ssnDao.getTransmitterHeartbeat();

                    // Can set the transmitter URL as it propagates via
                    // heartbeats.
                    if (heartbeat != null && heartbeat.getNodeUrl() != null) {
                        coordinator.publishTransmitterURL(heartbeat.getNodeUrl());
                        coordinator.publishServerId(heartbeat.getServerId());
                    }

                    // A missing heartbeat is treated the same as a flatlined one.
                    if (heartbeat == null || heartbeat.getElapsedTime() > maxAllowedFlatlineTime) {
                        // A stale transmitter is cleared before claiming the role. A failure while
                        // claiming falls to the catch below.
                        ssnDao.clearExpiredTransmitter(maxAllowedFlatlineTime);
                        try {
                            ssnDao.setAsTransmitter(coordinator.getThisNode());
                            SyncServerNode thisNode =
                                    ssnDao.findByURL(coordinator.getThisNode().getLocation());
                            coordinator.setThisNode(thisNode);
                            // If the current node was elected, it is now marked as transmitter
                            if (thisNode != null && thisNode.isTransmitter()) {
                                coordinator.initializeTransmitter();
                                // Ends this loop after the current pass. Starting the heartbeat
                                // also asks this poller to end.
                                keepPolling = false;
                            }

                        } catch (Throwable e) {
                            // Set transmitter URL if we failed to become the
                            // leader, as others may just be late on the heartbeat.
                            URL transmitterUrl = ssnDao.getTransmitterUrl();
                            if (transmitterUrl != null) {
                                coordinator.publishTransmitterURL(transmitterUrl);
                            }
                        }
                    }
                } catch (Throwable t) {
                    LOG.error("Error occurred during synchronization server heartbeat polling", t);
                }

                try {
                    // Sleeps one heartbeat period. Waking early does not stop the loop; only
                    // keepPolling does.
                    Thread.sleep(coordinator.getHeartbeatRate() * 1000);
                } catch (Throwable t) {
                    LOG.warn("Caught throwable while sleeping.  Waking up early.", t);
                }
            }
        }
    }

    /**
     * A class that will periodically update the calling node's entry in the
     * DSF cluster list.
     */
    private class HeartbeatThread extends AbstractHeartbeatServiceThread {

        /**
         * Constructor.
         */
        public HeartbeatThread() {
            super();
            setName("DSF Heartbeat");
            setDaemon(true);
        }

        /**
         * Records a heartbeat for the executing node.  If the heartbeat cannot
         * be recorded and the node either has no database entry or is no
         * longer recognized as transmitter, shuts down the transmitter.
         */
        public void run() {
            while (keepPolling) {
                try {
                    boolean didUpdate = false;
                    try {
                        // A false return, an SQLException and the DAO's exception when no row
                        // was updated all count as a missed update.
                        didUpdate = ssnDao.updateHeartbeat(coordinator.getThisNode());
                    } catch (SQLException | SynchronizationServiceRuntimeException e) {
                        didUpdate = false;
                    }

                    if (!didUpdate) {
                        SyncServerNode thisNode =
                                ssnDao.findByURL(coordinator.getThisNode().getLocation());
                        coordinator.setThisNode(thisNode);
                        // A missing row or a lost transmitter flag hands the node back to standby.
                        // shutdownTransmitter starts the poller.
                        if (thisNode == null || !thisNode.isTransmitter()) {
                            coordinator.shutdownTransmitter();
                            keepPolling = false;
                        }
                    }
                } catch (Throwable t) {
                    // Logging is guarded so that even a failing logger cannot end the heartbeat
                    // loop.
                    try {
                        LOG.error("Error occured during synchronization server heartbeat processing", t);
                    } catch (Throwable t2) {
                    }
                }

                try {
                    Thread.sleep(coordinator.getHeartbeatRate() * 1000);
                } catch (Throwable t) {
                    LOG.warn("Caught throwable while sleeping.  Waking up early.", t);
                }
            }
        }
    }
}
