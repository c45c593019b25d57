package com.melnenix.sync.server.clientpool;

import com.melnenix.msgbus.http.HttpURLConnectionSecurityHandler;
import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.common.config.SyncTargetInfo;
import com.melnenix.sync.common.config.SyncTargetType;
import com.melnenix.sync.config.ClientConfigurationService;
import com.melnenix.sync.server.ClientConfig;
import com.melnenix.sync.server.util.UrlTest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ClientConnectionProviderPool provides a {@link ClientConnectionProvider} for each
 * servlet resource of a client, covering all configured endpoints of that client, and
 * opens HTTP connections to the URLs known to it.
 * 
 * The methods that access the pool's mappings are synchronized.
 */
public class ClientConnectionProviderPool {
  /**
   * The common configuration of the client this pool connects to.
   */
  private final ClientConfig commonClientConfig;

  /** Map of endpoints (resources) to providers */
  private final Map<String, ClientConnectionProvider> endpointMapping = new HashMap<String,
      ClientConnectionProvider>();;

  /** Map of the client endpoint of the client instances */
  private final Map<ClientEndpoint, ClientEndpoint>
      clientEndpoints = new HashMap<ClientEndpoint, ClientEndpoint>();

  /**
   * The number of connections opened against one client URL before rotating to the next
   * one. A value of 0 disables load balancing.
   */
  private volatile long stickiness = 500;

  /** Logger. */
  private final static Logger LOG = LoggerFactory.getLogger(ClientConnectionProviderPool.class);

  /**
   * The set of all valid URIs known to this client pool. Used to
   * validate connection requests.
   */
  private final Set<URI> knownURIs = new HashSet<URI>();

  /**
   * The HttpURLConnectionSecurityHandler which this pool uses to open
   * http connections to client endpoints.
   */
  private final HttpURLConnectionSecurityHandler secHandler;

  /**
   * Construct a ClientConnectionProviderPool from the provided ClientConfig instance.
   * 
   * @param cc
   *          The ClientConfig identifying the target client
   * @param allowUntrustedSSLCerts
   *          passed on to the {@link HttpURLConnectionSecurityHandler HttpURLConnectionSecurityHandler}
   *          to decide whether untrusted SSL connections are allowed.
   * @throws SynchronizationServiceRuntimeException if no client is found for the client id
   */
  public ClientConnectionProviderPool(ClientConfig cc, boolean allowUntrustedSSLCerts) {
    // cc is used only for its id. The pool works from the common configuration held by
    // ClientConfigurationService.
    commonClientConfig = ClientConfigurationService.getInstance().findCommonClientConfig(cc.getClientId());
    if (commonClientConfig == null) {
      throw new SynchronizationServiceRuntimeException("No client found for id: [" +
         cc.getClientId() + "]");
    }
    // Runs before secHandler is assigned, so rebuilding must not open connections.
    rebuildCache();

    // Create our secHandler, which we'll use throughout this instance
    // to generate our Http(s) connections.
    secHandler = new HttpURLConnectionSecurityHandler(allowUntrustedSSLCerts);
  }

  /**
   * Rebuild the connection providers from the current client configuration.
   */
  public synchronized void refresh() {
    rebuildCache();
  }
  
