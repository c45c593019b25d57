package com.melnenix.msgbus.sender;

import com.melnenix.msgbus.MessagingException;

/**
 * Thrown by a {@link ConnectionProvider} that has no endpoint to connect to.
 */
public class NoConnectionAvailableException extends MessagingException {
    private static final long serialVersionUID = 1L;

    public NoConnectionAvailableException(String msg) {
        super(msg);
    }
}
