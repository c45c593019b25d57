/*
 * Runs a background loop that takes sync records from a queue, loads each record's DTO, and sends
 * it over HTTP to a client endpoint chosen from a connection pool. The inner sender reads the
 * client's result message and either marks the record synced or throws a typed exception. The
 * runnable catches those exceptions and keeps consecutive counts of transient errors, sync errors
 * and rejections. From those counts it decides whether to resend the same message, pause, mark the
 * record FAILED and move on, or stop the thread. Compression, threshold and signing settings are
 * read whenever a new record is fetched, and message logging is read on every send attempt. Start
 * and stop are reported as notifications, and the shutdown kind is chosen from the state flags.
 */
package com.melnenix.sync.server;

import com.melnenix.msgbus.HandlingException;
import com.melnenix.msgbus.MessagingException;
import com.melnenix.msgbus.intf.MessageSerializer;
import com.melnenix.msgbus.msg.HandlingErrorMessage;
import com.melnenix.msgbus.msg.HandlingResultMessage;
import com.melnenix.msgbus.sender.AbstractHttpMessageSender;
import com.melnenix.msgbus.sender.HttpRequestHeaderProvider;
import com.melnenix.sync.common.SyncStatus;
import com.melnenix.sync.common.SynchronizationHandlingException;
import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.common.msg.DtoMessage;
import com.melnenix.sync.common.msg.SynchronizationResultMessage;
import com.melnenix.sync.server.clientpool.ClientConnectionProvider;
import com.melnenix.sync.server.clientpool.ClientConnectionProviderPool;
import com.melnenix.sync.server.monitor.jmx.notifications.MessageTransmitterNotification;
import com.melnenix.util.performance.eventdurations.EventDuration;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that transmits messages to a sequence of client endpoints.
 * 
 */
public class MessageTransmitter extends AbstractMessageTransmitter implements MessageTransmitterMBean { 
    
