/*
 * Runs the web application in a TestServer, copies System.out into a buffer, and calls
 * SyncClientStandIn.main to register client "standin" on a free port, which keeps receiving there.
 * The tests then check its signed, compressed deliveries through SYNC_RECORD statuses, printed
 * output and MBean attributes, then refusals on /sync/register, lookups on /sync/pull and queue
 * wake-up through /sync/notify. The tests depend on the registration and the compression threshold
 * that start() sets up, and stop() restores System.out before stopping the server. Part and
 * PartBuilder register an extra DTO type whose builder echoes the pull request's other parameters.
 */
package com.melnenix.sync.web;

import static com.melnenix.sync.TestServer.await;
import static com.melnenix.sync.web.WebTests.open;
import static com.melnenix.sync.web.WebTests.read;
import static com.melnenix.sync.web.WebTests.statuses;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnenix.msgbus.JsonMessageSerializer;
import com.melnenix.sync.TestServer;
import com.melnenix.sync.common.SyncAction;
import com.melnenix.sync.common.SyncStatus;
import com.melnenix.sync.common.config.HttpSyncClientConfig;
import com.melnenix.sync.common.msg.ConfigMessage;
import com.melnenix.sync.example.ExampleItem;
import com.melnenix.sync.server.SyncQueue;
import com.melnenix.sync.server.SyncRecord;
import com.melnenix.sync.server.SyncServerManager;
import com.melnenix.sync.service.ConfigurableDtoBuilder;
import com.melnenix.sync.service.SynchronizationService;
import com.melnenix.sync.service.SynchronizationServiceRegistry;
import com.melnenix.sync.standin.SyncClientStandIn;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The web application's servlets on embedded Jetty: registration and initial sync of the stand-in client
 * with signed, compressed delivery (J8-J10, J14), registration refusals, object pull (J11) and queue
 * notification (J12).
 */
public class WebEndpointsTest {

    private static final String ITEM = ExampleItem.class.getName();
    private static final String APP = "SyncClientStandIn";
    private static final String LOCAL_CLIENT = "exampleLocalClient";
    /** What the stand-in prints, kept alongside the console. */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static final ObjectMapper json = new ObjectMapper();

