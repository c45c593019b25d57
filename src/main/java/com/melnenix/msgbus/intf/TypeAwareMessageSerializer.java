package com.melnenix.msgbus.intf;

import com.melnenix.msgbus.msg.AbstractMessage;

import java.io.IOException;
import java.io.InputStream;

/**
 * A message serializer that is told the message class to read, with the type arguments of a
 * generic message class.
 *
 * @param <T> the message type
 */
public interface TypeAwareMessageSerializer<T extends AbstractMessage<?>> extends MessageSerializer<T> {

    <M extends T> M deserialize(InputStream in, Class<M> messageType, Class<?>... typeArgs)
            throws IOException, ClassNotFoundException;
}