    /**
     * A message sender that communicates with a synchronization client
     * over HTTP, and processes the incoming responses to update the state
     * of synchronization in the sync queue.
     */
    private class HttpSyncMessageSender 
    extends AbstractHttpMessageSender<DtoMessage<Object>, HandlingResultMessage<?>> 
    implements HttpRequestHeaderProvider {
        
        /**
         * Casts the current connection provider, so a provider that is not a
         * ClientConnectionProvider fails here with ClassCastException.
         */
        public String getSenderClientToken() {
            ClientConnectionProvider ccp = (ClientConnectionProvider) getConnectionProvider();
            return ccp.getClientToken();
        }

        /* 
         * (non-Javadoc)
         * @see com.melnenix.msgbus.sender.HttpRequestHeaderProvider#getRequestHeaders()
         */
        @Override
        public Map<String, String> getRequestHeaders() {
            // The token is read again for every request and overwrites the previous entry, so a
            // token change in the provider reaches the next request; the same map, with any
            // signing headers from the constructor, is returned each time.
            headerMap.put("X-DSF-CLIENT-TOKEN", getSenderClientToken());
            return headerMap;
        }
        
        /*
         * This method is always true.
         * 
         * (non-Javadoc)
         * @see com.melnenix.msgbus.sender.AbstractMessageSender#doesHandle(com.melnenix.msgbus.msg.AbstractMessage)
         */
        @Override
        public boolean doesHandle( HandlingResultMessage<?> msg ) {
            // Accepting every result type leaves the decision to handle(), which turns anything it
            // does not recognise into an exception instead of dropping it.
            return true;
        }
        
        /* (non-Javadoc)
         * @see com.melnenix.msgbus.sender.AbstractMessageSender#handle(com.melnenix.msgbus.msg.AbstractMessage)
         */
        @Override
        public void handle(HandlingResultMessage<?> msg) 
        throws SynchronizationHandlingException, PendingException {    
            // Inspect the HandlingResultMessage to determine what to do 
            // with it (depending on the what the remote sevice may have reported)
            if (msg instanceof SynchronizationResultMessage) {                                
                SynchronizationResultMessage sMsg = (SynchronizationResultMessage)msg;
                SyncStatus status = sMsg.getSyncStatus();
                            
                // Only SYNCED returns normally; every other status throws, and the exception type
                // tells the transmitter loop which counter to change and whether to resend the
                // same record.
                switch(status) {
                // if the sync succeeded, mark the record as synced.                
                case SYNCED: {
                    syncedCounter++;
                    // theSyncRecord is the record bound by sendMessage(msg, sr) for this send, so
                    // the record is marked synced during the send, before the loop calls
                    // handleSuccessfulSync.
                    queue.markSyncedClearFailed(theSyncRecord);
                    return;
                }

                // if the sync is pending, just hang on to it until it has completed
                case PENDING:
                case RUNNING: {
                    pendingResponseCounter++;
                    // The loop catches this before its general HandlingException branch, resets
                    // transient errors and resends the same message without incrementing the
                    // record's retry count.
                    throw new PendingException(null);
                }
                
                // if the sync failed, increment the error count and then wrap the
                // exception and pass it up to the message transmitter loop to 
                // handle
                case FAILED: {
                	failedCounter++;
                    // The client's reported exception is kept as the cause, so the loop can build
                    // the FAILED status text from it.
                    throw new SynchronizationHandlingException("Synchronization failed.", sMsg.getException());
                }
    
                // if the client rejected the request, wrap the error and pass it
                // to the message transmitter loop.
                case REJECTED:
                    // Unchecked; the loop counts it as a rejection and stops the transmitter once
                    // consecutive rejections reach maxRejections.
                    throw new ServerRejectedException("Client rejected synchronization request.", sMsg.getException());
                    
                case UNKNOWN: {
                    unknownCounter++;
                    throw new SynchronizationHandlingException("Uknown synchronization status.", sMsg.getException());
                }
                
                case WRONG_CLIENT: {
                    // The loop invalidates the provider's last client token and resends the same
                    // message, so the next request carries a token read again in
                    // getRequestHeaders().
                    throw new TokenMismatchException("Presented wrong token to client.");
                }
                                
                // shouldn't ever reach this. 
                default: {
                    unknownCounter++;
                    throw new SynchronizationServiceRuntimeException("Fatal error.  Unhandled synchronization status: " + status);
                }
                }
            }
            
            else if (msg instanceof HandlingErrorMessage) {
                throw new SynchronizationHandlingException(
                        "Error while handling synchronization request.",
                        ((HandlingErrorMessage)msg).getHandlingException());
            }
            
            else {
                // Any other result type is reported with both its body and its toString so the
                // unexpected message can be identified from the log.
                throw new SynchronizationHandlingException("Unknown result message: " + msg.getMessageBody() + "\n" + msg.toString());
            }
        }
        
        /**
         * Binds sr for the length of one send and passes this sender, which supplies the request
         * headers; the finally block clears the record even when the send throws, so handle()
         * never sees a record from an earlier attempt.
         */
        public void sendMessage(DtoMessage<Object> msg, SyncRecord sr) 
        throws MessagingException, HandlingException, PendingException {
            try {
                theSyncRecord = sr;
                super.sendMessage(msg, this);
            }
            finally {
                theSyncRecord = null;
            }
        }
        
        /**
         * Initial capacity 4 with load factor 2 gives a resize threshold of 4 × 2 = 8 entries, and
         * at most three keys are ever put here.
         */
        private final Map<String,String> headerMap = new HashMap<String,String>(4, 2);
        /**
         * Set only while sendMessage(msg, sr) runs; each sender is created inside the runnable and
         * used only by that thread.
         */
        private SyncRecord theSyncRecord;
        
        public HttpSyncMessageSender() {
            // Signing headers are fixed at construction, so securityManager must be non-null
            // whenever signing is enabled at that point.
            if (getDoSign()) {
                headerMap.put("X-DSF-SERVER-ID", securityManager.getServerId());
                headerMap.put("X-DSF-MESSAGE-SIGNATURE-ALGORITHM", securityManager.getSignatureAlgorithm());
            }
        }
    }

