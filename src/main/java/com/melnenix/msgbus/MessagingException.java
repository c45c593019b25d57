package com.melnenix.msgbus;

/**
 * Thrown when a message could not be carried to its receiver, or its answer back; the outcome is unknown.
 */
public class MessagingException extends Exception {
    private static final long serialVersionUID = 1L;

    public MessagingException() {
        super();
    }

    public MessagingException(String msg) {
        super(msg);
    }

    public MessagingException(String msg, Throwable t) {
        super(msg, t);
    }

    public MessagingException(Throwable t) {
        super(t);
    }
}
