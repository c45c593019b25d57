/*
 * Exercises the application API of one shared root-context server: sync, syncAll, dynamic clients,
 * callbacks, transactions and notification. Output to System.err is copied into ERR before the
 * server starts. Tests mark ERR.size() before acting and search only the text written after it.
 * Tests call the example item service and the SyncServerManager, then wait for SYNC_RECORD rows
 * above a base id from server.maxId() or read counters as JMX attributes. Several tests stop
 * LOCAL's transmitter to inspect PENDING rows or transaction timing and restart it in finally,
 * because every test shares the server, its clients and the service's settings.
 */
package com.melnenix.sync.service;

import static com.melnenix.sync.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnenix.sync.TestServer;
import com.melnenix.sync.common.SyncStatus;
import com.melnenix.sync.common.SynchronizationHandlingException;
import com.melnenix.sync.example.ExampleItem;
import com.melnenix.sync.server.AbstractMessageTransmitter;
import com.melnenix.sync.server.AbstractServerSideClient;
import com.melnenix.sync.server.DynamicLocalClientConfig;
import com.melnenix.sync.server.LocalClientConfig;
import com.melnenix.sync.server.SyncQueue;
import com.melnenix.sync.server.SyncServerManager;
import com.melnenix.sync.server.cache.DsfTransactionSynchronizationRegistry;
import com.melnenix.sync.server.cache.DsfTxSynchronization;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.management.ObjectName;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The application API of the root context: sync and syncAll delivered to local clients, optimized
 * inserts, callbacks, transactions, post-commit notification and the syncAll audit line.
 */
public class SynchronizationServiceTest {

    static final String EXAMPLE = ExampleItem.class.getName();
    static final String LOCAL = "exampleLocalClient";

    /** Everything written to System.err (slf4j-simple) since the class started. */
    static final ByteArrayOutputStream ERR = new ByteArrayOutputStream();

    static TestServer server;
    static SynchronizationService<ExampleItem> service;
    static SyncServerManager ssm;
    static DataSource dataSource;
    static JdbcTemplate jdbc;

    @BeforeClass
    @SuppressWarnings("unchecked")
    public static void start() throws Exception {
        // Replaced before the server is created, so output from startup on passes through the tee;
        // autoflush is on.
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                ERR.write(b);
                err.write(b);
            }

