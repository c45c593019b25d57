package com.melnenix.sync.common.msg;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melnenix.msgbus.msg.AbstractMessage;

/**
 * A sync message; its body is the DTO to deliver.
 *
 * @param <T> the type of the DTO
 */
public class DtoMessage<T> extends AbstractMessage<T> {
    private static final long serialVersionUID = 1L;

    public DtoMessage() {
    }

    public DtoMessage(String messageId) {
        super(messageId);
    }

    @JsonIgnore
    public T getDTO() {
        return getMessageBody();
    }

    @JsonIgnore
    public void setDTO(T dto) {
        setMessageBody(dto);
    }
}