  /**
   * Rebuild the known URLs and the connection providers per resource from the
   * current list of configurations for the client.
   */
  private synchronized void rebuildCache() {
    // knownURIs is rebuilt. endpointMapping keeps its entries, and the endpoints still configured
    // keep their health; those no longer configured are dropped at the end.
    knownURIs.clear();
    final Set<ClientEndpoint> configured = new HashSet<ClientEndpoint>();

    final List<ClientConfig> clientConfigs =
        ClientConfigurationService.getInstance().
        getConfig(commonClientConfig.getClientId());

    final Map<String, String> classToEndpointMapping = new HashMap<String, String>();
    final Set<Map.Entry<String, SyncTargetInfo>> entries =
        commonClientConfig.getMsgMap().entrySet();
    for (Map.Entry<String, SyncTargetInfo> e : entries) {
      // Only SERVLET targets get a provider. getConnectionProvider throws for any other class.
      if (e.getValue().getTargetType().equals(SyncTargetType.SERVLET)) {
        classToEndpointMapping.put(e.getKey(), e.getValue().getTargetName());
      }
    }

    for (Map.Entry<String, String> mapping : classToEndpointMapping.entrySet()) {
      final String clazz = mapping.getKey();
      String endpoint = mapping.getValue();
      endpoint = endpoint.trim();
      // " sync " becomes "/sync". A leading slash that is already there is kept.
      endpoint = endpoint.startsWith("/") ? endpoint : "/" + endpoint;
      final List<ClientURLConnectionProvider> urlClientMapping =
          new ArrayList<ClientURLConnectionProvider>(clientConfigs.size());

      // Build a URL for every client configuration that has an address and a port.
      for (ClientConfig cc : clientConfigs) {
        final String protocol = cc.getProtocol();
        final String host = cc.getAddress();
        final Integer port = cc.getPort();

        // Configurations without an address or port are skipped, so a provider may end up with no
        // URLs.
        if (host == null || port == null) {
          continue;
        }

        URL url;
        try {
          url = new URL(protocol, host, port.intValue(), endpoint);
          try {
            // Membership is kept as URIs because URL.equals and URL.hashCode may resolve host
            // names.
            knownURIs.add(url.toURI());
          } catch (URISyntaxException e) {
            throw new RuntimeException("URL could not be converted to URI: [" +
                url.toExternalForm() + "]");
          }

          // The constructor calls back into getClientEndpoint. This thread already holds the pool
          // lock, so the reentrant call does not block.
          urlClientMapping.add(new ClientURLConnectionProvider(url, cc, this));
          configured.add(getClientEndpoint(url.getHost(), url.getPort()));
        } catch (MalformedURLException e) {
          throw new RuntimeException("Unable to construct a URL for the specified " +
              "protocol/host/port/endpoint: [" + protocol + "/" + host + "/" + port + "/" + endpoint + "]");
        }
      }

      ClientConnectionProvider entry =
          endpointMapping.get(clazz);

      if (entry == null) {
        entry = new ClientConnectionProvider(commonClientConfig, urlClientMapping,
            this);
        endpointMapping.put(clazz, entry);
      } else {
        // The existing provider is updated in place, so callers already holding it see the new
        // URLs.
        entry.updateProvider(urlClientMapping);
      }
    }
    clientEndpoints.keySet().retainAll(configured);
  }

  /**
   * Get the ConnectionProvider for the given resource class.
   * 
   * @param clazz
   * @return The ConnectionProvider for the given resource.
   * @throws IllegalArgumentException if no provider exists for the given class
   */
  public synchronized ClientConnectionProvider getConnectionProvider(String clazz) {
    ClientConnectionProvider provider = endpointMapping.get(clazz);
    if (provider == null) {
      throw new IllegalArgumentException("No connection provider found for resource: [" + clazz + "]");
    }

    return provider;
  }

  /**
   * Ping the client by testing the root URL of each known client endpoint.
   * 
   * @return <code>true</code> if any endpoint can be reached, <code>false</code>
   *         otherwise.
   */
  public synchronized boolean ping() {
    URL urlToPing;
    // Only the endpoints of the last rebuild's providers are tested. With none, ping returns
    // false. The protocol comes from the common configuration, not from each endpoint's own.
    for (ClientEndpoint clientEndpoint : clientEndpoints.values()) {
      try {
        urlToPing = new URL(commonClientConfig.getProtocol(), clientEndpoint.getAddress(),
            clientEndpoint.getPort(), "/");

        // The first reachable endpoint ends the scan, and the rest are not tested.
        if (UrlTest.testUrl(urlToPing)) {
          return true;
        }
      } catch (MalformedURLException e) {
        LOG.debug("Unable to construct a URL for the specified protocol/host/port: [" +
            commonClientConfig.getProtocol() + "/" + clientEndpoint.getAddress() +
            "/" + clientEndpoint.getPort() + "]");
      }
    }

    return false;
  }