    /**
     * The max number of sequential synchronization errors allowed to occur for
     * a target client of this service before synchronization with that client 
     * is suspended.
     */
    private int maxSyncErrors = 3;
    /**
     * Copied into the sender each time a new record is fetched, so a change applies from the next
     * record on.
     */
    private boolean doCompress;
    private boolean doLogMessages = false;
    /**
     * Size limit in bytes passed to the sender; the setter clamps it to at least 1.
     */
    private int compressionThreshold = 512;
    /**
     * Null until initializeRemoteClientConnectionPool is called; the loop, ping, refresh and the
     * stickiness accessors all dereference it.
     */
    private ClientConnectionProviderPool clientConnectionPool;
    /**
     * Must be set before signing is enabled, because both the sender constructor and the loop call
     * it without a null check.
     */
    private MessageSecurityManager securityManager = null;
    private boolean doSign = false;    
    
    private static final Logger LOG = LoggerFactory.getLogger(MessageTransmitter.class);
    
    /**
     * @deprecated use {@link #getMaxTransientErrors()} instead.
     */
    public @Deprecated int getMaxComErrors() {
        // Logs a warning on every call, then delegates to the transient-error limit.
        LOG.warn("getMaxComErrors() is deprecated.  Use getMaxTransientErrors() instead.");
        return getMaxTransientErrors();
    }
    
    /**
     * Returns the name for the sync thread
     * @return the name of the thread
     */
    @Override
    protected String getThreadName() {
        // Includes the client id so that each client's transmitter thread can be told apart.
        return "MessageTransmitter " + queue.getClientId();
    }
    
    /**
     * return a new instance of the message trasmitter Runnable.
     */
    @Override
    protected Runnable getTransmitterRunnable() {
        // A new runnable each time; the error counters are locals of run(), so none of them carry
        // over from an earlier run.
        return new MessageTransmitterRunnable();
    }
    
