package com.melnenix.msgbus.sender;

import com.melnenix.msgbus.MessagingException;

import java.net.URLConnection;

/**
 * Opens the connections on which a sender sends its messages.
 */
public interface ConnectionProvider {

    URLConnection openConnection() throws MessagingException;

    /**
     * @return the location that connections are opened to
     */
    String getUrlExternalForm();
}
