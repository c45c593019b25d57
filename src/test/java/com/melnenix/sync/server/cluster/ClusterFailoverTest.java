package com.melnenix.sync.server.cluster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnenix.sync.TestServer;
import com.melnenix.sync.config.ClientConfigurationService;
import com.melnenix.sync.server.MessageSecurityManager;
import com.melnenix.sync.server.SyncServerManager;
import com.melnenix.sync.server.SyncServerNode;
import com.melnenix.sync.server.cluster.coordinator.SyncServerClusterCoordinator;
import com.melnenix.sync.server.dataAccess.SyncRecordDao;
import com.melnenix.sync.server.dataAccess.SyncServerConfigDao;
import com.melnenix.sync.server.dataAccess.jdbc.SyncServerKeyStoreJdbc;
import com.melnenix.sync.server.dataAccess.jdbc.SyncServerNodeDaoJdbc;
import com.melnenix.sync.service.SynchronizationServiceRegistry;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;

import javax.sql.DataSource;

import org.junit.Test;

/**
 * Election and failover of two nodes on one database: node A is the root context, node B is wired
 * by hand from the same classes as sync-server.xml wires them, on A's DataSource.
 * SyncServerManager creates its coordinator inside init, so the test reaches it through the
 * private field and uses the coordinator's own setters for a 1 s heartbeat, and wakes the
 * sleeping heartbeat threads (they treat an interrupt as "wake up early") so the new rate applies
 * at once.
 */
public class ClusterFailoverTest {

    private static final String LOCAL_CLIENT = "exampleLocalClient";

    @Test
    public void standbyTakesOverWhenTheTransmitterStopsAndLoadsTheKeyPair() throws Exception {
        TestServer a = TestServer.root("cluster");
        try {
            SyncServerManager am = a.bean(SyncServerManager.class);
            MessageSecurityManager amsm = a.bean(MessageSecurityManager.class);
            assertTrue(am.isTransmittingNode());

            final DataSource ds = a.bean(DataSource.class);
            SyncServerNodeDaoJdbc bDao = new SyncServerNodeDaoJdbc() { { setDataSource(ds); init(); } };
            MessageSecurityManager bmsm = new MessageSecurityManager();
            bmsm.setSyncServerKeyStoreDao(new SyncServerKeyStoreJdbc() { { setDataSource(ds); init(); } });
            SyncServerManager bm = new SyncServerManager();
            bm.setSynchronizationServiceRegistry(a.bean(SynchronizationServiceRegistry.class));
            bm.setSyncRecordDao(a.context.getBean("syncRecordDao", SyncRecordDao.class));
            bm.setSyncServerNodeDao(bDao);
            bm.setSyncServerConfigDao(a.bean(SyncServerConfigDao.class));
            bm.setClientConfigurationService(ClientConfigurationService.getInstance());
            bm.setMessageSecurityManager(bmsm);
            bm.setConfiguredServerId(am.getConfiguredServerId());
            bm.setSyncServerHome(new File("target/test-home/cluster-b-" + System.nanoTime()));
            URL bUrl = new URL("http://standby.example:8081/sync/notify");
            bm.setTransmitterNotificationURL(bUrl);
            bm.init();

            // B stands by; it knows A's URL, and the database refuses a second transmitter row.
            assertFalse(bm.isTransmittingNode());
            assertEquals(am.getTransmitterNotificationURL(), bm.getTransmitterNotificationURL());
            SyncServerNode b = new SyncServerNode();
            b.setLocation(bUrl);
            try {
                bDao.setAsTransmitter(b);
                fail("a second transmitter row was accepted");
            } catch (Exception expected) {
            }

            // 1 s heartbeats; B's flatline is 3 s. While A beats, B stays standby.
            SyncServerClusterCoordinator ac = coordinator(am);
            SyncServerClusterCoordinator bc = coordinator(bm);
            ac.setHeartbeatRate(1);
            bc.setHeartbeatRate(1);
            bc.setAllowedMisses(3);
            wake("DSF Heartbeat");
            wake("DSF Heartbeat Poller");
            Thread.sleep(3500);
            assertFalse(bm.isTransmittingNode());
            assertEquals(am.getTransmitterNotificationURL(), bDao.getTransmittingNode().getLocation());

            // A goes down: its transmitters stop and its heartbeat stops (next one in an hour).
            am.shutdownTransmitter();
            ac.setHeartbeatRate(3600);
            long end = System.currentTimeMillis() + 20000;
            while (bm.getQueueForClient(LOCAL_CLIENT) == null && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertTrue(bm.isTransmittingNode());
            assertEquals(bUrl, bDao.getTransmittingNode().getLocation());
            assertTrue(bm.getQueueForClient(LOCAL_CLIENT) != null);
            // The new transmitter loaded the stored key pair rather than making a new one.
            assertArrayEquals(amsm.getPrivateKey().getEncoded(), bmsm.getPrivateKey().getEncoded());
        } finally {
            a.stop();
        }
    }

    @Test
    public void transmitterWhoseRowIsGoneStandsDownAndClaimsTheRoleAgain() throws Exception {
        TestServer a = TestServer.root("cluster-row");
        try {
            SyncServerManager am = a.bean(SyncServerManager.class);
            assertTrue(am.isTransmittingNode());
            a.jdbc.update("DELETE FROM SYNC_SERVERNODE");
            coordinator(am).setHeartbeatRate(1);
            wake("DSF Heartbeat");
            TestServer.await("the node's row stored again as transmitter", () -> a.jdbc.queryForObject(
                    "SELECT COUNT(*) FROM SYNC_SERVERNODE WHERE IS_TRANSMITTER", Integer.class) == 1
                    && am.isTransmittingNode());
        } finally {
            a.stop();
        }
    }

    private static SyncServerClusterCoordinator coordinator(SyncServerManager m) throws Exception {
        Field f = SyncServerManager.class.getDeclaredField("clusterCoordinator");
        f.setAccessible(true);
        return (SyncServerClusterCoordinator) f.get(m);
    }

    private static void wake(String threadName) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(threadName)) {
                t.interrupt();
            }
        }
    }
}
