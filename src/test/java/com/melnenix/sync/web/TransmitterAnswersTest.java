/*
 * Checks how the server's message transmitter reacts to each kind of answer from a remote client,
 * using an in-process HttpServer that registers as client "fake" and answers each item message
 * from a per-item script. start() does several things in order: it limits sync errors and
 * transient errors to two each and sets a PAUSE ms pause, registers the client by GET, PUT of its
 * configuration and a waking POST, waits for three records to reach SYNCED, then inserts one
 * EXAMPLE_ITEM row per test id. Tests fill the shared script through sync(), answer() consumes it
 * on the HttpServer's threads, and received() filters the shared log by item id. All tests share
 * one server and client, so each works on its own item id.
 */
package com.melnenix.sync.web;

import static com.melnenix.sync.TestServer.await;
import static com.melnenix.sync.web.WebTests.open;
import static com.melnenix.sync.web.WebTests.statuses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melnenix.msgbus.JsonMessageSerializer;
import com.melnenix.sync.TestServer;
import com.melnenix.sync.common.SyncStatus;
import com.melnenix.sync.common.config.HttpSyncClientConfig;
import com.melnenix.sync.common.msg.ConfigMessage;
import com.melnenix.sync.common.msg.DtoMessage;
import com.melnenix.sync.common.msg.SynchronizationResultMessage;
import com.melnenix.sync.example.ExampleItem;
import com.melnenix.sync.server.SyncServerManager;
import com.melnenix.sync.server.util.UrlTest;
import com.melnenix.sync.service.SynchronizationService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * How the MessageTransmitter (J14) handles the answers of a remote client: a small client of the test's
 * own registers like a real one and answers each message as scripted per item.
 */
public class TransmitterAnswersTest {

    private static final String ITEM = ExampleItem.class.getName();
    private static final String CLIENT = "fake";
    /**
     * Used as the transient error pause and as the yardstick in the transport test: a retry must
     * come under 750 ms, and the send after the pause at least 1400 ms later.
     */
    private static final long PAUSE = 1500;
    private static final JsonMessageSerializer serializer = new JsonMessageSerializer();

    /** Answers per item id, in turn: a SyncStatus or an HTTP status code; SYNCED when none is left. */
    private static final Map<String, Deque<Object>> script = new ConcurrentHashMap<String, Deque<Object>>();
    /** The messages received: item id, message id, client token, time. */
    private static final List<Object[]> received = Collections.synchronizedList(new ArrayList<Object[]>());

    private static TestServer server;
    private static SyncServerManager ssm;
    private static JdbcTemplate db;
    private static SynchronizationService<?> items;
    private static HttpServer client;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.web("transmitter-answers");
        ssm = server.bean(SyncServerManager.class);
        // With two sync errors allowed, an item answered FAILED three times is sent only twice
        // before its record is left FAILED.
        ssm.setMaxSyncErrors(2);
        // Two transient errors in a row trigger the pause, so the two scripted 500 answers are
        // followed by a third send only after PAUSE ms.
        ssm.setMaxTransientErrors(2);
        ssm.setTransientErrorPauseTime(PAUSE);
        db = server.jdbc;
        items = server.context.getBean("exampleItemSyncService", SynchronizationService.class);
        // Port 0 lets the system choose a free port, which the configuration and the register
        // headers read back from getAddress().
        client = HttpServer.create(new InetSocketAddress(0), 0);
        client.createContext("/", TransmitterAnswersTest::answer);
        client.start();

