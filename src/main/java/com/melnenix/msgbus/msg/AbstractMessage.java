package com.melnenix.msgbus.msg;

import java.io.Serializable;

/**
 * A message of the bus: an id, which a resend keeps, and a body.
 *
 * @param <T> the type of the body
 */
public abstract class AbstractMessage<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private String messageId;

    private T messageBody;

    protected AbstractMessage() {
    }

    protected AbstractMessage(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public T getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(T messageBody) {
        this.messageBody = messageBody;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[id=" + messageId + ", body=" + messageBody + "]";
    }
}
