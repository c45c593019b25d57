package com.melnenix.msgbus.msg;

import com.melnenix.msgbus.HandlingException;

/**
 * The answer of a receiver that failed to handle a message; the body is its exception.
 */
public class HandlingErrorMessage extends HandlingResultMessage<HandlingException> {
    private static final long serialVersionUID = 1L;

    public HandlingErrorMessage() {
    }

    public HandlingErrorMessage(String messageId, HandlingException e) {
        super(messageId);
        setMessageBody(e);
    }

    public HandlingException getHandlingException() {
        return getMessageBody();
    }
}