    /**
     * Refreshes the client connection pool while the transmitter is paused.
     */
    public void refresh() {
        super.refresh();
        try {
            // The finally block always calls wakeUp(), so the transmitter resumes even if the pool
            // refresh throws.
            pause();
            getClientConnectionProviderPool().refresh();
        }
        finally {
            wakeUp();
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.melnenix.sync.server.AbstractMessageTransmitter#configure(com.melnenix.sync.server.ClientConfig)
     */
    public synchronized void configure(ClientConfig cc) {
        // Only the serializer is configured here; a null class name keeps the current serializer.
        String serializerClassName = cc.getSerializerClassName();
        if (serializerClassName!=null) {
            try {
                @SuppressWarnings("unchecked")
                Class<MessageSerializer> serializerClass = (Class<MessageSerializer>) Class.forName(serializerClassName);
                // Requires a public no-argument constructor. A missing class, a failed
                // instantiation or a class that is not a MessageSerializer is wrapped in the
                // runtime exception below.
                setSerializer(serializerClass.newInstance());
            }
            catch (Exception e) {
                throw new SynchronizationServiceRuntimeException("Could not find serializer [" + serializerClassName + "]", e);
            }            
        }
    }

    public synchronized void initializeRemoteClientConnectionPool(ClientConfig cc, boolean allowUntrustedSslConnections) {
        // Replaces the whole pool; the loop reads it through the synchronized getter, so the new
        // pool is used from the next fetched record.
        setClientConnectionPool(new ClientConnectionProviderPool(cc, allowUntrustedSslConnections));
    }
    
    private synchronized void setClientConnectionPool(ClientConnectionProviderPool pool) {
        clientConnectionPool = pool;
    }

    /**
     * Synchronized, like the setter, so a pool swapped from another thread is visible to the
     * transmitter thread.
     */
    private synchronized ClientConnectionProviderPool getClientConnectionProviderPool() {
        return clientConnectionPool;
    }
    
    public int getMaxSyncErrors() { 
        return maxSyncErrors;
    }
    
    /**
     * Not range-checked; with the default 3, the third HandlingException since the last success or
     * FAILED marking gives up on the current record, and a value of 1 gives up after the first.
     */
    public void setMaxSyncErrors(int maxSyncErrors) {
        this.maxSyncErrors = maxSyncErrors;
    }

    /**
     * @deprecated use {@link #setMaxTransientErrors(int)} instead.
     */
    public @Deprecated void setMaxComErrors(int maxComErrors) {
        LOG.warn("setMaxComErrors() is deprecated.  Use setMaxTransientErrors() instead.");
        setMaxTransientErrors(maxComErrors);
    }
        
    public boolean ping() {
        // Requires the pool to have been initialised.
        return getClientConnectionProviderPool().ping();
    }
    
    private class MessageTransmitterRunnable implements Runnable {
        public void run() {
            // Flags are reset at the start of each run, so a restarted thread does not inherit a
            // previous unexpected-shutdown state.
            isRunning = true;
            isStopped = false;
            isShutdownUnexpected = false;
            
            sendNotification(MessageTransmitterNotification.createNotification(
                    MessageTransmitterNotification.MessageTransmitterNotificationType.STARTED,
                    msgTransmitter, notificationCounter++, "MessageTransmitter starting: "
                    + getTransmitterInfo()));
            
            // A fresh sender per run, so its header map and bound record belong to this thread
            // alone.
            HttpSyncMessageSender sender = new HttpSyncMessageSender();
            sender.setSerializer(serializer);
            
            // Spaces in the name become logger-hierarchy dots, e.g. a name "Client A" gives logger
            // "com.melnenix.sync.server.MessageTransmitter.Client.A".
            Logger messageLogger = LoggerFactory.getLogger(MessageTransmitter.class.getCanonicalName()+"."+getName().replaceAll(" ",  "."));
            sender.setMessageLogger(messageLogger);
            
            try {
                // These are consecutive counts; a successful send resets all three.
                int transientErrors = 0;
                int syncErrors = 0;
                int rejections = 0;
                boolean sendOk = false;  
                // When getNext is false, the same sr and dtoMsg are sent again on the next pass.
                boolean getNext = true; // should we get the next message from the queue?
                DtoMessage<Object> dtoMsg = null;
                SyncRecord sr = null;
                
                while (isRunning) {
                    // Checked once per pass, before a record is fetched or resent.
                    if (isPaused) {
                        String msg = "Pause requested for :" + getTransmitterInfo();
                        LOG.info(msg);
                        doPause(0, msg);
                    }
                    
                    if (getNext) {
                        sr = getNextSyncRecord();
                        // isRunning is checked again after fetching, so a shutdown requested
                        // meanwhile ends the loop before the record is used.
                        if (!isRunning) break; // only break if we've been shut-down.

                        Object dto = null;
                        try {
                            dto = getDto(sr, true);
                        }
                        catch (DtoLookupFailureException e) {
                            // A record whose DTO cannot be loaded is skipped: getNext stays true,
                            // and no retry count or status change is recorded for it.
                            LOG.debug("DtoLookupFailureException caught in " + getClass().getSimpleName() + 
                                    " while looking up entity type [" + 
                                    sr.getEntityType() + "] with id [" + 
                                    sr.getEntityId() + "] to send to [" + 
                                    queue.getClientId() + "]", e);
                            // get the next sync record 
                            // by continuing the outer loop
                            continue;
                        }
                        
                        // The message id is the source server followed by the record id, e.g.
                        // "srvA" and 42 give "srvA42".
                        dtoMsg = new DtoMessage<Object>(sr.getSourceServer() + sr.getId());
                        dtoMsg.setDTO(dto);
                        
                        // The provider is chosen by entity type once per new record; resends of
                        // the same record keep it.
                        sender.setConnectionProvider(getClientConnectionProviderPool().getConnectionProvider(sr.getEntityType()));
                        sender.setDoCompress(doCompress);
                        sender.setCompressionThreshold(compressionThreshold);
                        
                        if (doSign) {
                            sender.setDoSign(doSign);
                            sender.setPrivateKey(securityManager.getPrivateKey());
                            // A new signature is requested only when the manager reports the
                            // current one as invalid; if signing fails, the thread ends through
                            // the outer catch.
                            if (!securityManager.isValidSignature(sender.getSignature())) {
                                try {
                                    sender.setSignature(securityManager.getSignature());
                                }
                                catch (Exception e) {
                                    throw new SynchronizationServiceRuntimeException("Unable to sign messages.", e);
                                }
                            }
                        }
                        else {
                            sender.setDoSign(false);
                        }
                    }
                    
                    // Reset for every attempt; the success and give-up branches below set it back
                    // to true.
                    getNext = false; // assume nothing will go wrong.
                    String errorMsg = null;
                    Throwable error = null;
                    // Ended in the finally block, so every attempt is timed, failed ones included.
                    EventDuration msgSendDuration = new EventDuration("SynchronizationService.send - " + sr.getEntityType() + " - " + sender.getConnectionProvider().toString()); 
                    try {
                        sendOk = false;
                        // Read on every attempt, so a change made through the MBean applies to the
                        // next send.
                        sender.setDoLogMessages(getDoLogMessages());
                        sender.sendMessage(dtoMsg, sr);
                        sendOk = true;
                    }
                    catch (MessagingException e) {
                        transientErrors++;
                        errorMsg = "Error sending/receiving DTO message";
                        error = e;
                        LOG.error(errorMsg, error);
                    }
                    catch (PendingException e) {
                        // The exception is attached to the log entry only when debug logging is
                        // on.
                        LOG.info("Client still processing DTO", 
                                LOG.isDebugEnabled()?e:null);
                        transientErrors = 0;
                        // continue skips the retry-count increment and the shutdown check at the
                        // bottom of the loop; the same message goes out again on the next pass.
                        continue;
                    }
                    catch (TokenMismatchException e) {
                        // After invalidation, the same message is resent (getNext is still false),
                        // and the failed attempt still counts as a retry below.
                        ClientConnectionProvider ccp = (ClientConnectionProvider) sender.getConnectionProvider();
                        ccp.invalidateLastClientToken();
                        transientErrors = 0;
                    }
                    catch (ServerRejectedException e) {
                        transientErrors = 0;
                        rejections++;
                        errorMsg = "Synchronization request rejected by client [" + sender.getServerLocation() + "]";
                        error = e;
                        LOG.error(errorMsg);
                    }
                    catch (HandlingException e) {
                        transientErrors = 0;
                        syncErrors++;
                        errorMsg = "Error handling DTO";
                        error = e;
                        LOG.error(errorMsg, error);
                    }
                    finally {
                        msgSendDuration.endEvent();
                    }
                    
                    // Success clears all three counters and requests a new record.
                    if (sendOk) {
                        rejections = 0;
                        syncErrors = 0;
                        transientErrors = 0;
                        getNext = true;
                        handleSuccessfulSync(sr);
                    }
                    else {
                        // increment # of retries...
                        queue.incrementRetryCount(sr);

                        // too many rejections stop transmission to this client
                        if (rejections >= maxRejections) {
                            // allowAutoRestart is cleared before throwing; the exception ends the
                            // loop through the outer catch.
                            allowAutoRestart = false;
                            throw new ServerRejectedException(
                                    "Too many client rejections [" + rejections + 
                                    "].  Stopping message transmission to [" + sr.getTargetClient() + "]", error);
                        }
                        
                        // The transient limit is checked first, so the sync-error limit applies
                        // only when it is not reached. transientErrors is not reset by the pause,
                        // so each further MessagingException on this record pauses again.
                        if (transientErrors >= maxTransientErrors) {
                            
                            // pause for pauseTime while holding the pause lock
                            synchronized (pauseLock) {
                                String msg = "Too many transient errors to " + 
                                             sender.getServerLocation() + ".  Will sleep for " + pauseTime + "ms.";
                                LOG.warn( msg );
                                doPause(pauseTime, msg);
                            }
                        }
                        
                        else if (syncErrors >= maxSyncErrors) {
                            // Falls back to a message naming the client and server location when
                            // no error text can be derived.
                            String eMsg = getErrorMessage(errorMsg, error);
                            queue.updateSyncStatus(sr, SyncStatus.FAILED, 
                                   (eMsg!=null?eMsg:"Unknown error syncing to [" + sr.getTargetClient() + "] at [" + sender.getServerLocation() + "]"));
                            // The record is given up: its status is set to FAILED, the counter is
                            // cleared and the next record is fetched.
                            syncErrors = 0;
                            getNext = true;
                            String msg = "Sync of entity type [" + sr.getEntityType() + 
                            "] with id = [" + sr.getEntityId() + 
                            "] failed for client [" + sr.getTargetClient() +
                            "] at [" + sender.getServerLocation() +
                            "]";
                            LOG.error(msg);
                            handleFailedSync(sr, msg);
                        }
                    }
                    
                    // Server shutdown is noticed at the end of each pass that does not continue
                    // early.
                    isRunning = isRunning && !serverShuttingDown;
                }
            }
            catch (Throwable t) {
                // Any failure, including the rejection limit, is wrapped and rethrown after the
                // finally block reports the shutdown.
                throw new SynchronizationServiceRuntimeException("Error during message transmission.", t);
            }
            finally {
                // If isRunning is still true here, the loop ended by an exception rather than by a
                // normal stop. SERVER_SHUTDOWN or UNEXPECTED_SHUTDOWN is then chosen by
                // serverShuttingDown, and every other case is reported as NORMAL_SHUTDOWN.
                isStopped = true;
                
                if (isRunning) {
                    isRunning = false;
                    isShutdownUnexpected = true;
                    String msg = "Unexpected shutdown of MessageTransmitter: " + getTransmitterInfo();
                    LOG.error(msg);
                    sendNotification(MessageTransmitterNotification.createNotification(
                            serverShuttingDown ? MessageTransmitterNotification.MessageTransmitterNotificationType.SERVER_SHUTDOWN:
                                                 MessageTransmitterNotification.MessageTransmitterNotificationType.UNEXPECTED_SHUTDOWN,
                            msgTransmitter, notificationCounter++, msg));
                }
                else {
                    String msg = "Shutting down MessageTransmitter: " + getTransmitterInfo();
                    LOG.warn(msg);
                    sendNotification(MessageTransmitterNotification.createNotification(
                                             MessageTransmitterNotification.MessageTransmitterNotificationType.NORMAL_SHUTDOWN,
                                             msgTransmitter, notificationCounter++, msg));
                }
            }
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.melnenix.sync.server.AbstractMessageTransmitter#getTransmitterInfo()
     */
    @Override
    protected String getTransmitterInfo() {
        // Uses the transmitter thread's name and id, so it assumes the thread has been created.
        return " destination: " + queue.getClientId() + " at: [" + 
               getClientConnectionProviderPool().toString() + "]" +
               " tname: " + thread.getName() + " tid: " + thread.getId();
    }
    
    /**
     * An Exception that can be thrown by the MsgSender to tell the message transmitter loop 
     * that the message handling is still pending on the remote server and we should try
     * again later to get the result.
     */
    private static class PendingException extends HandlingException {
        private static final long serialVersionUID = 1L;

        /**
         * handle() throws it with a null message; only its type matters to the loop.
         */
        public PendingException(String msg) {
            super(msg);
        }
    }

    /**
     * Unchecked; thrown for a WRONG_CLIENT status and caught by the loop, which then invalidates
     * the last client token.
     */
    private static class TokenMismatchException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public TokenMismatchException(String msg) {
            super(msg);
        }
    }
    
    /**
     * Thrown by handle() for a REJECTED status, and by the loop itself with the last error as
     * cause once rejections reach maxRejections.
     */
    private static class ServerRejectedException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public ServerRejectedException(String msg, Throwable error) {
            super(msg, error);
        }
    }

    public void setDoCompress(boolean compress) {
        doCompress = compress;
    }
    
    public boolean getDoCompress() {
        return doCompress;
    }
    
    public void setCompressionThreshold(int bytes) {
        // Values below 1 are raised to 1, e.g. 0 or -5 become 1.
        this.compressionThreshold = Math.max(1, bytes);
    }
    
    public int getCompressionThreshold() {
        return compressionThreshold;
    }
    
    public void setDoSign(boolean sign) {        
        this.doSign = sign;
    }
    
    public boolean getDoSign() {
        return this.doSign;
    }
    
    public void setMessageSecurityManager(MessageSecurityManager securityManager) {
        this.securityManager = securityManager;
    }
    
    public MessageSecurityManager getMessageSecurityManager() {
        return this.securityManager;
    }
    
    public void setClientNodeStickiness(long stickiness) {
        // Delegates to the pool, so the pool must already be initialised.
        clientConnectionPool.setStickiness(stickiness);
    }
    
    public long getClientNodeStickiness() {
        return clientConnectionPool.getStickiness();
    }
    
    public void setDoLogMessages(boolean logMessages) {
        this.doLogMessages = logMessages;
    }
    
    public boolean getDoLogMessages() {
        return this.doLogMessages;
    }
}
