/*
 * Delivers queued sync records to handlers in the same process instead of over a network. A worker
 * runnable takes each SyncRecord, looks up its DTO and wraps it in a DtoMessage. It passes the
 * message to an inner handler, which first makes a serialized copy when a serializer is set (pass
 * by value) and then dispatches on the DTO's runtime class to the mapped MessageHandler. The
 * mappings come from the constructor's instance map and from configure, which creates handler
 * classes or asks the factory for handlers; cleanup destroys only the factory-made ones. Each
 * outcome updates the queue: success marks the record synced, a RETRY status counts toward a
 * pause, and other errors mark it FAILED.
 */
package com.melnenix.sync.server;

import com.melnenix.msgbus.HandlingException;
import com.melnenix.msgbus.intf.MessageHandler;
import com.melnenix.msgbus.intf.MessageSerializer;
import com.melnenix.sync.common.SyncStatus;
import com.melnenix.sync.common.SynchronizationHandlingException;
import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.common.config.SyncTargetInfo;
import com.melnenix.sync.common.config.SyncTargetType;
import com.melnenix.sync.common.msg.DtoMessage;
import com.melnenix.sync.server.monitor.jmx.notifications.MessageTransmitterNotification;
import com.melnenix.sync.server.monitor.jmx.notifications.MessageTransmitterNotification.MessageTransmitterNotificationType;
import com.melnenix.util.performance.eventdurations.EventDuration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalMessageTransmitter extends AbstractMessageTransmitter implements
        LocalMessageTransmitterMBean {
    
    /**
     * Does the per-message work for the run loop: it optionally copies the message, then finds and
     * calls the target handler. Any failure reaches the loop as a SynchronizationHandlingException
     * that carries a SyncStatus.
     */
    private class LocalMessageTransmitterHandler<T extends DtoMessage<Object>> implements MessageHandler<T> {
        
        /**
         * Accepts every message; the real check is made by the target handler's own doesHandle.
         */
        public boolean doesHandle(T msg) {
            return true;
        }

        @SuppressWarnings("unchecked")
        public void handle(T msg) throws HandlingException {
            // The field is read once, so the null check and the serialize call use the same
            // serializer.
            MessageSerializer ms = serializer;
            if(ms != null) {
                ObjectInputStream ois = null;
                try {
                    byte[] bytes = null;
                    // getBuffer returns the internal array without the copy that toByteArray
                    // makes. That array can be longer than the bytes written, but readObject stops
                    // after one object, so the unused tail is never read.
                    if(USE_OPTIMIZED_BYTE_ARRAY) {
                        OptimizedByteArrayOutputStream obaos = new OptimizedByteArrayOutputStream();
                        ms.serialize(msg, obaos);
                        bytes = obaos.getBuffer();
                    } else {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        ms.serialize(msg, baos);
                        bytes = baos.toByteArray();
                    }
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    // The bytes are read back with ObjectInputStream, so the copy works only with
                    // a serializer whose output is Java serialization format.
                    ois = new ObjectInputStream(bais);
                    // The copy replaces msg, so the target handler never touches the sender's DTO
                    // object.
                    msg = (T)ois.readObject();
                } catch (IOException ioe) {
                    // The FAILED status makes the run loop record this as a permanent failure
                    // rather than retry it.
                    SynchronizationHandlingException e = new SynchronizationHandlingException("Error while cloning Request of type: [" + msg.getClass() + "]", ioe);
                    e.setSyncStatus(SyncStatus.FAILED);
                    throw e;
                } catch (ClassNotFoundException cnfe) {
                    /*won't happen */
                    SynchronizationHandlingException e = new SynchronizationHandlingException("Unexpected ClassNotFoundException", cnfe);
                    e.setSyncStatus(SyncStatus.FAILED);
                    throw e;
                } finally {
                    if(ois != null) {
                        try{
                            ois.close();
                        } catch(IOException ioe) {
                            LOG.error("Error closing ObjectInputStream while cloning Request of type: [" + msg.getClass() + "]",
                                      ioe);
                       }
                    }
                }
            }
            // The lookup uses the exact runtime class of the DTO as the HashMap key, so a subclass
            // does not find a handler mapped for its parent class.
            MessageHandler<DtoMessage<?>> handler = handlerMapping.get(
                    (msg.getDTO().getClass()));
            if (handler != null) {
                // When the handler declines, handle still returns normally, so the run loop counts
                // the record as synced.
                if (handler.doesHandle(msg)) {
                    handler.handle(msg);
                }
                else {
                    //  here, we just log a warning instead of throwing an exception.
                    LOG.warn("Attempt to pass DtoMessage with DTO of type [" + msg.getDTO().getClass().getCanonicalName() + 
                        "] to a handler of type [" + handler.getClass().getCanonicalName() + 
                        "] that indicates " + "it cannot handle this message.  The handler was not invoked.");
                }
            }
            else {
                // A DTO class with no mapped handler is a permanent FAILED error, not a retry.
                SynchronizationHandlingException e = new SynchronizationHandlingException(
                        "Attempt to handle DtoMessage without specifying a target MessageHandler.");
                e.setSyncStatus(SyncStatus.FAILED);
                throw e;
            }
        }

    }
    
    /**
     * Defaults to the optimized buffer; any property value other than "true" (case-insensitive)
     * switches to toByteArray.
     */
    private static final boolean USE_OPTIMIZED_BYTE_ARRAY = Boolean.valueOf(System.getProperty("melnenix.data.sync.use.optimized.baos", "true"));

    /**
     * Keyed by DTO class and filled only through addMapping, both from the constructor map and
     * from configure.
     */
    private final Map<Class<?>, MessageHandler<DtoMessage<?>>> handlerMapping = new HashMap<Class<?>, MessageHandler<DtoMessage<?>>>();
    
    /**
     * Created on the first FACTORY_PROVIDED entry; it tracks the handlers that cleanup must hand
     * back to the factory.
     */
    private Set<MessageHandler<DtoMessage<?>>> factoryProducedHandlers;
    
    private final ConfigurableServerSideClientFactory serverSideClientFactory;

    private final static Logger LOG = LoggerFactory
            .getLogger(LocalMessageTransmitter.class);

    /**
     * When set, this overrides the inherited name.
     */
    private String name = null;
    
    public LocalMessageTransmitter(
            Map<String, MessageHandler<DtoMessage<?>>> map) {
        this(map, null);
    }

    /**
     * Keys of the map are fully qualified DTO class names; a null map leaves the mapping empty
     * until configure runs.
     */
    public LocalMessageTransmitter(
            Map<String, MessageHandler<DtoMessage<?>>> map, ConfigurableServerSideClientFactory serverSideClientFactory) {
        if(map != null) {
            setClassToHandlerInstanceMapping(map);
        }
        this.serverSideClientFactory = serverSideClientFactory;
    }

    /**
     * A second mapping for the same DTO class replaces the first.
     */
    private synchronized void addMapping(Class<?> dtoClass,
            MessageHandler<DtoMessage<?>> handler) {
        handlerMapping.put(dtoClass, handler);
    }

    @Override
    public long getCountPendingResponses() {
        return 0;
    }

    @Override
    public long getCountUnknown() {
        return 0;
    }

    @Override
    protected String getThreadName() {
        return "LocalMessageTransmitter " + queue.getClientId();
    }

    @Override
    protected Runnable getTransmitterRunnable() {
        return new LocalMessageTransmitterRunnable();
    }

    /**
     * Pass by value is on exactly when a serializer is set.
     */
    public boolean isPassByValue() {
        if(serializer == null) {
            return false;
        } else {
            return true; 
        }
    }

    @Override
    public synchronized void configure(ClientConfig cc) {
        String serializerClassName = cc.getSerializerClassName();
        if(serializerClassName != null) {
            try{
                @SuppressWarnings("unchecked")
                Class<MessageSerializer> serializerClass = (Class<MessageSerializer>)Class.forName(serializerClassName);
                setSerializer(serializerClass.newInstance());
            } catch(Exception e) {
                throw new SynchronizationServiceRuntimeException("Could not find serializer [" + serializerClassName + "]", e);
            }
        }
        setClassToHandlerClassMapping(cc);
    }
    
    @Override
    protected void cleanup() {
        // Only factory-produced handlers are destroyed; handlers built from class names or passed
        // in as instances are left alone.
        if(factoryProducedHandlers != null) {
            for(MessageHandler<DtoMessage<?>> handler : factoryProducedHandlers) {
                serverSideClientFactory.destroy(handler);
            }
        }
    }
    

    @SuppressWarnings("unchecked")
    private void setClassToHandlerClassMapping(ClientConfig cc) {
        Map<String, SyncTargetInfo> classToHandlerMapping = cc.getMsgMap();
        Set<Map.Entry<String, SyncTargetInfo>> entries = classToHandlerMapping.entrySet();
        for(Map.Entry<String, SyncTargetInfo> mapping : entries) {
            String dtoClassName = mapping.getKey();
            SyncTargetInfo sti = mapping.getValue();
            try {
                Class<?> dtoClass = Class.forName(dtoClassName);
                MessageHandler<DtoMessage<?>> handler = null; 
                if(sti.getTargetType().equals(SyncTargetType.CLASS)) { 
                    // coerced into MessageHandler<DtoMessage<?>> when dumped into 
                    // handlerMapping
                    Class<MessageHandler<DtoMessage<?>>> handlerClass = 
                        (Class<MessageHandler<DtoMessage<?>>>)Class.forName(sti.getTargetName());
                    handler = handlerClass.newInstance();
                    addMapping(dtoClass, handler);
                } else if(sti.getTargetType().equals(SyncTargetType.FACTORY_PROVIDED)) {
                    if(serverSideClientFactory != null) {
                       if(factoryProducedHandlers == null) {
                           factoryProducedHandlers = new HashSet<MessageHandler<DtoMessage<?>>>();
                           
                       }
                       handler = serverSideClientFactory.configure(cc, sti);
                       addMapping(dtoClass, handler);
                       factoryProducedHandlers.add(handler);
                    } else {
                        throw new SynchronizationServiceRuntimeException("Attempted to use a configurable server-side client without providing a factory.");
                    }
                }
            } catch(Exception e) {
                throw new SynchronizationServiceRuntimeException(
                        "Error while mapping DTO class to handler.", e);
            }
        }
    }
    
    /**
     * An unknown class name stops the loop with an exception; the entries mapped before it remain
     * mapped.
     */
    public void setClassToHandlerInstanceMapping(Map<String, MessageHandler<DtoMessage<?>>> map) {
        Set<Map.Entry<String, MessageHandler<DtoMessage<?>>>> entries = map.entrySet();
        for(Map.Entry<String, MessageHandler<DtoMessage<?>>> entry : entries) {
            try {
                Class<?> dtoClass = Class.forName(entry.getKey());
                addMapping(dtoClass, entry.getValue());
            } catch(ClassNotFoundException e) {
                throw new SynchronizationServiceRuntimeException(
                        "Error while mapping DTO class to handler.", e);
            }
        }
    }
    
    @Override
    public void setSerializer(MessageSerializer serializer) {
        super.setSerializer(serializer);
        LOG.info((serializer == null ? "Pass by reference" : "Pass by value [" + serializer.getClass().getCanonicalName() + "]") + " semantics enabled for " + getTransmitterInfo());
    }

    /**
     * Runs the delivery loop until isRunning is cleared, pausing on request. It ends with a
     * notification: NORMAL_SHUTDOWN when the loop exits normally, or SERVER_SHUTDOWN or
     * UNEXPECTED_SHUTDOWN when an exception escapes.
     */
    private class LocalMessageTransmitterRunnable implements Runnable {

        public void run() {
            boolean sendOk;
            isRunning = true;
            isStopped = false;
            isShutdownUnexpected = false;
            sendNotification(MessageTransmitterNotification.createNotification(
                    MessageTransmitterNotificationType.STARTED,
                    msgTransmitter, notificationCounter++, "LocalMessageTransmitter starting: " + getTransmitterInfo()));
            try {
                // Counts consecutive RETRY failures; only a successful send resets it.
                int comErrors = 0;
                Throwable error;
                sendOk = false;
                boolean doRetry = false;
                // When true a new record is fetched; when false the same dtoMsg is sent again
                // after a retry.
                boolean getNext = true;
                DtoMessage<Object> dtoMsg = null;
                SyncRecord sr = null;
                LocalMessageTransmitterHandler<DtoMessage<Object>> sender = new LocalMessageTransmitterHandler<DtoMessage<Object>>();

                while (isRunning) {
                    if (isPaused) {
                        String msg = "Pause requested for :" + getTransmitterInfo(); 
                        LOG.info(msg);
                        doPause(0, msg);
                    }

                    if (getNext) {
                        sr = getNextSyncRecord();
                        // check for shutdown
                        if (isRunning) {
                            Object dto = null;
                            try {
                                // If the DTO lookup fails, the record is skipped with only a debug
                                // log. getNext stays true, so the next pass fetches another
                                // record, and this one's queue status is not updated here.
                                dto = getDto(sr, true);
                            } catch(DtoLookupFailureException e) {
                                LOG.debug("DtoLookupFailureException caught in " + this.getClass().getSimpleName() + " while looking up entity type [" + sr.getEntityType() + "] with id [" + sr.getEntityId() + "]" , e);
                                continue; // to the next sync record
                            }
                            // The message id is the source server joined directly with the record
                            // id, for example "srvA" and 42 give "srvA42".
                            dtoMsg = new DtoMessage<Object>(
                                    sr.getSourceServer() + sr.getId());
                            dtoMsg.setDTO(dto);
                        } else {
                            return; // escape the loop, shut down
                        }
                    }
                    getNext = false;
                    doRetry = false;
                    error = null;
                    EventDuration msgSendDuration = new EventDuration(
                            "LocalMessageTransmitter.localSend");
                    try {
                        sendOk = false;
                        sender.handle(dtoMsg);
                        sendOk = true;
                    } catch (RuntimeException re) {
                        throw re;
                    } catch (SynchronizationHandlingException she) {
                        error = she;
                        doRetry = SyncStatus.RETRY.equals(she.getSyncStatus());
                    } catch (Exception e) {
                        error = e;
                    } finally {
                        msgSendDuration.endEvent();
                    }

                    if (sendOk) {
                        queue.markSyncedClearFailed(sr);
                        comErrors = 0;
                        syncedCounter++;
                        getNext = true;// get the next record
                        handleSuccessfulSync(sr);
                    } else if (doRetry) {
                        comErrors++;
                        queue.incrementRetryCount(sr);
                        if (comErrors >= maxTransientErrors) {
                            synchronized (pauseLock) {
                                String msg = "Too many communication errors to "
                                        + sr.getTargetClient()
                                        + ".  Will sleep for " + pauseTime
                                        + "ms.";
                                LOG.warn(msg);
                                doPause(pauseTime, msg);
                            }
                        }
                    } else {
                        // Nothing more to do but report the error
                        failedCounter++;
                        String msg = getErrorMessage("Error syncing to local client.", error);
                        queue.updateSyncStatus(sr, SyncStatus.FAILED, msg);
                        // get the next record
                        getNext = true;
                        msg = "Sync of entity type ["
                                + sr.getEntityType() + "] with id = ["
                                + sr.getEntityId() + "] failed for local client ["
                                + sr.getTargetClient() + "]";
                        LOG.error(msg, error);
                        handleFailedSync(sr, msg);
                    }
                    // A server shutdown stops the loop only after the current record has been
                    // handled.
                    isRunning = isRunning && !serverShuttingDown;
                }
            } finally {
                isStopped = true;
                // isRunning is still true here only when an exception left the loop; a normal exit
                // has already cleared it.
                if (isRunning) {
                    isRunning = false;
                    isShutdownUnexpected = true;
                    String msg = "Unexpected shutdown of MessageTransmitter: "
                        + getTransmitterInfo();
                    LOG.error(msg);
                    sendNotification(MessageTransmitterNotification
                        .createNotification(
                        (serverShuttingDown ? MessageTransmitterNotificationType.SERVER_SHUTDOWN
                        : MessageTransmitterNotificationType.UNEXPECTED_SHUTDOWN),
                        msgTransmitter, notificationCounter++, msg));

                } else {
                    String msg = "Shutting down MessageTransmitter: "
                            + getTransmitterInfo();
                    LOG.warn(msg);
                    sendNotification(MessageTransmitterNotification
                        .createNotification(
                        MessageTransmitterNotificationType.NORMAL_SHUTDOWN,
                        msgTransmitter, notificationCounter++, msg));
                }
            }
        }

    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    @Override
    public String getName() {
        // Falls back to the inherited name when setName has not been called.
        if(name != null) {
            return name;
        } else {
            return super.getName();
        }
    }
    
    @Override
    public boolean ping() {
        return isRunning();
    }

    
    /**
     * Exposes ByteArrayOutputStream's protected buffer so the copy in handle can skip an array
     * copy.
     */
    private final static class OptimizedByteArrayOutputStream extends ByteArrayOutputStream {
        public byte[] getBuffer() {
            return buf;
        }
    }

}
