package com.melnenix.msgbus.intf;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes objects to a stream in one format.
 *
 * @param <T> the type written
 */
public interface Serializer<T> {

    String getMimeType();

    void serialize(T obj, OutputStream out) throws IOException;
}
