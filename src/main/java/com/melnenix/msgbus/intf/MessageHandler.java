package com.melnenix.msgbus.intf;

import com.melnenix.msgbus.HandlingException;

/**
 * Handles the messages it accepts.
 *
 * @param <T> the message type
 */
public interface MessageHandler<T> {

    boolean doesHandle(T msg);

    void handle(T msg) throws HandlingException;
}
