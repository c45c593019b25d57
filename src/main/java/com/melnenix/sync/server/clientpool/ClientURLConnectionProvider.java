package com.melnenix.sync.server.clientpool;

import com.melnenix.sync.server.ClientConfig;
import com.melnenix.sync.server.util.UrlTest;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Internal class for a per-request-URL http connection provider for a single client
 * configuration. Connections are only opened while the client has a token and its
 * {@link ClientEndpoint ClientEndpoint} is known or tested to be reachable.
 */
class ClientURLConnectionProvider {
  private final URL url;
  private final ClientEndpoint clientEndpoint;
  private final ClientConfig client;
  private final ClientConnectionProviderPool pool;

  /**
   * Constructs a ConnectionProvider from the URL and Client pass into this constructor.
   * 
   * @param url
   *          The url to generated connections against.
   * @param client
   *          The client to generate connections for.
   * @param pool
   *          The pool that owns this provider and supplies its endpoint.
   */
  ClientURLConnectionProvider(URL url, ClientConfig client, ClientConnectionProviderPool pool) {
    this.url = url;
    this.pool = pool;
    this.client = client;

    // The endpoint is taken from the pool, so its health is shared with every provider for the
    // same host and port.
    this.clientEndpoint = pool.getClientEndpoint(url.getHost(), url.getPort());
  }

  /**
   * Constructs a connection against the url this client provides for.
   * 
   * @return A connection against this client-resource URL, or <code>null</code> if the
   *         client has no token, the host is not reachable or the connection fails.
   */
  URLConnection getConnection() {
    URLConnection connection = null;

    // Without a token, no test is made. A good endpoint skips the test through the short-circuit.
    if (client.getToken() != null
        && (clientEndpoint.isGood() || testHost())) {
      try {
        connection = new ClientPoolHttpURLConnection(url, pool);
      } catch (IOException e) {
        // A failure marks the shared endpoint bad, so the next request through any provider for
        // this host and port tests it again.
        clientEndpoint.setGood(false);
      }
    }

    return connection;
  }

  ClientConfig getClient() {
    return client;
  }

  /**
   * Tests whether the host to be connected to is up. If this returns successfully,
   * a connection to the host should be expected to work. If not, its clear that
   * the host to which we are trying to connect is not available.
   * 
   * @return <code>true</code> if the host is listening on the port, <code>false</code>
   *         otherwise.
   */
  private synchronized boolean testHost() {
    boolean isGood = clientEndpoint.isGood();

    // Another ClientURLConnectionProvider for the same host/port shares this
    // endpoint and may already have marked it as up, so check again before testing.
    if (!isGood) {
      // The result is written to the shared endpoint, so one failed test marks it bad for all of
      // its providers.
      isGood = UrlTest.testUrl(url);
      clientEndpoint.setGood(isGood);
    }

    return isGood;
  }
}//EOF
