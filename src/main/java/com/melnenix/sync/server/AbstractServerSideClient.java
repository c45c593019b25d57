package com.melnenix.sync.server;

import com.melnenix.msgbus.HandlingException;
import com.melnenix.msgbus.intf.MessageHandler;
import com.melnenix.sync.common.SynchronizationHandlingException;
import com.melnenix.sync.common.msg.DtoMessage;

/**
 * An abstract class that implements all required mbus methods to participate in application sync, leaving only
 * the actual sending to be implemented by the subclass.
 */
public abstract class AbstractServerSideClient<T> implements MessageHandler<DtoMessage<T>>
{

    public abstract void sync(T dto) throws SynchronizationHandlingException;

    /**
     * Final, so subclasses only implement sync. Whatever sync throws reaches the message bus
     * unchanged.
     */
    public final void handle(DtoMessage<T> msg) throws HandlingException
    {
        sync(msg.getDTO());
    }

    /**
     * Accepts every message offered.
     */
    public boolean doesHandle(DtoMessage<T> msg)
    {
        return true;
    }

}