    private static TestServer server;
    private static SyncServerManager ssm;
    private static JdbcTemplate db;
    private static PrintStream console;
    private static int standInPort;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.web("web-endpoints");
        ssm = server.bean(SyncServerManager.class);
        db = server.jdbc;
        // compression is on by default; from one byte on, every message is compressed
        ssm.setCompressionThreshold(1);
        console = System.out;
        // Every byte goes both to the real console and to the buffer the tests search; autoflush
        // is on.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                printed.write(b);
            }
        }, true));
        // Binding port 0 reveals a free port, and closing the socket frees it for the client to
        // listen on.
        try (ServerSocket s = new ServerSocket(0)) {
            standInPort = s.getLocalPort();
        }
        // GET, PUT of its configuration, POST with X-DSF-WAKE-SENDER; it keeps receiving on its port
        SyncClientStandIn.main(new String[] { "register", server.url("/sync"), "standin", "node1",
                String.valueOf(standInPort), ITEM });
    }

    @AfterClass
    public static void stop() throws Exception {
        // Restoring System.out first means output during shutdown goes only to the console.
        System.setOut(console);
        server.stop();
    }

    @Test
    public void standInRegistersAndReceivesEveryItemSignedAndCompressed() throws Exception {
        // The client prints this line once its configuration PUT succeeds.
        assertTrue(printed.toString("UTF-8").contains("Registration PUT answered 200"));
        // the stand-in answers SYNCED only to a message whose signature it verified with the server's key
        for (String id : new String[] { "1", "2", "3" }) {
            // Each of the three items must have exactly one record for "standin", with status
            // SYNCED.
            await("item " + id + " synced to the stand-in",
                    () -> Arrays.asList("SYNCED").equals(statuses(db, "standin", id)));
        }
        String out = printed.toString("UTF-8");
        // The client prints each item it receives as JSON, so each name shows up as a name field.
        for (String name : new String[] { "Bolt", "Nut", "Washer" }) {
            assertTrue(name, out.contains("\"name\":\"" + name + "\""));
        }
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName transmitter = new ObjectName("AdminConsole:type=MessageTransmitter,name=standin");
        // Both attributes reflect the threshold of 1 set in start().
        assertEquals(Boolean.TRUE, mbs.getAttribute(transmitter, "DoCompress"));
        assertEquals(1, mbs.getAttribute(transmitter, "CompressionThreshold"));

        // a known client node registering again gets 202 and the server's key
        HttpURLConnection again = register(APP, "standin");
        // The response carries the key algorithm and server id as headers and the encoded public
        // key as its body.
        assertEquals(202, again.getResponseCode());
        PublicKey key = ssm.getMessageSecurityManager().getPublicKey();
        assertEquals(key.getAlgorithm(), again.getHeaderField("X-DSF-MESSAGE-KEY-ALGORITHM"));
        assertEquals(ssm.getMessageSecurityManager().getServerId(), again.getHeaderField("X-DSF-SERVER-ID"));
        // The body is compared byte for byte with getEncoded().
        assertArrayEquals(key.getEncoded(), read(again.getInputStream()));
    }

    @Test
    public void registrationRefusals() throws Exception {
        // Only the application name and client id are sent, with no version, node, port or token,
        // and the request is refused.
        assertEquals(406, open(server, "GET", "/sync/register", "X-DSF-APPLICATION-NAME", APP,
                "X-DSF-CLIENT-ID", "incomplete").getResponseCode());
        // the stand-in's client id under another application
        assertEquals(406, register("OtherApp", "standin").getResponseCode());

        // a PUT of a configuration without the config id a GET hands out
        HttpSyncClientConfig config = new HttpSyncClientConfig();
        // The configuration itself is complete, so the refusals below come only from the config id
        // or the message body.
        config.setApplicationName(APP);
        config.setApplicationVersion("1.0");
        config.setClientId("no-config-id");
        config.setClientNodeId("node1");
        config.setPort(standInPort);
        config.setProtocol("http");
        config.setClassToServlet(Collections.singletonMap(ITEM, "/sync/item"));
        ConfigMessage msg = new ConfigMessage();
        msg.setMessageId("1");
        msg.setMessageBody(config);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        new JsonMessageSerializer().serialize(msg, body);
        // No X-DSF-CONFIG-ID header is sent at all.
        assertEquals(406, put(body.toByteArray()).getResponseCode());
        // or with one that no GET issued to this client node
        assertEquals(406, put(body.toByteArray(), "X-DSF-CONFIG-ID", "0x1.0p-1").getResponseCode());
        // a ConfigMessage whose body is no client configuration
        byte[] wrongBody = ("{\"@class\":\"" + ConfigMessage.class.getName() + "\",\"messageId\":\"1\","
                + "\"messageBody\":{\"@class\":\"" + ITEM + "\",\"id\":\"1\"}}").getBytes("UTF-8");
        // A config id is sent, but the typed JSON says the messageBody is an ExampleItem, not a
        // client configuration.
        assertEquals(406, put(wrongBody, "X-DSF-CONFIG-ID", "0x1.0p-1").getResponseCode());
    }

    @Test
    public void objectPull() throws Exception {
        // Without CALLBACK, the DTO is returned as plain JSON.
        HttpURLConnection con = open(server, "GET", "/sync/pull?OBJ_CLASS=" + ITEM + "&OBJ_ID=2");
        assertEquals(200, con.getResponseCode());
        assertTrue(con.getContentType().startsWith("application/json"));
        assertEquals("Nut", json.readTree(con.getInputStream()).get("name").asText());

        // With CALLBACK, the JSON is wrapped in a call to that function and served as JavaScript.
        con = open(server, "GET", "/sync/pull?OBJ_CLASS=" + ITEM + "&OBJ_ID=3&CALLBACK=show");
        assertEquals(200, con.getResponseCode());
        assertTrue(con.getContentType().startsWith("text/javascript"));
        String jsonp = new String(read(con.getInputStream()), "UTF-8");
        assertTrue(jsonp, jsonp.startsWith("show(") && jsonp.endsWith(")"));
        // For example, "show(" is 5 characters, so substring(5, length - 1) leaves just the JSON.
        assertEquals("Washer", json.readTree(jsonp.substring(5, jsonp.length() - 1)).get("name").asText());

        // a configurable builder gets the other request parameters as arguments
        SynchronizationService<Part> parts = new SynchronizationService<Part>();
        // Registry, manager and builder are set before init(), and the pull below then finds Part
        // by its canonical class name.
        parts.setSynchronizationServiceRegistry(server.bean(SynchronizationServiceRegistry.class));
        parts.setSyncServerManager(ssm);
        parts.setDtoBuilder(new PartBuilder());
        parts.init();
        // The size parameter is repeated to show how several values reach the builder.
        con = open(server, "GET", "/sync/pull?OBJ_CLASS=" + Part.class.getCanonicalName() + "&OBJ_ID=7&color=red&size=L&size=XL");
        assertEquals(200, con.getResponseCode());
        JsonNode part = json.readTree(con.getInputStream());
        assertEquals("7", part.get("id").asText());
        Map<String, String> args = new HashMap<String, String>();
        args.put("color", "red");
        args.put("size", "L,XL");
        // The builder gets only the extra parameters, without OBJ_CLASS or OBJ_ID, and repeated
        // values are joined with commas, as in L,XL.
        assertEquals(args, json.convertValue(part.get("args"), Map.class));

        // A missing OBJ_ID gives 400, and an unknown class gives 404.
        assertEquals(400, open(server, "GET", "/sync/pull?OBJ_CLASS=" + ITEM).getResponseCode());
        assertEquals(404, open(server, "GET", "/sync/pull?OBJ_CLASS=no.such.Dto&OBJ_ID=1").getResponseCode());
    }

    @Test
    public void notificationServlet() throws Exception {
        HttpURLConnection con = open(server, "GET", "/sync/notify");
        assertEquals(200, con.getResponseCode());
        // No monitor is configured, so the port is -1 and the connector is NONE.
        assertEquals("-1", con.getHeaderField("X-DSF-SERVER-MONITOR-PORT"));
        assertEquals("NONE", con.getHeaderField("X-DSF-SERVER-MONITOR-CONNECTOR"));

        // the local client's queue only reads new records every minute unless it is notified
        SyncQueue queue = ssm.getQueueForClient(LOCAL_CLIENT);
        // With no eager polling and a one-minute period, a newly written record is not picked up
        // until notification.
        queue.setEagerPollDuration(0);
        queue.setPollPeriod(60000);
        Thread.sleep(1500);
        SyncRecord sr = new SyncRecord();
        sr.setEntityId("2");
        sr.setEntityType(ITEM);
        sr.setSourceServer("notify-test");
        sr.setSyncAction(SyncAction.UPDATE);
        sr.setStatus(SyncStatus.PENDING);
        // Writes the record straight into the local client's queue, with its source set to
        // "notify-test" so localStatuses() can find it.
        ssm.getSyncRecordDao().persistToClientQueue(sr, LOCAL_CLIENT, false);
        Thread.sleep(1000);
        // After a second the record is still PENDING, which shows no poll has delivered it.
        assertEquals(Arrays.asList("PENDING"), localStatuses());

        // Asks the server to notify the queues for this entity type, so the local queue reads the
        // record without waiting for its poll.
        con = open(server, "POST", "/sync/notify", "X-DSF-SERVER-NOTIFY-QUEUES", "true",
                "X-DSF-SERVER-ENTITY-TYPE", ITEM);
        assertEquals(200, con.getResponseCode());
        await("the notified queue to deliver", () -> Arrays.asList("SYNCED").equals(localStatuses()));
    }

    private static List<String> localStatuses() {
        // Matches records on the source written by setSourceServer, so only this test's record is
        // seen.
        return db.queryForList("SELECT STATUS FROM SYNC_RECORD WHERE TARGET_CLIENT = ? AND SOURCE_APP = ?",
                String.class, LOCAL_CLIENT, "notify-test");
    }

    /**
     * Uses the same node and port as the registered client, with a fixed token.
     */
    private static HttpURLConnection register(String app, String clientId) throws Exception {
        return open(server, "GET", "/sync/register", "X-DSF-APPLICATION-NAME", app, "X-DSF-APPLICATION-VERSION", "1.0",
                "X-DSF-CLIENT-ID", clientId, "X-DSF-CLIENT-NODE-ID", "node1",
                "X-DSF-CLIENT-PORT", String.valueOf(standInPort), "X-DSF-CLIENT-TOKEN", "test-token");
    }

    private static HttpURLConnection put(byte[] body, String... headers) throws Exception {
        // The optional headers are passed to open() as name/value pairs.
        HttpURLConnection con = open(server, "PUT", "/sync/register", headers);
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(body);
        }
        return con;
    }

    /** A DTO of the test's own, for a configurable builder. */
    public static class Part {
        /**
         * Both fields are public, so they appear as JSON fields in the pull response.
         */
        public String id;
        public Map<String, String> args;
    }

    /**
     * Builds a Part from the id and echoes the request arguments it receives, so the test can see
     * what the pull servlet passed on.
     */
    public static class PartBuilder implements ConfigurableDtoBuilder<Part> {
        public Class<Part> getEntityType() {
            return Part.class;
        }

        public Part getDTO(String id) {
            // The plain lookup leaves args null.
            return getDTO(id, null);
        }

        public Part getDTO(String id, Map<String, String> args) {
            Part part = new Part();
            part.id = id;
            part.args = args;
            return part;
        }
    }
}
