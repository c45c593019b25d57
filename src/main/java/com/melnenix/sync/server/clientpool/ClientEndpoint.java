package com.melnenix.sync.server.clientpool;

/**
 * This class encapsulates endpoint meta data for a client. Used by the pool to track
 * the network connectivity to an address/port of the client. Instances are shared
 * between all connection providers for the same address and port, so that the health
 * of the endpoint is tracked once and known dead endpoints are not tested needlessly.
 */
class ClientEndpoint {
  final private String address;
  final private int port;
  /**
   * Starts false, so the first use of a new endpoint always tests its URL.
   */
  boolean isGood = false;

  /**
   * Construct a ClientEndpoint instance with the given address and port.
   * 
   * @param address
   *          The non-null address of the client endpoint
   * @param port
   *          The port of the client for this endpoint
   */
  ClientEndpoint(String address, int port) {
    super();

    // URL.getPort() returns -1 for a URL with no explicit port. Such a URL cannot produce an
    // endpoint.
    if (address == null || port <= 0) {
      throw new IllegalArgumentException("Addres may not be null and port must be > 0");
    }

    this.address = address;
    this.port = port;
  }

  /**
   * Indicates the current state of the endpoint's health.
   * 
   * @param isGood
   *          Set to <code>true</code> if the endpoint is good (and can be
   *          reconnected to), <code>false</code> otherwise.
   */
  void setGood(boolean isGood) {
    this.isGood = isGood;
  }

  /**
   * @return the isGood property of the endpoint. This should be used before
   *         attempting to connect to the endpoint.
   */
  boolean isGood() {
    return isGood;
  }

  /**
   * @return the address of the endpoint.
   */
  String getAddress() {
    return address;
  }

  /**
   * @return the port of the endpoint.
   */
  int getPort() {
    return port;
  }

  /**
   * Returns the hashCode for this endpoint.
   */
  @Override
  public int hashCode() {
    int hashCode = 31;

    // Uses the same two fields as equals, so equal endpoints hash alike. Port 8080 adds 137360.
    // Overflow just wraps.
    hashCode += 17 * address.hashCode();
    hashCode += 17 * port;
    return hashCode;
  }

  /**
   * Returns <code>true</code> if the endpoint objects have equal address and port, otherwise <code>false</code>.
   * 
   * @param o
   *          Either <code>null</code>, the same endpoint object or another
   *          endpoint object. If previous 2 cases not true, returns <code>false</code>.
   * @return True if the endpoints are equivalent, <code>false</code> otherwise.
   */
  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }

    if (this == o) {
      return true;
    }

    try {
      // A subclass instance passes the cast and compares equal by address and port alone.
      ClientEndpoint other = (ClientEndpoint) o;
      if (port != other.port || !address.equals(other.address)) {
        return false;
      }

      return true;
    } catch (ClassCastException e) {
      // Can certainly happen if the object passed as the parameter is the wrong class.
      return false;
    }
  }
}//EOF
