package com.melnenix.sync.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is not a generically useful class. It should only be used where
 * you do not care about the content of the <code>HttpURLConnection</code>
 * (outside of being able to connect).
 */
public class UrlTest {

    private static final Logger LOG =
        LoggerFactory.getLogger(UrlTest.class);

    private static final String DSF_CLIENT_PING_HEADER = "X-DSF-CLIENTPING";


    /**
     * Tests to see if there is a listener for the specified <code>URL</code>.
     * 
     * @param url URL to ping.  Pinging the url means attempting to connect
     *  to it.
     * @return <code>true</code> if the ping succeeded, <code>false</code>
     *  otherwise.
     */
    public static boolean testUrl(URL url) {
        // The URL counts as reachable once connect() succeeds, whatever the HTTP status. Failures
        // while reading the body, a response not started within the read timeout among them, are
        // only logged.
        boolean connected = false;
        try {
            final HttpURLConnection con = (HttpURLConnection)
                url.openConnection();
            con.setUseCaches(false);
            con.setConnectTimeout(2000);
            con.setReadTimeout(2000);
            con.setRequestProperty(DSF_CLIENT_PING_HEADER, "true");
            con.connect();
            // Explicitly consume the input/error streams
            try {
                // getInputStream() throws for error statuses, so it is caught here on its own. The
                // body is then read through getErrorStream(), which may be null. Fully reading and
                // closing both streams lets the connection be reused.
                drainInputStream(con.getInputStream(), "input");
            } catch(IOException ioe) {
                LOG.debug("Exception while getting input stream.", ioe);
            }
            drainInputStream(con.getErrorStream(), "error");
            connected = true;
        } catch(MalformedURLException e) {
            LOG.error("Could not ping [" + url.toString() + "]", e);
        } catch(IOException e) {
            LOG.debug("Ping failed [" + url.toString() + "]", e);
        }
        return connected;
    }

    // Helper method that consumes and closes the specified InputStream
    private static void drainInputStream(InputStream in, String type) {
        // Null is expected here, since getErrorStream() returns null when there is no error body.
        if(in != null) {
            try {
                //Read entire stream until EOF is reached (returns -1)
                while(in.read() != -1) { }
            } catch(IOException ioe) {
                LOG.debug("Exception while reading " + type + " stream.",
                    ioe);
            } finally {
                // Close the stream
                try {
                    in.close();
                } catch(IOException ioe) {
                    LOG.debug("Exception while closing " + type + " stream.", ioe);
                }
            }
        }
    }

}
