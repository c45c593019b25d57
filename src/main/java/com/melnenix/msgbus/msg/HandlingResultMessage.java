package com.melnenix.msgbus.msg;

/**
 * The receiver's answer to a message; it carries the id of the message it answers.
 *
 * @param <T> the type of the body
 */
public class HandlingResultMessage<T> extends AbstractMessage<T> {
    private static final long serialVersionUID = 1L;

    public HandlingResultMessage() {
    }

    public HandlingResultMessage(String messageId) {
        super(messageId);
    }
}
