/*
 * Wraps a message, a cause or both in a RuntimeException, so callers need no throws clause to pass
 * it on.
 */
package com.melnenix.sync.common;

/**
 * Unchecked exception for errors within the synchronization server.
 */
public class SynchronizationServiceRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SynchronizationServiceRuntimeException(String msg) {
        super(msg);
    }

    /**
     * As with Throwable, the message becomes the cause's toString(), or null when the cause is
     * null.
     */
    public SynchronizationServiceRuntimeException(Throwable t) {
        super(t);
    }

    public SynchronizationServiceRuntimeException(String msg, Throwable t) {
        super(msg, t);
    }
}
