package com.melnenix.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.context.ApplicationContext;

/**
 * Starts the server side as the start does: the root context alone, or the web application on
 * embedded Jetty; each on its own in-memory HSQLDB and home directory.
 */
public class TestServer {

    private final Server jetty;

    public final ApplicationContext context;

    public final int port;

    /** On the server's one DataSource. */
    public final JdbcTemplate jdbc;

    private TestServer(Server jetty, ApplicationContext context, int port) {
        this.jetty = jetty;
        this.context = context;
        this.port = port;
        this.jdbc = new JdbcTemplate(context.getBean("dataSource", DataSource.class));
    }

    /** Points the settings at an in-memory database and a home directory of this name. */
    public static int configure(String name) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("sync.jdbc.url", "jdbc:hsqldb:mem:" + name + ";sql.syntax_ora=true");
        System.setProperty("sync.home", "target/test-home/" + name + "-" + System.nanoTime());
        System.setProperty("sync.base.url", "http://localhost:" + port);
        return port;
    }

    /** The root context alone, as other programs start the server side. */
    public static TestServer root(String name) throws Exception {
        return root(name, "jdbc:hsqldb:mem:" + name + ";sql.syntax_ora=true", "SA", "");
    }

    /** The root context alone on the given database. */
    public static TestServer root(String name, String url, String user, String password) throws Exception {
        int port = configure(name);
        System.setProperty("sync.jdbc.url", url);
        System.setProperty("sync.jdbc.user", user);
        System.setProperty("sync.jdbc.password", password);
        return new TestServer(null, new ClassPathXmlApplicationContext("sync-server.xml"), port);
    }

    /** The web application on embedded Jetty. */
    public static TestServer web(String name) throws Exception {
        int port = configure(name);
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(port);
        server.addConnector(connector);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        return new TestServer(server, WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext()), port);
    }

    public String url(String path) {
        return "http://localhost:" + port + path;
    }

    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    /** Polls the condition for up to 20 s. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    public long maxId() {
        return jdbc.queryForObject("SELECT COALESCE(MAX(ID), -1) FROM SYNC_RECORD", Long.class);
    }

    /** "entityId:ACTION:STATUS" of the client's records after id base, by entity id and id. */
    public List<String> rows(String clientId, long base) {
        return jdbc.queryForList("SELECT CONCAT(ENTITY_ID, ':', ACTION, ':', STATUS) FROM SYNC_RECORD"
                + " WHERE TARGET_CLIENT = ? AND ID > ? ORDER BY ENTITY_ID, ID", String.class, clientId, base);
    }

    public void awaitRows(String clientId, long base, String... expected) throws InterruptedException {
        List<String> want = Arrays.asList(expected);
        long end = System.currentTimeMillis() + 20000;
        while (!want.equals(rows(clientId, base)) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(want, rows(clientId, base));
    }

    public void stop() throws Exception {
        if (jetty != null) {
            jetty.stop();
        } else {
            ((ClassPathXmlApplicationContext) context).close();
        }
    }
}
