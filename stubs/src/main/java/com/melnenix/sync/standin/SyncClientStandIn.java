/*
 * Stand-in for the remote sync client, a separate program that is not part of this repository.
 * It registers with the server's ClientRegistrationServlet (GET, PUT of its configuration, POST to
 * run the initial sync), receives the DtoMessages that the server's MessageTransmitter sends to it
 * on a port of this machine, verifies and answers them, and pulls objects through the
 * ObjectPullServlet. Started from the command line, see main.
 */
package com.melnenix.sync.standin;

import com.melnenix.msgbus.JsonMessageSerializer;
import com.melnenix.msgbus.JsonSerializer;
import com.melnenix.sync.common.SyncStatus;
import com.melnenix.sync.common.config.HttpSyncClientConfig;
import com.melnenix.sync.common.msg.ConfigMessage;
import com.melnenix.sync.common.msg.DtoMessage;
import com.melnenix.sync.common.msg.SynchronizationResultMessage;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Command line:
 * <pre>
 * register &lt;serverBase&gt; &lt;clientId&gt; &lt;nodeId&gt; &lt;port&gt; &lt;dtoClass&gt;...
 * pull &lt;serverBase&gt; &lt;dtoClass&gt; &lt;id&gt;
 * </pre>
 * where serverBase is the server's web application, e.g. <code>http://localhost:8080/sync</code>.
 * <code>register</code> keeps running and prints every DTO it receives.
 */
public class SyncClientStandIn {

    private static final String REGISTRATION_PATH = "/register";
    private static final String PULL_PATH = "/pull";
    private static final String APPLICATION_NAME = "SyncClientStandIn";
    private static final String APPLICATION_VERSION = "1.0";

    private final JsonMessageSerializer serializer = new JsonMessageSerializer();
    /** A new token each start; the server sends it back with every message. */
    private final String token = UUID.randomUUID().toString();
    /** Released once the server's key is kept, so no message is verified before. */
    private final CountDownLatch registered = new CountDownLatch(1);
    private volatile PublicKey serverKey;
    private volatile String serverId;

    public static void main(String[] args) throws Exception {
        if (args.length >= 6 && "register".equals(args[0])) {
            try {
                new SyncClientStandIn().register(args[1], args[2], args[3], Integer.parseInt(args[4]),
                        Arrays.copyOfRange(args, 5, args.length));
            } catch (Exception e) {
                // the receiver thread would keep the JVM running
                System.err.println("Registration failed: " + e);
                System.exit(1);
            }
        } else if (args.length == 4 && "pull".equals(args[0])) {
            pull(args[1], args[2], args[3]);
        } else {
            System.err.println("usage: register <serverBase> <clientId> <nodeId> <port> <dtoClass>...\n"
                    + "       pull <serverBase> <dtoClass> <id>");
            System.exit(2);
        }
    }

