package com.melnenix.msgbus.intf;

import com.melnenix.msgbus.msg.AbstractMessage;

import java.io.IOException;
import java.io.InputStream;

/**
 * Writes messages to a stream and reads them back; the stream itself tells the message's type.
 *
 * @param <T> the message type
 */
public interface MessageSerializer<T extends AbstractMessage<?>> extends Serializer<T> {

    T deserialize(InputStream in) throws IOException, ClassNotFoundException;
}
