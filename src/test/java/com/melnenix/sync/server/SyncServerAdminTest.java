/*
 * Drives the node's management MBeans through the platform MBean server and checks their effects
 * in the SYNC_RECORD, SYNC_AUDIT, SYNC_SERVERCONFIG and SYNC_SERVERNODE tables through a
 * JdbcTemplate. Setup starts one root-context server for the class and registers a local client
 * that refuses entity 2, then waits for that client's initial FORCED rows. The static fields set
 * there are shared by every test, so rows from earlier tests stay behind. Most checks therefore
 * read a base id from server.maxId() first and look only at rows above it. Helpers build search
 * criteria, read TabularData rows, find the single MBean of a type and insert raw sync records.
 */
package com.melnenix.sync.server;

import static com.melnenix.sync.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnenix.sync.TestServer;
import com.melnenix.sync.common.SyncStatus;
import com.melnenix.sync.common.SynchronizationHandlingException;
import com.melnenix.sync.example.ExampleItem;
import com.melnenix.sync.server.config.SyncServerConfigProperty;
import com.melnenix.sync.server.dataAccess.SyncRecordCleanupTask;
import com.melnenix.sync.server.dataAccess.SyncRecordDao;
import com.melnenix.sync.server.dataAccess.SyncServerConfigDao;
import com.melnenix.sync.server.dataAccess.SyncServerNodeDao;
import com.melnenix.sync.server.monitor.jmx.SearchCriteria;
import com.melnenix.sync.service.SynchronizationService;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.Attribute;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The node's management side in the root context, as JMX users see it: recovery, record table
 * view, server configuration, cleanup, DTO cache and DTO builder timings.
 */
public class SyncServerAdminTest {

    static final String EXAMPLE = ExampleItem.class.getName();
    static final String LOCAL = "exampleLocalClient";
    static final String FAILING = "failingClient";
    /**
     * Used both as an attribute name on the config MBean and as CONFIG_KEY in SYNC_SERVERCONFIG;
     * the cleanup test sets it to 200 and expects the stored VALUE "200".
     */
    static final String PERIOD = "com.ibm.melnenix.dsf.cleanup.thread.period";
    /**
     * Renamed in SYNC_SERVERCONFIG by the cleanup test to hide the setting from the task, and
     * renamed back in its finally block.
     */
    static final String PURGE = "com.ibm.melnenix.dsf.audit.table.purge.enabled";
    /**
     * The node registers its MBeans under the AdminConsole domain here, so every ObjectName in
     * this class is looked up on this server.
     */
    static final MBeanServer MBS = ManagementFactory.getPlatformMBeanServer();

    /**
     * Set once by start(TestServer) and shared by all tests; the server is stopped in stop after
     * the last test.
     */
    static TestServer server;
    static SynchronizationService<ExampleItem> service;
    static SyncServerManager ssm;
    static JdbcTemplate jdbc;

    /** A local client that refuses, as FAILED, the ids in REFUSE. */
    public static class FailingClient extends AbstractServerSideClient<ExampleItem> {
        /**
         * Delivery calls sync on transmitter threads while the test thread adds and clears ids, so
         * the set is backed by a ConcurrentHashMap; an id stays refused until it is removed.
         */
        static final Set<String> REFUSE = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