            // Overridden so array writes copy the same slice to both streams at once rather than
            // one byte at a time.
            public void write(byte[] b, int off, int len) {
                ERR.write(b, off, len);
                err.write(b, off, len);
            }
        }, true));
        server = TestServer.root("service-test");
        service = server.context.getBean("exampleItemSyncService", SynchronizationService.class);
        ssm = server.bean(SyncServerManager.class);
        dataSource = server.bean(DataSource.class);
        jdbc = server.jdbc;
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void syncDeliversToLocalClient() throws Exception {
        ObjectName transmitter = new ObjectName("AdminConsole:type=LocalMessageTransmitter,name=" + LOCAL);
        // Counters read first so each check compares against its own before-value, not an absolute
        // count left by other tests.
        long synced = (Long) attribute(transmitter, "CountSynced");
        int audited = jdbc.queryForObject("SELECT COUNT(*) FROM SYNC_AUDIT WHERE TARGET_CLIENT = ? AND ENTITY_ID = '1' AND STATUS = 'SYNCED'", Integer.class, LOCAL);
        long base = server.maxId();
        service.sync("1");
        server.awaitRows(LOCAL, base, "1:UPDATE:SYNCED");
        // queryForObject needs exactly one LOCAL row above base; SOURCE_APP is the name the
        // server's example service writes.
        assertEquals("SOURCE_APP", "example-server", jdbc.queryForObject("SELECT SOURCE_APP FROM SYNC_RECORD WHERE ID > ? AND TARGET_CLIENT = ?", String.class, base, LOCAL));
        // The transmitter counts after delivery, on its own thread, so the test waits for the
        // counter to rise.
        await("the transmitter to count a synced record", () -> (Long) attribute(transmitter, "CountSynced") > synced);
        assertEquals(audited + 1, (int) jdbc.queryForObject("SELECT COUNT(*) FROM SYNC_AUDIT WHERE TARGET_CLIENT = ? AND ENTITY_ID = '1' AND STATUS = 'SYNCED'", Integer.class, LOCAL));
    }

    /** A PENDING record for the same entity and client is not inserted again (sync and syncAll) unless forced. */
    @Test
    public void optimizedInsertsSkipPendingDuplicatesUnlessForced() throws Exception {
        ObjectName queue = new ObjectName("AdminConsole:type=SyncQueue,name=" + LOCAL);
        // With the transmitter stopped the records stay PENDING and can be inspected;
        // activateTransmitter in finally lets them be delivered.
        ssm.deactivateTransmitter(LOCAL);
        long base = server.maxId();
        try {
            service.sync("2");
            // The first record for entity 2 is still PENDING, so this call adds nothing.
            service.sync("2");
            assertEquals(Arrays.asList("2:UPDATE:PENDING"), server.rows(LOCAL, base));
            service.syncAll(LOCAL);
            // syncAll adds FORCED records for 1 and 3 only, since entity 2 already has a PENDING
            // one.
            assertEquals(Arrays.asList("1:FORCED:PENDING", "2:UPDATE:PENDING", "3:FORCED:PENDING"), server.rows(LOCAL, base));
            service.sync("2", true);
            // The forced sync adds a second record for entity 2, giving 4 pending; it is written
            // as UPDATE, so the final rows show 2:UPDATE:SYNCED twice.
            assertEquals(4, attribute(queue, "PendingCount"));
        } finally {
            ssm.activateTransmitter(LOCAL);
        }
        server.awaitRows(LOCAL, base, "1:FORCED:SYNCED", "2:UPDATE:SYNCED", "2:UPDATE:SYNCED", "3:FORCED:SYNCED");
    }

    @Test
    public void syncAllWithIdSelectorIsAudited() throws Exception {
        int mark = ERR.size();
        long base = server.maxId();
        service.syncAll(LOCAL);
        server.awaitRows(LOCAL, base, "1:FORCED:SYNCED", "2:FORCED:SYNCED", "3:FORCED:SYNCED");
        String line = "INFO " + SynchronizationService.class.getName() + ".audit - ";
        // Concatenating ExampleItem.class uses Class.toString, so the text reads "class " followed
        // by the class name.
        String text = "syncAll() called for DTO [" + ExampleItem.class + "] for client [" + LOCAL + "]";
        boolean found = false;
        // \R matches any line break; only text written after mark is searched, and the line must
        // carry the audit logger prefix and end with the message.
        for (String l : new String(ERR.toByteArray(), mark, ERR.size() - mark).split("\\R")) {
            found |= l.contains(line) && l.endsWith(text);
        }
        assertTrue("audit line of syncAll", found);
    }

    /** A dynamic client on channel ch1 is initially synced from the id generator for its channel. */
    @Test
    public void syncAllWithIdGeneratorOnChannel() throws Exception {
        // An array and an AtomicInteger let the anonymous generator report back through final
        // locals.
        final String[] asked = new String[1];
        final AtomicInteger closed = new AtomicInteger();
        ssm.setChannelListing(new HashSet<String>(Arrays.asList("ch1", "ch2")));
        // Replaces the id source of the shared service; it excludes item 3, so the channel
        // client's initial sync covers items 1 and 2 only.
        service.setIdGenerator(new InitialSyncIdGenerator() {
            private Connection con;

            public ResultSet getIds(String channel) {
                asked[0] = channel;
                try {
                    // The connection is kept in a field so close() can close it after the server
                    // has read the ids.
                    con = dataSource.getConnection();
                    return con.createStatement().executeQuery("SELECT ID AS eid FROM EXAMPLE_ITEM WHERE ID <> '3'");
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }

            public void close() throws SQLException {
                con.close();
                closed.incrementAndGet();
            }
        });
        long base = server.maxId();
        // The ":ch1" suffix on the DTO key ties the client to channel ch1; registering it runs the
        // initial sync at once, asking the generator for "ch1" and closing it once.
        ssm.registerLocalClient(dynamicClient("channelClient", EXAMPLE + ":ch1", AcceptingClient.class));
        assertEquals("ch1", asked[0]);
        assertEquals(1, closed.get());
        server.awaitRows("channelClient", base, "1:FORCED:SYNCED", "2:FORCED:SYNCED");

        // A sync on another channel reaches the clients without a channel only.
        base = server.maxId();
        // Sent on ch2: LOCAL, which has no channel, receives it, and the ch1 client gets no row.
        service.sync("3", "ch2");
        server.awaitRows(LOCAL, base, "3:UPDATE:SYNCED");
        assertEquals(Collections.emptyList(), server.rows("channelClient", base));
    }

    /** Clients registered at runtime: a handler instance receives the items; a plain config for a new client is stored. */
    @Test
    public void clientsRegisteredAtRuntimeReceiveItems() throws Exception {
        RecordingClient recorder = new RecordingClient();
        DynamicLocalClientConfig dynamic = dynamicClient("recorder", EXAMPLE, AcceptingClient.class);
        // Mapping the DTO type to an instance replaces the class-name mapping dynamicClient set,
        // so this recorder object receives the items.
        dynamic.setDtoToHandlerMapping(Collections.<String, Object>singletonMap(EXAMPLE, recorder));
        long base = server.maxId();
        ssm.registerLocalClient(dynamic);
        server.awaitRows("recorder", base, "1:FORCED:SYNCED", "2:FORCED:SYNCED", "3:FORCED:SYNCED");
        service.sync("2");
        // Three initial forced deliveries plus this one make four; they are sorted because
        // delivery order is not fixed.
        await("the instance to receive item 2 again", () -> recorder.received.size() == 4);
        assertEquals(Arrays.asList("1", "2", "2", "3"), recorder.received.stream().sorted().collect(Collectors.toList()));

        LocalClientConfig plain = new LocalClientConfig();
        plain.setClientId("plainClient");
        plain.setApplicationVersion("1");
        plain.setDtoToHandlerMapping(Collections.<String, Object>singletonMap(EXAMPLE, AcceptingClient.class.getName()));
        base = server.maxId();
        ssm.registerLocalClient(plain);
        server.awaitRows("plainClient", base, "1:FORCED:SYNCED", "2:FORCED:SYNCED", "3:FORCED:SYNCED");
    }

    /** A handler that throws ends its transmitter; the listener starts it again after the restart delay. */
    @Test
    public void transmitterRestartsAfterHandlerThrows() throws Exception {
        // Setting the delay on the shared manager lasts for the rest of the class.
        ssm.setMessageTransmitterRestartDelay(500);
        RecordingClient recorder = new RecordingClient();
        // The first delivered item throws and ends the transmitter. After the restart all three
        // end SYNCED, and received holds three ids, since the throwing call returned before
        // recording its id. The item that threw was therefore delivered again.
        recorder.failure = new IllegalStateException("once");
        DynamicLocalClientConfig dynamic = dynamicClient("restarted", EXAMPLE, AcceptingClient.class);
        dynamic.setDtoToHandlerMapping(Collections.<String, Object>singletonMap(EXAMPLE, recorder));
        long base = server.maxId();
        ssm.registerLocalClient(dynamic);
        server.awaitRows("restarted", base, "1:FORCED:SYNCED", "2:FORCED:SYNCED", "3:FORCED:SYNCED");
        assertEquals(3, recorder.received.size());
    }

    /** FAILED from a local client marks the record FAILED, RETRY resends it; the callbacks see each outcome. */
    @Test
    public void callbacksReportSyncedAndFailedRecords() throws Exception {
        final List<String> events = new CopyOnWriteArrayList<String>();
        // The callbacks are set on the shared service and see records of other clients, so they
        // keep only flakyClient's.
        service.setSyncedCallback(sr -> {
            if ("flakyClient".equals(sr.getTargetClient())) {
                events.add("synced " + sr.getEntityId() + " " + sr.getStatus());
            }
        });
        service.setFailureCallback(sr -> {
            if ("flakyClient".equals(sr.getTargetClient())) {
                events.add("failed " + sr.getEntityId() + " " + sr.getStatus());
            }
        });
        // Each refusal is used once: entity 2 ends FAILED for good, while entity 3's RETRY sends
        // it again, and the second try succeeds.
        FlakyClient.REFUSE.put("2", SyncStatus.FAILED);
        FlakyClient.REFUSE.put("3", SyncStatus.RETRY);
        long base = server.maxId();
        ssm.registerLocalClient(dynamicClient("flakyClient", EXAMPLE, FlakyClient.class));
        server.awaitRows("flakyClient", base, "1:FORCED:SYNCED", "2:FORCED:FAILED", "3:FORCED:SYNCED");
        await("three callbacks", () -> events.size() == 3);
        Collections.sort(events);
        // Three events: the RETRY attempt fires no callback, and entity 3 reports only its final
        // SYNCED.
        assertEquals(Arrays.asList("failed 2 FAILED", "synced 1 SYNCED", "synced 3 SYNCED"), events);
        // RETRIES counts the one refused attempt of entity 3.
        assertEquals(1, (int) jdbc.queryForObject("SELECT RETRIES FROM SYNC_RECORD WHERE ID > ? AND TARGET_CLIENT = 'flakyClient' AND ENTITY_ID = '3'", Integer.class, base));
        // The record's MESSAGE keeps the text of the handler's exception.
        assertTrue(jdbc.queryForObject("SELECT MESSAGE FROM SYNC_RECORD WHERE ID > ? AND TARGET_CLIENT = 'flakyClient' AND ENTITY_ID = '2'", String.class, base).contains("refused 2"));
    }

    /** A record the application writes itself is announced to the queues only once its transaction commits. */
    @Test
    public void postCommitNotifierNotifiesAfterCommit() throws Exception {
        final AtomicInteger notified = new AtomicInteger();
        // Counts notifications, then delegates to the real service so the queues are still woken;
        // doNotification is package-private, which lets this test override it.
        final SynchronizationService<ExampleItem> counting = new SynchronizationService<ExampleItem>() {
            @Override
            void doNotification() {
                notified.incrementAndGet();
                service.doNotification();
            }
        };
        // The factory is given the notifier's class name.
        final PostCommitSynchronizationNotifierFactory factory = new PostCommitSynchronizationNotifierFactory(SpringPostCommitSynchronizationNotifier.class.getName());
        long base = server.maxId();
        // The record is inserted directly inside a Spring transaction, and the notifier bound
        // there must not fire before the commit.
        new TransactionTemplate(new DataSourceTransactionManager(dataSource)).execute(status -> {
            jdbc.update("INSERT INTO SYNC_RECORD (ENTITY_ID, ENTITY_TYPE, SOURCE_APP, TARGET_CLIENT, ACTION, STATUS, RETRIES, CREATED, LAST_MODIFIED)"
                    + " VALUES ('2', ?, 'app', ?, 'UPDATE', 'PENDING', 0, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)", EXAMPLE, LOCAL);
            factory.getNotifier(counting).bindToCurrentTransaction();
            assertEquals(0, notified.get());
            return null;
        });
        // The commit fires the notification exactly once.
        assertEquals(1, notified.get());
        server.awaitRows(LOCAL, base, "2:UPDATE:SYNCED");

        // Without a transaction the queues are told at once.
        factory.getNotifier(counting).bindToCurrentTransaction();
        // With no transaction active, binding notifies at once, raising the count to 2.
        assertEquals(2, notified.get());
    }

    /** Inside a transaction the record is written at commit, and the cached DTO is evicted after it. */
    @Test
    public void syncInTransactionIsWrittenAtCommitAndEvictsTheCachedDto() throws Exception {
        long base = server.maxId();
        // Delivers item 1 once first so its DTO is cached before the transaction.
        service.sync("1");
        server.awaitRows(LOCAL, base, "1:UPDATE:SYNCED");
        final long before = server.maxId();
        int mark = ERR.size();
        // Keeps LOCAL from delivering while the transaction is open; activateTransmitter in
        // finally starts it again.
        ssm.deactivateTransmitter(LOCAL);
        try {
            new TransactionTemplate(new DataSourceTransactionManager(dataSource)).execute(status -> {
                // The new name is visible only inside this transaction until commit.
                jdbc.update("UPDATE EXAMPLE_ITEM SET NAME = 'Bolt-tx' WHERE ID = '1'");
                try {
                    service.sync("1");
                } catch (SynchronizationException e) {
                    throw new IllegalStateException(e);
                }
                // No record exists yet inside the transaction: the sync is written at commit.
                assertEquals(before, server.maxId());
                return null;
            });
        } finally {
            ssm.activateTransmitter(LOCAL);
        }
        server.awaitRows(LOCAL, before, "1:UPDATE:SYNCED");
        // The client logs the committed name, so the DTO cached before the transaction was evicted
        // after the commit rather than delivered stale.
        await("the client to receive the committed name", () -> new String(ERR.toByteArray(), mark, ERR.size() - mark).contains("Received ExampleItem[id=1, name=Bolt-tx,"));
    }

    /** Stopping all transmitters passes over a client whose transmitter was deleted, and stops the others. */
    @Test
    public void deactivateAllTransmittersPassesOverADeletedOne() throws Exception {
        ObjectName transmitter = new ObjectName("AdminConsole:type=LocalMessageTransmitter,name=" + LOCAL);
        ssm.registerLocalClient(dynamicClient("deleted", EXAMPLE, AcceptingClient.class));
        // The client stays registered while its transmitter is gone, which
        // deactivateAllTransmitters must pass over without failing.
        ssm.deleteTransmitter("deleted");
        try {
            ssm.deactivateAllTransmitters();
            // The Boolean attribute equals the boxed false only when LOCAL's transmitter has
            // stopped.
            assertEquals(false, attribute(transmitter, "Running"));
        } finally {
            // deactivateAllTransmitters stopped every client, and the server is shared, so each
            // queue's transmitter is started again.
            for (SyncQueue queue : ssm.getAllQueues()) {
                ssm.activateTransmitter(queue.getClientId());
            }
        }
        await("the local client's transmitter to run again", () -> (Boolean) attribute(transmitter, "Running"));
    }

    /** While every prefetch thread is busy, records are still delivered: their DTOs are loaded when they are sent. */
    @Test
    public void recordsAreDeliveredWhilePrefetchThreadsAreBusy() throws Exception {
        // The executor is a static field of AbstractMessageTransmitter, hence get(null).
        Field field = AbstractMessageTransmitter.class.getDeclaredField("prefetchService");
        field.setAccessible(true);
        ExecutorService prefetchService = (ExecutorService) field.get(null);
        CountDownLatch release = new CountDownLatch(1);
        try {
            // One blocked task per allowed prefetch thread leaves none free; counting down release
            // in finally frees them even when the test fails.
            for (int i = 0; i < ssm.getMaxPrefetchThreads(); i++) {
                prefetchService.submit(() -> {
                    release.await();
                    return null;
                });
            }
            ssm.deactivateTransmitter(LOCAL);
            long base = server.maxId();
            try {
                service.sync("1");
                service.sync("2");
                service.sync("3");
            } finally {
                ssm.activateTransmitter(LOCAL);
            }
            // All three are delivered though no prefetch thread could load their DTOs.
            server.awaitRows(LOCAL, base, "1:UPDATE:SYNCED", "2:UPDATE:SYNCED", "3:UPDATE:SYNCED");
        } finally {
            release.countDown();
        }
    }

    /** The notification thread ends when it is interrupted while it waits. */
    @Test
    public void notificationThreadEndsWhenInterrupted() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("Message Transmitter Notification Thread")) {
                // join waits at most 5 seconds for the thread to end after the interrupt.
                t.interrupt();
                t.join(5000);
                assertFalse(t.isAlive());
            }
        }
    }

    /** When a synchronization's beforeCommit throws, the one that ran before it still gets afterComplete. */
    @Test
    public void synchronizationBeforeFailingOneIsCompleted() {
        final DsfTransactionSynchronizationRegistry registry = ssm.getTxSynchronizationRegistry();
        final List<String> calls = new CopyOnWriteArrayList<String>();
        try {
            new TransactionTemplate(new DataSourceTransactionManager(dataSource)).execute(status -> {
                // Registered in order 1 then 2; synchronization 2 throws from beforeCommit, and
                // the commit fails with that IllegalStateException.
                registry.registerSynchronization(recording(1, calls));
                registry.registerSynchronization(recording(2, calls));
                return null;
            });
            fail("the commit succeeded");
        } catch (IllegalStateException expected) {
        }
        // containsAll checks only presence, not order; 1's afterComplete must run although the
        // commit failed after its beforeCommit.
        assertTrue(calls.toString(), calls.containsAll(Arrays.asList("1:beforeCommit", "2:beforeCommit", "1:afterComplete")));
    }

    /** Records its callbacks in calls; order 2 refuses to commit. */
    static DsfTxSynchronization recording(final int order, final List<String> calls) {
        return new DsfTxSynchronization() {
            public void beforeCommit() {
                calls.add(order + ":beforeCommit");
                // Only order 2 throws, so 1's beforeCommit succeeds before the failure.
                if (order == 2) {
                    throw new IllegalStateException("refused");
                }
            }

            public void afterCommit() {
                calls.add(order + ":afterCommit");
            }

            public void afterComplete() {
                calls.add(order + ":afterComplete");
            }

            public void beforeCompletion() {
            }

            public int getOrder() {
                return order;
            }
        };
    }

    /** A commit with no sync tasks writes nothing. */
    @Test
    public void emptyTaskSetPersistsNothing() {
        // An empty task set must return an empty map.
        assertEquals(Collections.emptyMap(), ssm.getSyncRecordDao().persistSynchronizationTasks(Collections.<SynchronizationTask>emptySet()));
    }

    /** A local client that refuses the ids in REFUSE once, with the status given there. */
    public static class FlakyClient extends AbstractServerSideClient<ExampleItem> {
        /**
         * remove makes each refusal one-shot and atomic, so only the first delivery of an id is
         * refused even across threads.
         */
        static final Map<String, SyncStatus> REFUSE = new ConcurrentHashMap<String, SyncStatus>();

        public void sync(ExampleItem dto) throws SynchronizationHandlingException {
            SyncStatus status = REFUSE.remove(dto.getId());
            if (status != null) {
                SynchronizationHandlingException e = new SynchronizationHandlingException("refused " + dto.getId());
                e.setSyncStatus(status);
                throw e;
            }
        }
    }

    /** A local client that accepts everything. */
    public static class AcceptingClient extends AbstractServerSideClient<ExampleItem> {
        public void sync(ExampleItem dto) {
        }
    }

    static DynamicLocalClientConfig dynamicClient(String clientId, String dtoKey, Class<?> handler) {
        // load does nothing, so the config holds only the values the setters give it.
        DynamicLocalClientConfig config = new DynamicLocalClientConfig() {
            public void load() {
            }
        };
        config.setClientId(clientId);
        config.setApplicationVersion("1");
        // Maps the given DTO key, which may carry a ":channel" suffix, to the handler's class
        // name.
        config.setDtoToHandlerMapping(Collections.<String, Object>singletonMap(dtoKey, handler.getName()));
        return config;
    }

    /**
     * Wraps the checked JMX exceptions so the call can be used inside await lambdas.
     */
    static Object attribute(ObjectName name, String attribute) {
        try {
            return ManagementFactory.getPlatformMBeanServer().getAttribute(name, attribute);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

}

/** A local client that records the ids it receives; top-level, so its handler class name loads. */
class RecordingClient extends AbstractServerSideClient<ExampleItem> {
    /**
     * Filled on transmitter threads while the test thread reads it, hence a copy-on-write list.
     */
    final List<String> received = new CopyOnWriteArrayList<String>();
    /** Thrown once, by the next sync. */
    volatile RuntimeException failure;

    public void sync(ExampleItem dto) {
        // The failure is read and then cleared, so only the next call throws; volatile makes a
        // failure set by the test thread visible to the delivery thread.
        RuntimeException thrown = failure;
        failure = null;
        if (thrown != null) {
            throw thrown;
        }
        received.add(dto.getId());
    }
}