        // The GET's X-DSF-CONFIG-ID response header carries the id that the PUT must send back,
        // both as a header and as the ConfigMessage id.
        HttpURLConnection get = register("token-1");
        assertEquals(200, get.getResponseCode());
        HttpSyncClientConfig config = new HttpSyncClientConfig();
        config.setApplicationName("FakeClient");
        config.setApplicationVersion("1");
        config.setClientId(CLIENT);
        config.setClientNodeId("node1");
        config.setPort(client.getAddress().getPort());
        config.setProtocol("http");
        config.setMessageSerializerClassName(JsonMessageSerializer.class.getName());
        // The transmitter posts items of this class to this path; answer() is bound to "/", so it
        // receives every path.
        config.setClassToServlet(Collections.singletonMap(ITEM, "/sync/item"));
        ConfigMessage msg = new ConfigMessage();
        msg.setMessageId(get.getHeaderField("X-DSF-CONFIG-ID"));
        msg.setMessageBody(config);
        HttpURLConnection put = open(server, "PUT", "/sync/register", "X-DSF-CONFIG-ID", msg.getMessageId(),
                "X-DSF-CLIENT-TOKEN", "token-1");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            serializer.serialize(msg, out);
        }
        assertEquals(200, put.getResponseCode());
        // The POST with X-DSF-WAKE-SENDER starts delivery; the initial records are answered SYNCED
        // because no script exists for their ids.
        assertEquals(200, open(server, "POST", "/sync/register", "X-DSF-CLIENT-ID", CLIENT,
                "X-DSF-WAKE-SENDER", "true").getResponseCode());
        await("the initial sync", () -> db.queryForObject("SELECT COUNT(*) FROM SYNC_RECORD WHERE TARGET_CLIENT = ?"
                + " AND STATUS = 'SYNCED'", Integer.class, CLIENT) == 3);
        // One row per test; each id is scripted and synced only by its own test.
        for (String id : new String[] { "pending", "failed", "wrong", "transport", "rejected" }) {
            db.update("INSERT INTO EXAMPLE_ITEM (ID, NAME) VALUES (?, ?)", id, id);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        client.stop(0);
    }

    @Test
    public void pendingIsResentAndFailedEndsFailedAfterMaxSyncErrors() throws Exception {
        sync("pending", SyncStatus.PENDING);
        awaitStatuses("pending", "SYNCED");
        List<Object[]> sent = received("pending");
        // Two sends with the same message id: PENDING makes the transmitter send the record again,
        // and the second send finds the deque empty and is answered SYNCED.
        assertEquals(2, sent.size());
        assertEquals(sent.get(0)[1], sent.get(1)[1]);

        sync("failed", SyncStatus.FAILED, SyncStatus.FAILED, SyncStatus.FAILED);
        awaitStatuses("failed", "FAILED");
        assertEquals(2, received("failed").size());
        // the next record of the entity is sent; once synced, it clears the failed one too
        sync("failed");
        awaitStatuses("failed", "SYNCED", "SYNCED");
        assertEquals(3, received("failed").size());
    }

    @Test
    public void wrongClientInvalidatesTheTokenUntilTheClientRegistersAgain() throws Exception {
        // The token stored at registration, compared below with the X-DSF-CLIENT-TOKEN header of
        // the first send.
        String token = db.queryForObject("SELECT CLIENT_TOKEN FROM SYNC_CLIENTCONFIG WHERE CLIENT_ID = ?",
                String.class, CLIENT);
        assertNotNull(token);
        sync("wrong", SyncStatus.WRONG_CLIENT);
        await("the token to be cleared", () -> db.queryForObject(
                "SELECT CLIENT_TOKEN FROM SYNC_CLIENTCONFIG WHERE CLIENT_ID = ?", String.class, CLIENT) == null);
        // The client node is already known, so the new registration is answered 202, and the
        // record is then resent with the new token.
        assertEquals(202, register("token-2").getResponseCode());
        awaitStatuses("wrong", "SYNCED");
        List<Object[]> sent = received("wrong");
        assertEquals(2, sent.size());
        // Element 2 of each log entry is the token header that answer() recorded.
        assertEquals(token, sent.get(0)[2]);
        assertEquals("token-2", sent.get(1)[2]);
    }

    @Test
    public void transportErrorsAreRetriedThenPaused() throws Exception {
        sync("transport", 500, 500);
        awaitStatuses("transport", "SYNCED");
        List<Object[]> sent = received("transport");
        assertEquals(3, sent.size());
        // Element 3 of each log entry is System.currentTimeMillis() when the message arrived, so
        // these differences are the gaps between sends.
        long firstRetry = (Long) sent.get(1)[3] - (Long) sent.get(0)[3];
        long afterPause = (Long) sent.get(2)[3] - (Long) sent.get(1)[3];
        assertTrue("retried at once: " + firstRetry, firstRetry < PAUSE / 2);
        // Allows 100 ms of slack below PAUSE for timer granularity.
        assertTrue("paused after maxTransientErrors: " + afterPause, afterPause >= PAUSE - 100);
    }

    @Test
    public void rejectionsStopTheTransmitter() throws Exception {
        ObjectName transmitter = new ObjectName("AdminConsole:type=MessageTransmitter,name=" + CLIENT);
        // The sleep below waits three times this delay, so a restart would have produced a fourth
        // send.
        ssm.setMessageTransmitterRestartDelay(500);
        sync("rejected", SyncStatus.REJECTED, SyncStatus.REJECTED, SyncStatus.REJECTED);
        // Reads Running from the transmitter's MBean on the platform MBean server; three sends
        // must have happened and the transmitter must have stopped.
        await("the transmitter to stop", () -> received("rejected").size() == 3
                && Boolean.FALSE.equals(ManagementFactory.getPlatformMBeanServer().getAttribute(transmitter, "Running")));
        // still stopped after the listener's restart delay
        Thread.sleep(1500);
        assertEquals(3, received("rejected").size());
        // While the transmitter is stopped, the record stays RUNNING.
        assertEquals(Arrays.asList("RUNNING"), statuses(db, CLIENT, "rejected"));
        // started again, it sends the record once more
        ssm.activateTransmitter(CLIENT);
        awaitStatuses("rejected", "SYNCED");
        // The fourth send finds the script empty and is answered SYNCED.
        assertEquals(4, received("rejected").size());
    }

    @Test(timeout = 10000)
    public void pingOfAClientThatNeverAnswersEnds() throws Exception {
        // The socket is bound but never accepts or answers; the 10 s timeout fails the test if
        // testUrl blocks instead of returning true.
        try (ServerSocket silent = new ServerSocket(0)) {
            assertTrue(UrlTest.testUrl(new URL("http://localhost:" + silent.getLocalPort() + "/")));
        }
    }

    /**
     * Sends the client's identity and listening port with the given token; the first call gets
     * 200, and a call for the already known node gets 202.
     */
    private static HttpURLConnection register(String token) throws IOException {
        return open(server, "GET", "/sync/register", "X-DSF-APPLICATION-NAME", "FakeClient",
                "X-DSF-APPLICATION-VERSION", "1", "X-DSF-CLIENT-ID", CLIENT, "X-DSF-CLIENT-NODE-ID", "node1",
                "X-DSF-CLIENT-PORT", String.valueOf(client.getAddress().getPort()), "X-DSF-CLIENT-TOKEN", token);
    }

    /** Scripts the answers for the item and syncs it. */
    private static void sync(String id, Object... answers) throws Exception {
        // Replaces any earlier script for the id; answers are consumed first to last, one per
        // received message.
        script.put(id, new ArrayDeque<Object>(Arrays.asList(answers)));
        items.sync(id);
    }

    private static void awaitStatuses(String id, String... expected) throws Exception {
        // Polls until the statuses of the client's records for this id equal the expected list, in
        // order.
        await(id + " " + Arrays.toString(expected), () -> Arrays.asList(expected).equals(statuses(db, CLIENT, id)));
    }

    private static List<Object[]> received(String id) {
        List<Object[]> result = new ArrayList<Object[]>();
        // Iterating a synchronized list needs its lock held, because answer() appends from the
        // HttpServer's threads.
        synchronized (received) {
            for (Object[] r : received) {
                if (id.equals(r[0])) {
                    result.add(r);
                }
            }
        }
        return result;
    }

    /** Answers a ping with 200, and a message as scripted for its item. */
    private static void answer(HttpExchange exchange) throws IOException {
        try {
            InputStream in = exchange.getRequestBody();
            // Pings and any non-POST request get 200 with length -1, meaning no response body.
            if (!"POST".equals(exchange.getRequestMethod()) || exchange.getRequestHeaders().containsKey("X-DSF-CLIENTPING")) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            // A compressed message has to be unzipped before the serializer can read it.
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            DtoMessage<?> msg = (DtoMessage<?>) serializer.deserialize(in);
            String id = ((ExampleItem) msg.getDTO()).getId();
            received.add(new Object[] { id, msg.getMessageId(), exchange.getRequestHeaders().getFirst("X-DSF-CLIENT-TOKEN"),
                    System.currentTimeMillis() });
            Deque<Object> answers = script.get(id);
            // A missing script and an exhausted deque both give null, which is answered as SYNCED
            // below.
            Object answer = answers == null ? null : answers.poll();
            // An Integer becomes the bare HTTP status, for example 500, with no result message,
            // which the transport test counts on.
            if (answer instanceof Integer) {
                exchange.sendResponseHeaders((Integer) answer, -1);
                return;
            }
            SynchronizationResultMessage result = new SynchronizationResultMessage();
            // The result echoes the message id, so it answers the message that was sent.
            result.setMessageId(msg.getMessageId());
            result.setSyncStatus(answer == null ? SyncStatus.SYNCED : (SyncStatus) answer);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            serializer.serialize(result, body);
            // The serialized result is buffered first, so its exact length can be sent as the
            // response length.
            exchange.sendResponseHeaders(200, body.size());
            body.writeTo(exchange.getResponseBody());
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while reading or answering the message is answered 500.
            exchange.sendResponseHeaders(500, -1);
        } finally {
            // Each exchange is closed on every path, including the early ping return.
            exchange.close();
        }
    }
}
