package com.melnenix.msgbus.sender;

import java.util.Map;

/**
 * Gives the headers that a sender sets on each of its requests.
 */
public interface HttpRequestHeaderProvider {

    Map<String, String> getRequestHeaders();
}
