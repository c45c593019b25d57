package com.melnenix.sync.server.clientpool;

import com.melnenix.msgbus.sender.ConnectionProvider;
import com.melnenix.msgbus.sender.NoConnectionAvailableException;
import com.melnenix.sync.config.ClientConfigurationService;
import com.melnenix.sync.server.ClientConfig;

import java.net.URLConnection;
import java.util.List;

/**
 * Implementation of a {@link ConnectionProvider ConnectionProvider} which 
 * supports balancing requests from the server to the client across many client endpoints.
 * 
 * The methods that use the client URL set are synchronized; the URL set for an instance is
 * replaced whenever the {@link ClientConnectionProviderPool ClientConnectionProviderPool} from
 * which it was obtained is refreshed.
 */
public class ClientConnectionProvider implements ConnectionProvider {

  /** The base client, used in order to construct client connections */
  private final ClientConfig commonClientConfig;

  /** The Client Connection Provider Pool creating this instance */
  private final ClientConnectionProviderPool pool;

  /**
   * Array of client url connection providers
   */
  private ClientURLConnectionProvider[] clients;

  /**
   * Provider last asked for a connection.
   */
  private ClientURLConnectionProvider lastProvider;

  /** The current integer offset for the {@link ClientURLConnectionProvider ClientURLConnectionProvider} selection. */
  private int currentUrlIdx = 0;

  /**
   * The number of connections opened since currentUrlIdx was last moved on by
   * {@link ClientConnectionProvider#openConnection openConnection}.
   */
  private int currentUrlAge = 0;

  /**
   * Indicates if we only have one url we can ever talk to
   */
  private boolean singleUrlMode;

  /**
   * Constructor for creating a new client connection provider instance.
   * 
   * @param commonClientConfig
   * @param urlClientMappings
   * @param pool
   */
  ClientConnectionProvider(ClientConfig commonClientConfig, List<ClientURLConnectionProvider>
                           urlClientMappings, ClientConnectionProviderPool pool) {
    this.commonClientConfig = commonClientConfig;
    this.pool = pool;
    updateProvider(urlClientMappings);

  }

  /**
   * Replace the contents of the client array with a new list of
   * {@link ClientURLConnectionProvider ClientURLConnectionProviders}.
   * 
   * @param urlClientMappings
   */
  synchronized void updateProvider(List<ClientURLConnectionProvider> urlClientMappings) {
    // The rotation state is reset because the old index may be past the end of the new array.
    currentUrlIdx = 0;
    currentUrlAge = 0;
    lastProvider = null;

    clients = urlClientMappings.toArray(new ClientURLConnectionProvider[urlClientMappings.size
                                                                        ()]);

    // With one URL, stickiness and rotation are skipped. An empty list gives length 0, both loops
    // find nothing, and openConnection throws NoConnectionAvailableException.
    singleUrlMode = (clients.length == 1);
  }

  /**
   * Return an open connection for the current client.
   * <p>
   * If the pool's stickiness is 0, the first client, starting at the current one, that
   * can provide a connection is used.
   * <p>
   * If the stickiness is greater than 0, the current client is used until it has
   * provided that many connections or cannot provide one; then the next client in turn
   * is asked for a connection.
   * 
   * @throws NoConnectionAvailableException if no client can provide a connection
   */
  public synchronized URLConnection openConnection() throws NoConnectionAvailableException {
    URLConnection connection = null;

    if (singleUrlMode) {
      connection = getConnectionInternal(clients[0]);
    } else {
      // Read on every call, so a new setStickiness value applies to the next connection.
      final long currentStickiness = pool.getStickiness();

      // See if we can re-use our connection
      if (currentStickiness != 0 && clients.length > 0) {
        // The current client is not asked once its age has reached the stickiness. With stickiness
        // 500, the 501st call moves from index 0 to 1 and resets the age. A client that returns
        // null also moves the index on.
        if (currentUrlAge >= currentStickiness || (connection = getConnectionInternal(clients[currentUrlIdx])) == null) {
          currentUrlIdx = (currentUrlIdx + 1) % clients.length;
          currentUrlAge = 0;
        }
      }

      // If we need a new connection ...
      if (connection == null) {
        // The scan starts at the current index and wraps once. With 3 clients and index 2 it tries
        // 2, 0, 1.
        for (int i = 0; (i < clients.length) && (connection == null); ++i) {
          final int nextUrlIdx = (i + currentUrlIdx) % clients.length;
          connection = getConnectionInternal(clients[nextUrlIdx]);
          if (connection != null) {
            currentUrlIdx = nextUrlIdx;
          }
        }
      }
    }

    if (connection == null) {
      throw new NoConnectionAvailableException("Unable to open a connection to client: [" +
          commonClientConfig.getClientId() + "]");
    }

    // Only successful connections count toward currentUrlAge.
    ++currentUrlAge;
    return connection;
  }

  /**
   * Generate an open connection using the provided info
   * 
   * @param info
   * @return The connection if one can be generated (otherwise just returns null).
   */
  private URLConnection getConnectionInternal(ClientURLConnectionProvider info) {
    URLConnection conn = info.getConnection();
    // Recorded even when the provider returned null, so the token methods may refer to a client
    // that gave no connection.
    this.lastProvider = info;
    return conn;
  }

  /**
   * This method returns the token of the client last asked for a connection.
   * 
   * @return The token of that client, which may be <code>null</code> if no such token exists.
   */
  public synchronized String getClientToken() {
    // lastProvider is null until openConnection has asked a provider since the last
    // updateProvider; there is then no token.
    return lastProvider == null ? null : lastProvider.getClient().getToken();
  }

  /**
   * Invalidates the token of the client last asked for a connection by clearing it
   * in the client configuration. Does nothing if no client was asked since the last refresh.
   */
  public synchronized void invalidateLastClientToken() {
    if (lastProvider != null) {
      ClientConfigurationService.getInstance().updateToken(
          lastProvider.getClient(),
          null);
    }
  }

  /**
   * Returns a String that represents the provider for the current URL index.
   * 
   * @return The string form of the current client URL connection provider.
   */
  public synchronized String getUrlExternalForm() {
    return clients[currentUrlIdx].toString();
  }
}//EOF