    /**
     * Listens on the port, registers with the node that the server redirects to, and asks it to run
     * the initial sync.
     */
    void register(String serverBase, String clientId, String nodeId, int port, String[] dtoClasses)
            throws Exception {
        HttpServer receiver = HttpServer.create(new InetSocketAddress(port), 0);
        receiver.createContext("/", this::receive);
        receiver.start();

        String url = serverBase + REGISTRATION_PATH;
        HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
        get.setRequestProperty("X-DSF-APPLICATION-NAME", APPLICATION_NAME);
        get.setRequestProperty("X-DSF-APPLICATION-VERSION", APPLICATION_VERSION);
        get.setRequestProperty("X-DSF-CLIENT-ID", clientId);
        get.setRequestProperty("X-DSF-CLIENT-NODE-ID", nodeId);
        get.setRequestProperty("X-DSF-CLIENT-PORT", String.valueOf(port));
        get.setRequestProperty("X-DSF-CLIENT-TOKEN", token);
        int status = get.getResponseCode();
        // the node that the GET was redirected to takes the PUT and POST
        url = get.getURL().toString();
        String configId = get.getHeaderField("X-DSF-CONFIG-ID");
        if (status == HttpURLConnection.HTTP_OK && configId != null) {
            // the server asks for this node's configuration
            read(get.getInputStream());
            HttpSyncClientConfig config = new HttpSyncClientConfig();
            config.setApplicationName(APPLICATION_NAME);
            config.setApplicationVersion(APPLICATION_VERSION);
            config.setClientId(clientId);
            config.setClientNodeId(nodeId);
            config.setPort(port);
            config.setProtocol("http");
            config.setMessageSerializerClassName(JsonMessageSerializer.class.getName());
            Map<String, String> classToServlet = new HashMap<String, String>();
            for (String dtoClass : dtoClasses) {
                classToServlet.put(dtoClass, "/sync/" + dtoClass.substring(dtoClass.lastIndexOf('.') + 1));
            }
            config.setClassToServlet(classToServlet);
            ConfigMessage msg = new ConfigMessage();
            msg.setMessageId(configId);
            msg.setMessageBody(config);

            HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            put.setRequestProperty("Content-Type", serializer.getMimeType());
            put.setRequestProperty("X-DSF-CONFIG-ID", configId);
            put.setRequestProperty("X-DSF-CLIENT-TOKEN", token);
            OutputStream out = put.getOutputStream();
            serializer.serialize(msg, out);
            out.close();
            keepKey(put, "PUT");
        } else {
            // a known client node answers 202 with the key
            keepKey(get, "GET");
        }

        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        post.setRequestMethod("POST");
        post.setRequestProperty("X-DSF-CLIENT-ID", clientId);
        post.setRequestProperty("X-DSF-WAKE-SENDER", "true");
        status = post.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("Initial sync request answered " + status + ": " + errorText(post));
        }
        read(post.getInputStream());
        System.out.println("Registered [" + clientId + ":" + nodeId + "] with server [" + serverId
                + "], receiving on port " + port);
    }

    private void keepKey(HttpURLConnection con, String method) throws Exception {
        int status = con.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_ACCEPTED) {
            throw new IOException("Registration " + method + " answered " + status + ": " + errorText(con));
        }
        System.out.println("Registration " + method + " answered " + status);
        byte[] key = read(con.getInputStream());
        serverKey = KeyFactory.getInstance(con.getHeaderField("X-DSF-MESSAGE-KEY-ALGORITHM"))
                .generatePublic(new X509EncodedKeySpec(key));
        serverId = con.getHeaderField("X-DSF-SERVER-ID");
        registered.countDown();
    }

    /**
     * Answers a ping, or checks, verifies, reads and answers one message.
     */
    private void receive(HttpExchange exchange) throws IOException {
        try {
            Headers headers = exchange.getRequestHeaders();
            byte[] body = read(exchange.getRequestBody());
            if (headers.getFirst("X-DSF-CLIENTPING") != null || !"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
                return;
            }
            registered.await(60, TimeUnit.SECONDS);
            boolean verified = verify(body, headers.getFirst("X-DSF-MESSAGE-SIGNATURE"),
                    headers.getFirst("X-DSF-MESSAGE-SIGNATURE-ALGORITHM"));
            InputStream in = new ByteArrayInputStream(body);
            if ("gzip".equalsIgnoreCase(headers.getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            DtoMessage<?> msg = (DtoMessage<?>) serializer.deserialize(in);

            SynchronizationResultMessage result = new SynchronizationResultMessage();
            result.setMessageId(msg.getMessageId());
            if (!token.equals(headers.getFirst("X-DSF-CLIENT-TOKEN"))) {
                result.setSyncStatus(SyncStatus.WRONG_CLIENT);
            } else if (!verified) {
                result.setSyncStatus(SyncStatus.FAILED);
            } else {
                ByteArrayOutputStream dto = new ByteArrayOutputStream();
                new JsonSerializer().serialize(msg.getDTO(), dto);
                System.out.println("Received " + msg.getMessageId() + " on " + exchange.getRequestURI() + ": "
                        + msg.getDTO().getClass().getName() + " " + dto.toString("UTF-8"));
                result.setSyncStatus(SyncStatus.SYNCED);
            }
            System.out.println("Answered " + msg.getMessageId() + ": " + result.getSyncStatus());
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            serializer.serialize(result, answer);
            exchange.getResponseHeaders().set("Content-Type", serializer.getMimeType());
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, answer.size());
            answer.writeTo(exchange.getResponseBody());
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_INTERNAL_ERROR, -1);
        } finally {
            exchange.close();
        }
    }

    /**
     * @return whether the Base64 signature verifies over the body as sent, with the server's key
     */
    private boolean verify(byte[] body, String signature, String algorithm) {
        if (signature == null || algorithm == null || serverKey == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(serverKey);
            verifier.update(body);
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            System.out.println("Signature not verified: " + e);
            return false;
        }
    }

    /**
     * Pulls one object by class and id and prints it.
     */
    static void pull(String serverBase, String dtoClass, String id) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(serverBase + PULL_PATH
                + "?OBJ_CLASS=" + URLEncoder.encode(dtoClass, "UTF-8")
                + "&OBJ_ID=" + URLEncoder.encode(id, "UTF-8")).openConnection();
        int status = con.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("Pull answered " + status + ": " + errorText(con));
        }
        System.out.println(new String(read(con.getInputStream()), "UTF-8"));
    }

    private static String errorText(HttpURLConnection con) throws IOException {
        return new String(read(con.getErrorStream()), "UTF-8");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1;) {
                    bytes.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
        }
        return bytes.toByteArray();
    }
}
