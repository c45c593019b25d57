package com.melnenix.sync.web;

import com.melnenix.sync.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * What the web tests share: requests with headers and the SYNC_RECORD statuses of a client.
 */
final class WebTests {

    private WebTests() {
    }

    /** A request to the server, with headers given as name, value pairs. */
    static HttpURLConnection open(TestServer server, String method, String path, String... headers) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(server.url(path)).openConnection();
        con.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2) {
            con.setRequestProperty(headers[i], headers[i + 1]);
        }
        return con;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1;) {
                bytes.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toByteArray();
    }

    /** The statuses of the client's records of the entity, oldest first. */
    static List<String> statuses(JdbcTemplate db, String clientId, String entityId) {
        return db.queryForList("SELECT STATUS FROM SYNC_RECORD WHERE TARGET_CLIENT = ? AND ENTITY_ID = ? ORDER BY ID",
                String.class, clientId, entityId);
    }
}