        /**
         * Throwing with status FAILED makes the server store the record as FAILED, as the row
         * "2:FORCED:FAILED" in start shows; ids not in REFUSE return normally and end SYNCED.
         */
        public void sync(ExampleItem dto) throws SynchronizationHandlingException {
            if (REFUSE.contains(dto.getId())) {
                SynchronizationHandlingException e = new SynchronizationHandlingException("refused " + dto.getId());
                e.setSyncStatus(SyncStatus.FAILED);
                throw e;
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Delegates to start(TestServer), which takes an already started server.
        start(TestServer.root("admin-test"));
    }

    @SuppressWarnings("unchecked")
    static void start(TestServer started) throws Exception {
        server = started;
        service = server.context.getBean("exampleItemSyncService", SynchronizationService.class);
        ssm = server.bean(SyncServerManager.class);
        jdbc = server.jdbc;
        // Added before registration so the initial forced sync of items 1 to 3 leaves entity 2
        // FAILED for this client; the recovery test needs that FAILED row.
        FailingClient.REFUSE.add("2");
        // load does nothing, so the config carries only the values the setters below give it.
        DynamicLocalClientConfig failing = new DynamicLocalClientConfig() {
            public void load() {
            }
        };
        failing.setClientId(FAILING);
        failing.setApplicationVersion("1");
        // The handler is given by class name, so FailingClient must be public and static for the
        // server to create it.
        failing.setDtoToHandlerMapping(Collections.<String, Object>singletonMap(EXAMPLE, FailingClient.class.getName()));
        ssm.registerLocalClient(failing);
        // A base of -1 counts every row of the client; registering it forces a sync of all three
        // items, written as entity:action:status.
        server.awaitRows(FAILING, -1, "1:FORCED:SYNCED", "2:FORCED:FAILED", "3:FORCED:SYNCED");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** recover: the oldest FAILED record is sent again and newer ones of the entity are set aside; resync_ runs syncAll. */
    @Test
    public void recoverAndResyncThroughJmx() throws Exception {
        // only also asserts that exactly one recovery MBean is registered.
        ObjectName recovery = only("SynchronizationRecoveryService");
        // Spring's queryForObject throws unless exactly one row matches; the ID > ? bound picks
        // the registration's FAILED row with -1 and the newer one with base.
        String failedOfTwo = "SELECT ID FROM SYNC_RECORD WHERE TARGET_CLIENT = '" + FAILING + "' AND ENTITY_ID = '2' AND STATUS = 'FAILED' AND ID > ?";
        long oldest = jdbc.queryForObject(failedOfTwo, Long.class, -1);
        long base = server.maxId();
        service.sync("2");
        // Entity 2 is still refused, so this UPDATE fails too and leaves a second, newer FAILED
        // record above base.
        server.awaitRows(FAILING, base, "2:UPDATE:FAILED");
        long newer = jdbc.queryForObject(failedOfTwo, Long.class, base);

        // Cleared before recover so the resend succeeds; this lasts for the rest of the class, so
        // later deliveries of entity 2 to FAILING succeed as well.
        FailingClient.REFUSE.clear();
        String[] strings = {String.class.getName(), String.class.getName(), String.class.getName()};
        // The arguments are target client, entity id and entity type; the string array is the JMX
        // signature of these three String parameters.
        MBS.invoke(recovery, "recover", new Object[] {FAILING, "2", EXAMPLE}, strings);
        await("the recovered record to be synced", () -> "SYNCED".equals(status(oldest)));
        // The newer FAILED record is not sent again but set aside as RECOVERY_INITIATED.
        assertEquals("RECOVERY_INITIATED", status(newer));

        boolean listed = false;
        // Scans the MBean's operations: a resync_ operation named after the client must exist, and
        // every ...FailedSyncRequests operation must return TabularData.
        for (MBeanOperationInfo op : MBS.getMBeanInfo(recovery).getOperations()) {
            listed |= op.getName().equals("resync_" + FAILING);
            if (op.getName().endsWith("FailedSyncRequests")) {
                assertEquals(TabularData.class.getName(), op.getReturnType());
            }
        }
        assertTrue(listed);
        base = server.maxId();
        // resync_ takes no arguments; with REFUSE empty, all three items now end FORCED and
        // SYNCED.
        MBS.invoke(recovery, "resync_" + FAILING, new Object[0], new String[0]);
        server.awaitRows(FAILING, base, "1:FORCED:SYNCED", "2:FORCED:SYNCED", "3:FORCED:SYNCED");
    }

    @Test
    public void recordTableViewSelectsBySearchCriteria() throws Exception {
        insert("viewClient", "view-1", "FAILED");
        insert("viewClient", "view-2", "PENDING");
        insert("viewClient", "view-3", "FAILED");
        // A SearchCriteria node combines a left and a right operand with an operator; each operand
        // is a column name, a value or a nested criteria, giving TARGET_CLIENT = viewClient AND
        // STATUS = FAILED.
        SearchCriteria both = criteria(criteria("TARGET_CLIENT", SearchCriteria.Operator.EQUAL_TO, "viewClient"),
                SearchCriteria.Operator.AND, criteria("STATUS", SearchCriteria.Operator.EQUAL_TO, "FAILED"));
        // false gives descending ID order, which is why view-3 comes before view-1 below.
        both.addOrderBy("ID", false);
        ObjectName view = new ObjectName("AdminConsole:type=SyncRecordTableView,name=SyncRecordTableView");
        // The operation takes the criteria and two Integers that select a window of the result
        // rows.
        String[] signature = {SearchCriteria.class.getName(), Integer.class.getName(), Integer.class.getName()};
        // With two matching rows, starting at row 1 yields both, view-3 then view-1; starting at
        // row 2 yields only view-1.
        assertEquals(Arrays.asList("view-3", "view-1"), entityIds(MBS.invoke(view, "getSyncRecordTable", new Object[] {both, 1, 10}, signature)));
        assertEquals(Arrays.asList("view-1"), entityIds(MBS.invoke(view, "getSyncRecordTable", new Object[] {both, 2, 2}, signature)));
        // getRowCount counts every match regardless of the window: 2 here. The expected value is
        // an Integer, so the attribute must be one too for equality.
        assertEquals(2, MBS.invoke(view, "getRowCount", new Object[] {both}, new String[] {SearchCriteria.class.getName()}));
    }

    /**
     * The period set through the config MBean is stored, and a cleanup task started with it runs at that period;
     * runs go on without the audit purge setting and after a run whose delete failed.
     */
    @Test
    public void configuredCleanupDeletesFinishedRecordsAndPurgesOldAudit() throws Exception {
        ObjectName config = only("SyncServerConfigMBean");
        // 300000 is the value expected before this test changes it.
        assertEquals(300000L, MBS.getAttribute(config, PERIOD));
        MBS.setAttribute(config, new Attribute(PERIOD, 200L));
        assertEquals("200", jdbc.queryForObject("SELECT VALUE FROM SYNC_SERVERCONFIG WHERE CONFIG_KEY = ?", String.class, PERIOD));

        // Four records with different statuses: the later wait expects only the FAILED and PENDING
        // ones to remain, so a cleanup run deletes SYNCED and RECOVERY_INITIATED records.
        insert("cleanupClient", "c-1", "SYNCED");
        insert("cleanupClient", "c-2", "RECOVERY_INITIATED");
        insert("cleanupClient", "c-3", "FAILED");
        insert("cleanupClient", "c-4", "PENDING");
        String audit = "INSERT INTO SYNC_AUDIT (ENTITY_ID, ENTITY_TYPE, SOURCE_APP, TARGET_CLIENT, ACTION, STATUS, RETRIES, CREATED, LAST_MODIFIED, MESSAGE)"
                + " VALUES (?, 'T', 'test', 'cleanupClient', 'UPDATE', 'SYNCED', 0, ?, ?, '')";
        // 40 days back: 40 * 24 * 3600 * 1000 = 3,456,000,000, more than an int holds, hence the
        // long literal 40L.
        Timestamp old = new Timestamp(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
        jdbc.update(audit, "old-audit", old, old);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        jdbc.update(audit, "new-audit", now, now);
        String audited = "SELECT COUNT(*) FROM SYNC_AUDIT WHERE ENTITY_ID = ?";

        // Built by hand with the node's DAO and config MBean, so it reads the period of 200 set
        // above; stop in the finally block ends its runs.
        SyncRecordCleanupTask task = new SyncRecordCleanupTask();
        task.setSyncRecordDao(ssm.getSyncRecordDao());
        task.setConfigMBean(ssm.getConfigMBean());
        task.start();
        try {
            server.awaitRows("cleanupClient", -1, "c-3:UPDATE:FAILED", "c-4:UPDATE:PENDING");
            await("the old audit row to be purged", () -> jdbc.queryForObject(audited, Integer.class, "old-audit") == 0);

            // Renaming the key hides the purge setting without deleting its row; c-5 must still be
            // deleted by runs made without it.
            jdbc.update("UPDATE SYNC_SERVERCONFIG SET CONFIG_KEY = ? WHERE CONFIG_KEY = ?", PURGE + ".unset", PURGE);
            insert("cleanupClient", "c-5", "SYNCED");
            server.awaitRows("cleanupClient", -1, "c-3:UPDATE:FAILED", "c-4:UPDATE:PENDING");
            final SyncRecordDao dao = ssm.getSyncRecordDao();
            final AtomicBoolean failed = new AtomicBoolean();
            // The proxy throws on the first deleteRecordsWithStatus call only, since compareAndSet
            // succeeds once; every other call goes to the real DAO.
            task.setSyncRecordDao((SyncRecordDao) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SyncRecordDao.class},
                    (p, m, args) -> {
                        if (m.getName().equals("deleteRecordsWithStatus") && failed.compareAndSet(false, true)) {
                            throw new IllegalStateException("database unavailable");
                        }
                        return m.invoke(dao, args);
                    }));
            insert("cleanupClient", "c-6", "SYNCED");
            // c-6 disappearing shows that runs go on after the one whose delete threw.
            server.awaitRows("cleanupClient", -1, "c-3:UPDATE:FAILED", "c-4:UPDATE:PENDING");
        } finally {
            task.stop();
            // Restores the key even when an assertion fails, because the server and its tables are
            // shared with other tests.
            jdbc.update("UPDATE SYNC_SERVERCONFIG SET CONFIG_KEY = ? WHERE CONFIG_KEY = ?", PURGE, PURGE + ".unset");
        }
        // The recent audit row survives the purge that removed the 40-day-old one.
        assertEquals(1, (int) jdbc.queryForObject(audited, Integer.class, "new-audit"));
    }

    /** A delivery finds the DTO cached by an earlier one (syncAll does not evict); sync evicts it. */
    @Test
    public void dtoCacheIsHitAndEvictedBySync() throws Exception {
        ObjectName cache = new ObjectName("AdminConsole:type=LruDtoCacheProvider,name=DefaultDtoCacheProvider");
        long base = server.maxId();
        // Delivering item 1 to both local clients puts its DTO in the cache.
        service.sync("1");
        server.awaitRows(LOCAL, base, "1:UPDATE:SYNCED");
        server.awaitRows(FAILING, base, "1:UPDATE:SYNCED");
        long hits = (Long) MBS.getAttribute(cache, "Hits");
        base = server.maxId();
        // syncAll delivers items 1 to 3 again; the DTOs it finds cached raise Hits.
        service.syncAll(LOCAL);
        server.awaitRows(LOCAL, base, "1:FORCED:SYNCED", "2:FORCED:SYNCED", "3:FORCED:SYNCED");
        long hitsNow = (Long) MBS.getAttribute(cache, "Hits");
        assertTrue(hitsNow > hits);
        long misses = (Long) MBS.getAttribute(cache, "Misses");
        // HitRatio must equal hits / (hits + misses); for example 3 hits and 1 miss give 0.75.
        assertEquals((double) hitsNow / (hitsNow + misses), (Double) MBS.getAttribute(cache, "HitRatio"), 1e-9);

        long evictions = (Long) MBS.getAttribute(cache, "Evictions");
        base = server.maxId();
        service.sync("1");
        // Checked right after sync returns, before any delivery, so the eviction happens in sync
        // itself; evictions + 1 is boxed to Long, so the attribute must be a Long.
        assertEquals(evictions + 1, MBS.getAttribute(cache, "Evictions"));
        server.awaitRows(LOCAL, base, "1:UPDATE:SYNCED");
        server.awaitRows(FAILING, base, "1:UPDATE:SYNCED");
    }

    /** A property whose type is a nested enum reads back. */
    @Test
    public void configPropertyOfNestedEnumTypeReadsBack() {
        SyncServerConfigDao dao = server.bean(SyncServerConfigDao.class);
        // The value's type is passed as Thread.State.class, an enum nested in Thread;
        // getConfigProperty is called with the same four keys to read it back.
        dao.create(new SyncServerConfigProperty("TEST", "CORE", null, "state", Thread.State.WAITING, Thread.State.class, "nested"));
        assertEquals(Thread.State.WAITING, dao.getConfigProperty("TEST", "CORE", null, "state").getValue());
    }

    /** A node whose transmitter flag expiry set to NULL is removed with the non-transmitting nodes. */
    @Test
    public void clearingNonTransmittingNodesRemovesExpiredOne() {
        String url = "http://expired.example:8080/sync/notify";
        // Only URL is given, so every other column of the row keeps its default.
        jdbc.update("INSERT INTO SYNC_SERVERNODE (URL) VALUES (?)", url);
        server.bean(SyncServerNodeDao.class).clearNonTransmittingNodes();
        assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM SYNC_SERVERNODE WHERE URL = ?", Integer.class, url));
        // Exactly one node row survives the clear.
        assertEquals(1, (int) jdbc.queryForObject("SELECT COUNT(*) FROM SYNC_SERVERNODE", Integer.class));
    }

    @Test
    public void dtoMonitorCountsBuilderCalls() throws Exception {
        ObjectName monitor = new ObjectName("AdminConsole:type=DtoMonitor,name=DtoBuilderMonitor");
        long before = builds(monitor);
        // getDTO goes through the DTO builder, so the monitor's count for the example type rises.
        assertEquals("Washer", service.getDTO("3").getName());
        assertTrue(builds(monitor) > before);
    }

    /**
     * Finds the DtoAccessStats row whose DTO column is "DtoBuilder.getDTO - " plus the class name
     * and returns its Count; fail throws, so the -1 is never returned.
     */
    static long builds(ObjectName monitor) throws Exception {
        for (Object row : ((TabularData) MBS.getAttribute(monitor, "DtoAccessStats")).values()) {
            if (("DtoBuilder.getDTO - " + EXAMPLE).equals(((CompositeData) row).get("DTO"))) {
                return ((Number) ((CompositeData) row).get("Count")).longValue();
            }
        }
        fail("no DtoAccessStats row for " + EXAMPLE);
        return -1;
    }

    static SearchCriteria criteria(Object left, SearchCriteria.Operator op, Object right) {
        SearchCriteria c = new SearchCriteria();
        c.setLeft(left);
        c.setOpp(op);
        c.setRight(right);
        return c;
    }

    /**
     * Collects the "Entity Id" column in the order the TabularData yields its rows.
     */
    static List<String> entityIds(Object table) {
        List<String> ids = new ArrayList<String>();
        for (Object row : ((TabularData) table).values()) {
            ids.add((String) ((CompositeData) row).get("Entity Id"));
        }
        return ids;
    }

    static ObjectName only(String type) throws Exception {
        // The ",*" pattern matches the type with any other key properties; the assertion message
        // names the type when zero or several MBeans match.
        Set<ObjectName> names = MBS.queryNames(new ObjectName("AdminConsole:type=" + type + ",*"), null);
        assertEquals(type, 1, names.size());
        return names.iterator().next();
    }

    static void insert(String clientId, String entityId, String status) {
        // Writes the row directly, bypassing the service, with ACTION UPDATE, SOURCE_APP 'test'
        // and the example class as ENTITY_TYPE.
        jdbc.update("INSERT INTO SYNC_RECORD (ENTITY_ID, ENTITY_TYPE, SOURCE_APP, TARGET_CLIENT, ACTION, STATUS, RETRIES, CREATED, LAST_MODIFIED)"
                + " VALUES (?, ?, 'test', ?, 'UPDATE', ?, 0, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)", entityId, EXAMPLE, clientId, status);
    }

    static String status(long id) {
        // Throws if no record has this id, for example after cleanup deleted it.
        return jdbc.queryForObject("SELECT STATUS FROM SYNC_RECORD WHERE ID = ?", String.class, id);
    }

}