  @Override
  public synchronized String toString() {
    StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('(');
    for (ClientEndpoint clientEndpoint : clientEndpoints.values()) {
      sb.append(commonClientConfig.getProtocol()).append("://")
          .append(clientEndpoint.getAddress())
          .append(":")
          .append(clientEndpoint.getPort())
          .append("|");
    }
    sb.append(')');

    return sb.toString();
  }

  /**
   * Retrieves the canonical client endpoint object for the address/port.
   * If one has already been created will return the already created instance
   * 
   * @param address
   *          The name of the host to generate a client endpoint object for
   * @param port
   *          The port of the client endpoint object to generate
   * @return The canonical ClientEndpoint for this address
   */
  synchronized ClientEndpoint getClientEndpoint(String address, int port) {
    // Endpoints compare by address and port. All providers for the same host and port therefore
    // share one instance and its isGood flag.
    final ClientEndpoint key = new ClientEndpoint(address, port);
    ClientEndpoint found = clientEndpoints.get(key);
    if (found == null) {
      clientEndpoints.put(key, key);
      found = key;
    }

    return found;
  }

  /**
   * Return the client stickiness value (the number of times a single client is used
   * before rolling to the next available client).
   * 
   * @return stickiness: The length of a single stickiness.
   */
  public long getStickiness() {
    return stickiness;
  }

  /**
   * Set the number of times a single client will be used before rolling to the next
   * client to be used.
   * <ul>
   * <li>A stickiness < 0 is meaningless -- the client stickiness value is unchanged.</li>
   * <li>A stickiness of 0 disables load balancing.</li>
   * <li>A stickiness greater than 0 results in that many uses before rolling to the next client.</li>
   * </ul>
   * 
   * @param stickiness
   *          The number of client requests before rolling to the next client.
   */
  public void setStickiness(long stickiness) {
    // 1 rotates after every connection. The default of 500 rotates after 500.
    if (stickiness >= 1) {
      this.stickiness = stickiness;
    } else if (stickiness == 0) {
      LOG.info("Load balancing of data synchronization messages disabled.");
      this.stickiness = stickiness;
    } else {
      LOG.warn("Attempt to set client node stickiness to a value < 0.  Value remains unchanged.");
    }
  }

  /**
   * Test whether the given url is a member of this
   * connection pool.
   * 
   * @param url
   *          The url to test for membership.
   * @return <code>true</code> if the url is known, <code>false</code>
   *         otherwise.
   */
  private synchronized boolean isKnownURL(URL url) {
    try {
      // Only exact matches pass: same protocol, host, port and path as built in rebuildCache.
      return knownURIs.contains(url.toURI());
    } catch (URISyntaxException e) {
      throw new RuntimeException("URL could not be converted to URI: [" +
          url.toExternalForm() + "]");
    }
  }

  /**
   * Open a connection to the given url, using this pool's
   * HttpURLConnectionSecurityHandler to generate the connection.
   * 
   * @param url
   *          The URL to which we should make a connection to.
   * @return An HttpURLConnection to the given url.
   * @throws IOException
   *           If an error occurs attempting to open the connection.
   * @throws IllegalArgumentException
   *           If the url is not a member of this pool.
   */
  public synchronized HttpURLConnection openConnectionFor(URL url) throws IOException {
    // After a refresh, URLs from configurations that have since been removed are rejected.
    if (isKnownURL(url)) {
      return secHandler.getConnection(url);
    }

    throw new IllegalArgumentException("URL [" + url.toExternalForm() +
        "] is not a member of this connection pool.");
  }

}//EOF
