package com.melnenix.msgbus;

/**
 * Thrown when a message could not be handled by its receiver, or its answer by the sender.
 */
public class HandlingException extends Exception {
    private static final long serialVersionUID = 1L;

    public HandlingException() {
        super();
    }

    public HandlingException(String msg) {
        super(msg);
    }

    public HandlingException(String msg, Throwable t) {
        super(msg, t);
    }

    public HandlingException(Throwable t) {
        super(t);
    }
}
