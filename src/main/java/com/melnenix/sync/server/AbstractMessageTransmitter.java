/*
 * Base for a manageable transmitter that runs a subclass's Runnable on its own thread, counts
 * results, pauses on demand and reports events as JMX notifications. For each sync record taken
 * from the queue, getDto marks it running and looks up its DTO through the registry's service,
 * either directly or through the DTO cache. On a cache path it also schedules a background
 * prefetch of the next queued record. Prefetch state is static and shared by every transmitter:
 * per-key locks, the map of queued prefetch tasks, and one executor that exists only between
 * initPrefetchService and closePrefetchService.
 */
package com.melnenix.sync.server;

import com.melnenix.msgbus.intf.MessageSerializer;
import com.melnenix.sync.common.DtoBuilderClientConfig;
import com.melnenix.sync.common.SyncStatus;
import com.melnenix.sync.server.cache.DtoCache;
import com.melnenix.sync.server.cache.DtoCacheKey;
import com.melnenix.sync.server.cache.DtoCacheLoader;
import com.melnenix.sync.server.monitor.jmx.notifications.MessageTransmitterNotification;
import com.melnenix.sync.server.monitor.jmx.notifications.MessageTransmitterNotification.MessageTransmitterNotificationType;
import com.melnenix.sync.server.monitor.jmx.notifications.NotificationDescription;
import com.melnenix.sync.service.SynchronizationService;
import com.melnenix.sync.service.SynchronizationServiceRegistry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.MBeanNotificationInfo;
import javax.management.NotificationBroadcasterSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMessageTransmitter extends NotificationBroadcasterSupport implements AbstractMessageTransmitterMBean {
	protected SyncQueue queue;
	protected MessageSerializer serializer;
	protected SynchronizationServiceRegistry registry;
	protected DtoCache dtoCache = null;

	/**
	 * Milliseconds: 5 * 60 * 1000 = 300,000.
	 */
	protected long pauseTime = 5 * 60 * 1000; // 5 minutes.  Default.
	
	protected final Object pauseLock = new Object(); // Lock object which
	// we sync on.
	
	protected int maxTransientErrors = 3;
	/**
	 * isRunning() reports true while isRunning is set or isStopped is clear. isStopped starts true
	 * and is never assigned in this class, so the subclass's runnable must clear it and set it
	 * again for a blocking stop to return.
	 */
	protected volatile boolean isPaused = false;
	protected volatile boolean isRunning = false;
	protected volatile boolean isStopped = true;
	protected volatile boolean isShutdownUnexpected = false;
	protected Thread thread = null;
	protected boolean doDtoPrefetch = true;
	/**
	 * Shared by all transmitters; while it is null, isDoDtoPrefetch is false and no prefetch is
	 * scheduled.
	 */
	private static ExecutorService prefetchService;
	
	protected long syncedCounter = 0; 
	protected long pendingResponseCounter = 0; 
	protected long failedCounter = 0; 
	protected long unknownCounter = 0; 
	protected final AtomicLong prefetchCounter = new AtomicLong();
	/**
	 * Sequence number for each notification sent, incremented after each use.
	 */
	protected long notificationCounter = 1; // Numbering notifications from 1.
	protected volatile boolean allowAutoRestart = true;
	/**
	 * Set to this by the constructor and passed as the source of every notification.
	 */
	protected AbstractMessageTransmitter msgTransmitter;
	protected DtoBuilderClientConfig dtoArguments;
	protected int maxRejections = 3;

	/*
	 * Used to lock access to the particular DTO.
	 */
	private static final Map<DtoCacheKey, DtoLookupLock> lookupLocks = new ConcurrentHashMap<DtoCacheKey, DtoLookupLock>();
	
	/**
	 * Holds a prefetch task from scheduling until DtoCallable.cleanup removes it, either when the
	 * task runs or when it is cancelled.
	 */
	private static final Map<DtoCacheKey, DtoCallableFutureTask> prefetching = new ConcurrentHashMap<DtoCacheKey, DtoCallableFutureTask>();
	
	/**
	 * start() refuses to launch a thread once this is true.
	 */
	protected static volatile boolean serverShuttingDown = false;
	static {
		/*
		 * Normal server shutdown should result in the runtime invoking our shutdown
		 * hook, which flips this variable, affecting our ability to autorestart.
		 */
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				serverShuttingDown = true;
			}
		});
	}

	private static final Logger LOG=LoggerFactory.getLogger(AbstractMessageTransmitter.class);
		
	public AbstractMessageTransmitter()
	{
		this.msgTransmitter = this;
	}

	/**
	 * Blocks the caller for up to duration ms, or until wakeUp or a blocking stop notifies
	 * pauseLock, or until the thread is interrupted. isPaused is cleared in the finally block
	 * whichever way the wait ends.
	 */
	protected void doPause(final long duration,final String msg)
	{
		this.isPaused = true;
		try
		{
			synchronized(this.pauseLock)
			{	
				try
				{
					sendNotification(MessageTransmitterNotification.createNotification(MessageTransmitterNotificationType.PAUSED,
							this.msgTransmitter, 
							this.notificationCounter++, 
							msg));
					// Object.wait(0) has no timeout, so a duration of 0 waits until notified.
					this.pauseLock.wait(duration);
				}
				catch(InterruptedException e)
				{
					// Just continue
				}
			}
		}
		finally
		{
			this.isPaused = false;
		}
	}

	public long getCountFailed()
	{
		return this.failedCounter;
	}

	public long getCountPendingResponses()
	{
		return this.pendingResponseCounter;		
	}

	public long getCountSynced()
	{
		return this.syncedCounter;		
	}

	public long getCountUnknown()
	{
		return this.unknownCounter;		
	}
	
	public String getDestination()
	{
		return this.queue.getClientId();
	}

	public int getMaxTransientErrors()
	{
		return this.maxTransientErrors;
	}
	
	/**
	 * Needs the queue to be set, because the name is the queue's client id.
	 */
	public String getName()
	{
		return getDestination();
	}
	
	public long getPauseTime()
	{
		return this.pauseTime;
	}
	
	protected abstract String getThreadName();

	protected abstract void configure(ClientConfig config);
	
	/**
	 * Valid only after start(), because both the queue and the thread are dereferenced.
	 */
	protected String getTransmitterInfo()
	{
		return new StringBuilder()
		.append(" destination: ")
		.append(this.queue.getClientId())
		.append(" tname: ")
		.append(this.thread.getName())
		.append(" tid: ")
		.append(this.thread.getId())
		.toString();
	}

	protected abstract Runnable getTransmitterRunnable();

	public boolean isAutoRestart()
	{
		return allowAutoRestart;
	}

	public boolean isPaused()
	{
		return this.isPaused;
	}
	
	public boolean isRunning()
	{
		if( this.isRunning == true ||
			this.isStopped == false )
		{
			return true;
		}
		return false;
	}

	public boolean isShutdownUnexpected()
	{
		return this.isShutdownUnexpected;
	}
	
	/**
	 * Only sets the flag; unlike doPause it sends no notification and does not block.
	 */
	public void pause()
	{
		this.isPaused = true;
	}
	
	protected void sendDtoLookupFailedNotification(final SyncRecord sr,
                                                   final SynchronizationService<?> service,
                                                   final Throwable t,
                                                   final String msg)
	{
		sendDtoLookupFailedNotification(sr.getEntityId(), service, t, msg);
	}
	
	protected void sendDtoLookupFailedNotification(final String entityId,
            final SynchronizationService<?> service,
            final Throwable t,
            final String msg)
	{
		// A null service prints as "null" and a null msg as "failed", so for id 42 the message
		// reads "DTO lookup of id [42] by service [null] failed:  destination: ..." followed by
		// the transmitter info.
		String m = new StringBuilder().append("DTO lookup of id [")
									  .append(entityId)
									  .append("] by service [")
									  .append(service != null ? service.getClass().getName() : "null")
									  .append("] ")
									  .append(msg != null ? msg : "failed")
									  .append(": ")
									  .append(this.getTransmitterInfo())
									  .toString();

		LOG.error(m, t);
		
		sendNotification(MessageTransmitterNotification.createNotification(MessageTransmitterNotificationType.DTO_LOOKUP_FAILED,
				                                                           this.msgTransmitter,
				                                                           this.notificationCounter++, 
				                                                           m));
	}
	
	public void setDtoArguments(final DtoBuilderClientConfig dtoArguments) {
		this.dtoArguments = dtoArguments;
	}
	
	public void setMaxTransientErrors(final int maxTransientErrors)
	{
		this.maxTransientErrors = maxTransientErrors;
	}
	
	public void setPauseTime(final long pauseTime)
	{
		this.pauseTime = pauseTime;
	}

	public void setQueue(final SyncQueue queue)
	{
		this.queue = queue;
	}
	
	public void setSerializer(final MessageSerializer serializer)
	{
		this.serializer = serializer;
	}

	public void setSynchronizationRegistry(final SynchronizationServiceRegistry registry)
	{
		this.registry = registry;
	}

	public void setDtoCache(final DtoCache cache) {
		this.dtoCache = cache;
	}
	
	/**
	 * Synchronized so that two concurrent calls cannot both see the transmitter as idle and start
	 * two threads. Each start creates a fresh thread and turns auto-restart back on.
	 */
	public synchronized void start()
	{
		if( this.isRunning() == false && serverShuttingDown == false)
		{
			this.allowAutoRestart = true;
			this.thread = new Thread(this.getTransmitterRunnable());
			this.thread.setName(getThreadName());
			this.thread.start();
		}
	}
	
	public void stop()
	{
		stop(false);
	}
	
	/**
	 * Clearing isRunning first and then releasing the pending reader lets a thread that is blocked
	 * reading the queue see the flag.
	 */
	public void stop(boolean block)
	{
		this.isRunning = false; // This should cause the thread to exit.
		
		// If the thread is reading on the pending queue, release it.
		this.queue.releasePendingReader();
		if(block)
		{
			// Polls every 500 ms until the runnable has also set isStopped. Interrupts are
			// ignored, so this keeps waiting.
			while(isRunning())
			{
				// A paused thread is woken so that doPause returns early instead of holding up the
				// stop for the rest of its duration.
				if(this.isPaused)
				{
					synchronized(this.pauseLock)
					{
						this.pauseLock.notifyAll();
					}
				}
				try
				{
					synchronized(this)
					{
						this.wait(500);
					}
				}
				catch(InterruptedException e)
				{
					
				}
			}
		}
	}

	/**
	 * Clears the flag before notifying, so a thread released from doPause already sees isPaused as
	 * false.
	 */
	public void wakeUp()
	{
		this.isPaused = false;
		synchronized(this.pauseLock)
		{
			this.pauseLock.notifyAll();
		}
	}
	
	/**
	 * Calls getCurrentRecord repeatedly with no delay between calls, and returns null only once
	 * isRunning has been cleared.
	 */
	protected SyncRecord getNextSyncRecord() {
		SyncRecord sr = null;
		while(sr == null && this.isRunning == true) {
			sr = this.queue.getCurrentRecord();
		}
		return sr;
	}
	
	/**
	 * Uses the cache path only when a DtoCache has been set. Any RuntimeException marks the record
	 * FAILED with the message and stack trace, logs it, sends SYNC_FAILED, runs the failure
	 * callback, and is rethrown as DtoLookupFailureException. An Error is not caught here.
	 */
	protected Object getDto(final SyncRecord sr, final boolean setRunning) {
		try {
			final String entityType = sr.getEntityType();
			final String entityId = sr.getEntityId();
			if(setRunning) this.queue.updateSyncStatus(sr, SyncStatus.RUNNING);
			
			if(dtoCache != null) {
				return getDtoWithCaching(entityType, entityId);
			} else {
				return doGetDto(entityType, entityId);
			}
		} catch(RuntimeException re) {
			String msg = new StringBuilder().append("Failed to lookup DTO of entity type [")
            .append(sr.getEntityType())
            .append("] with id = [")
            .append(sr.getEntityId())
            .append("]")
            .toString();
			
			this.queue.updateSyncStatus(sr, SyncStatus.FAILED, getErrorMessage(msg, re));
			LOG.error(msg, re);
			handleFailedSync(sr, msg);
			throw new DtoLookupFailureException(msg, re);
		}
	}
	
	/**
	 * Runs on a prefetch thread. It loads the DTO into the cache only if it is still missing, and
	 * in every case removes the key's lock and prefetch entries afterwards.
	 */
	private class DtoCallable implements Callable<Object> {
		private final String entityType;
		private final String entityId;
		private final DtoLookupLock lock;
		public DtoCallable(final String entityType, final String entityId, final DtoLookupLock lock) {
			this.entityType = entityType;
			this.entityId = entityId;
			this.lock = lock;
		}
		@Override
        public Object call() throws Exception {
			lock.lock();
			Object dto = null;
			
			try {
				// checkCache is false because the cache was checked on the line above while
				// holding the same lock.
				if(!dtoCache.containsKey(lock.dtoCacheKey)) {
					dto = getAndCacheDto(entityType,entityId, lock, false);
					prefetchCounter.incrementAndGet();
				}
			} finally {
				cleanup();
				lock.unlock();
			}
	        return dto;
        }
		public void cleanup() {
			AbstractMessageTransmitter.lookupLocks.remove(this.lock.dtoCacheKey);
			AbstractMessageTransmitter.prefetching.remove(this.lock.dtoCacheKey);
		}
	}
	
	/**
	 * Overrides cancel so that a task cancelled before it runs still removes its entries from
	 * lookupLocks and prefetching.
	 */
	private static class DtoCallableFutureTask extends FutureTask<Object> {
		private final DtoCallable dtoCallable;
		public DtoCallableFutureTask(final DtoCallable callable) {
			super(callable);
			this.dtoCallable = callable;
		}
		@Override
        public boolean cancel(boolean mayInterruptIfRunning) {
	        try {
	        	return super.cancel(mayInterruptIfRunning);
	        } finally {
	        	this.dtoCallable.cleanup();
	        }
        }
	}
	
	/**
	 * Reentrancy is required: both getDtoWithCaching and DtoCallable.call hold this lock while
	 * getAndCacheDto locks it again, which gives a hold count of 2, released by the two unlocks.
	 */
	private static class DtoLookupLock extends ReentrantLock {
		private static final long serialVersionUID = -1880599899284189476L;
		public final DtoCacheKey dtoCacheKey;
		public DtoLookupLock(final DtoCacheKey key) {
			this.dtoCacheKey = key;
		}
	}
	
	/**
	 * Dto arguments are looked up per entity type, and are null when no DtoBuilderClientConfig is
	 * set.
	 */
	private Object doGetDto(final String entityType, final String entityId) {
		final SynchronizationService<?> s = this.registry.retrieve(entityType);
		final Map<String, String> dtoArgs = (dtoArguments != null) ? dtoArguments.getConfiguration(entityType) : null;
		
		try {
			final Object dto = s.getDTO(entityId, dtoArgs);
			if(dto == null) {
				final NullPointerException npe = new NullPointerException();
				sendDtoLookupFailedNotification(entityId, s, npe, "returned null");
				// This NPE is also caught by the RuntimeException handler below, so a null DTO
				// sends two DTO_LOOKUP_FAILED notifications before it propagates.
				throw npe;
			} else {
				return dto;
			}
		}
        catch(RuntimeException re)
        {
        	sendDtoLookupFailedNotification(entityId, s, re, null);
        	throw re;
        }
        catch(Error e)
        {
        	sendDtoLookupFailedNotification(entityId, s, e, null);
        	throw e;
        }
	}
	
	/**
	 * The prefetch of the next queued record is scheduled before the current one is fetched, so
	 * both can load at the same time.
	 */
	private Object getDtoWithCaching(final String entityType, final String entityId) {
		
		schedulePrefetch();
		
		final DtoCacheKey dtoKey = getDtoCacheKey(entityType, entityId);
		Object dto = dtoCache.fetch(dtoKey);
		
		if(dto == null) {
			// If a prefetch of this key is already running, it holds the lock and this call blocks
			// until it finishes. By then its prefetching entry is gone, and getAndCacheDto, with
			// checkCache true, finds the DTO in the cache.
			final DtoLookupLock lock = getLookupLock(dtoKey);
			lock.lock();
			try {
				final DtoCallableFutureTask prefetcher = prefetching.get(lock.dtoCacheKey);
				// cancel(false) does not interrupt a task that has already started. It only stops
				// one that was scheduled but not yet begun.
				if (prefetcher != null) prefetcher.cancel(false);
				dto = getAndCacheDto(entityType, entityId, lock, true);
			} finally {
				lock.unlock();
			}
		}
		
		return dto;
	}
	
	/**
	 * Does nothing unless prefetch is enabled and the executor exists, and skips a peeked record
	 * whose type or id is null.
	 */
	private void schedulePrefetch() {
		if(this.isDoDtoPrefetch()) {
			// Queue up callable to look up next DTO
			final SyncRecord peeked = this.queue.peek();
			if(peeked != null && peeked.getEntityType() != null && peeked.getEntityId() != null) {
				final DtoLookupLock peekedLock = getLookupLock(getDtoCacheKey(peeked.getEntityType(), peeked.getEntityId()));
				peekedLock.lock();
				try{
					// Check to see if we've started prefetching on this entity
					if(!prefetching.containsKey(peekedLock.dtoCacheKey) && !dtoCache.containsKey(peekedLock.dtoCacheKey) ) {
						final DtoCallableFutureTask prefetcher =
							new DtoCallableFutureTask(
									new DtoCallable(
											peeked.getEntityType(),
											peeked.getEntityId(),
											peekedLock));
						prefetching.put(peekedLock.dtoCacheKey, prefetcher);
						try {
							// With the SynchronousQueue from initPrefetchService, a submit is
							// rejected as soon as maxPrefetchThreads tasks are running.
							prefetchService.submit(prefetcher);
						} catch (RejectedExecutionException e) {
							// every prefetch thread is busy: the DTO is loaded when its record is sent
							prefetcher.cancel(false);
						}
					} else {
						// While were indicating that prefetch is active, we may have pulled the dto from the cache 
						// and prefetch service is likely in the process of cleaning up the lookup lock.  Remove it
						// here just in case otherwise we'll likely start pulling in a bunch of unused locks which
						// will never get cleaned up.
						lookupLocks.remove(peekedLock.dtoCacheKey);
					}
				} finally {
					peekedLock.unlock();
				}
			}
		}
	}
	
	/**
	 * The lock is taken again here, which is safe because it is reentrant. The finally block
	 * always removes the key from lookupLocks, so the next lookup of that key creates a new lock.
	 */
	private Object getAndCacheDto(final String entityType, final String entityId, final DtoLookupLock lock, final boolean checkCache) {
		lock.lock();
		
		try {
			Object dto = (checkCache) ? dtoCache.fetch(lock.dtoCacheKey) : null;
			if(dto == null) {
				// On a cache miss, the cache is asked to fetch with a loader that falls back to
				// doGetDto.
				dto = dtoCache.fetch(lock.dtoCacheKey, new DtoCacheLoader() {
					@Override
                    public Object load() {
                        return doGetDto(entityType, entityId);
                    }
				});
			}
	        if(dto != null) {
	        	return dto;
	        } else {
	        	throw new NullPointerException("Returnned DTO was null.");
	        }
		} finally {
			lookupLocks.remove(lock.dtoCacheKey);
			lock.unlock();
		}
	}
	/**
	 * The per-type dto arguments are part of the key, so the same entity built with different
	 * arguments gets a separate cache entry and a separate lock.
	 */
	private DtoCacheKey getDtoCacheKey(final String entityType, final String entityId) {
		final Map<String, String> dtoArgs = (dtoArguments != null) ? dtoArguments.getConfiguration(entityType) : null;
		return new DtoCacheKey(entityType, entityId, dtoArgs);
	}
	
	/**
	 * A lock-free read of the concurrent map covers the common case. Only a miss takes the
	 * class-wide lock in getLookupLockHelper.
	 */
	public DtoLookupLock getLookupLock(final DtoCacheKey key) {
		DtoLookupLock lock = lookupLocks.get(key);
		if(lock == null) {
			lock = getLookupLockHelper(key);
		}
		return lock;
	}
	
	/**
	 * Re-checks under the class monitor so that two threads missing the same key still end up with
	 * one shared lock.
	 */
	private static synchronized DtoLookupLock getLookupLockHelper(final DtoCacheKey key) {
		DtoLookupLock lock = lookupLocks.get(key);
		if(lock == null) {
			lock = new DtoLookupLock(key);
			lookupLocks.put(key, lock);
		}
		return lock;
	}
	
	/**
	 * Only the first call creates the executor; later calls log a warning and ignore their
	 * arguments. The SynchronousQueue holds no backlog, so at most maxPrefetchThreads prefetches
	 * run at once and any extra submit is rejected.
	 */
	public static synchronized void initPrefetchService(final int minPrefetchThreads, final int maxPrefetchThreads, final long threadKeepAliveSeconds) {
		if(prefetchService == null) {
			prefetchService = new ThreadPoolExecutor(
					minPrefetchThreads,
					maxPrefetchThreads,
					threadKeepAliveSeconds, TimeUnit.SECONDS,
					new SynchronousQueue<Runnable>(),
					new ThreadFactory() {
						private final AtomicLong id = new AtomicLong(0);
                        @Override
                        public Thread newThread(final Runnable r) {
	                        Thread t = new Thread(r);
	                        // Threads are numbered from 0: "DTO Prefetch Thread 0", then 1, and so
	                        // on.
	                        t.setName(new StringBuilder().append("DTO Prefetch Thread ").append(Long.toString(id.getAndIncrement())).toString());
	                        return t;
                        }
					}
			);
		} else {
			LOG.warn("Attempt to initialize the DTO lookup executor service more than once.  No changes made.");
		}
	}
	
	public static synchronized void closePrefetchService() {
		if (prefetchService != null) {
			try {
				// shutdownNow interrupts prefetches that are running. Clearing the field turns
				// prefetch off and allows initPrefetchService to build a new executor.
				prefetchService.shutdownNow();
			} finally {
				prefetchService = null;
			}
		}
	}

	public MBeanNotificationInfo[] getNotificationInfo()
	{
		final String[] types =
		{
				MessageTransmitterNotificationType.STARTED.getType(),
				MessageTransmitterNotificationType.NORMAL_SHUTDOWN.getType(),
				MessageTransmitterNotificationType.UNEXPECTED_SHUTDOWN.getType(),
				MessageTransmitterNotificationType.SERVER_SHUTDOWN.getType(),
				MessageTransmitterNotificationType.DTO_LOOKUP_FAILED.getType(),
				MessageTransmitterNotificationType.PAUSED.getType(),
				MessageTransmitterNotificationType.SYNC_FAILED.getType()
			};

		final String name = MessageTransmitterNotification.class.getName();
		final String description = (MessageTransmitterNotification.class.getAnnotation(NotificationDescription.class)).description();
		final MBeanNotificationInfo[] info =
		{
			new MBeanNotificationInfo(types,name,description)
		};
	  return info;
	}
	
	/**
	 * Returns null only when both arguments are null. For msg "X" and exception e, the result is
	 * "X", a line separator, "Caused by:" and then e's printed stack trace; with no msg, the
	 * result is the trace alone.
	 */
	protected static String getErrorMessage(final String errorMsg, final Throwable error) {
	    if(error == null && errorMsg == null) return null;
	    
	    StringBuilder sb = new StringBuilder();
	    if(errorMsg != null) sb.append(errorMsg);
	    if(error != null) {
	        if(errorMsg != null) {
	            sb.append(System.getProperty("line.separator"));
	            sb.append("Caused by:");
	        }
	        StringWriter sw = new StringWriter();
	        PrintWriter pw = new PrintWriter(sw);
	        error.printStackTrace(pw);
	        pw.flush();
	        sb.append(sw.getBuffer());
	    }
	    return sb.toString();
	}

	protected void handleSuccessfulSync(final SyncRecord sr)
	{
		registry.retrieve(sr.getEntityType()).invokeSyncedCallback(sr);
	}
	
	/**
	 * The SYNC_FAILED notification is sent before the service's failure callback runs.
	 */
	protected void handleFailedSync(final SyncRecord sr, final String msg)
	{
		sendNotification(MessageTransmitterNotification.
				createNotification(MessageTransmitterNotificationType.SYNC_FAILED,
						this.msgTransmitter, 
						this.notificationCounter++,
						msg));

		registry.retrieve(sr.getEntityType()).invokeFailureCallback(sr);
	}
	
	/**
	 * Both the instance flag and the shared executor are needed, so calling setDoDtoPrefetch(true)
	 * alone does not enable prefetch.
	 */
	public boolean isDoDtoPrefetch() {
		if ( doDtoPrefetch && prefetchService != null) {
			return true;
		}
		return false;
	}

	public void setDoDtoPrefetch(final boolean doDtoPrefetch) {
		this.doDtoPrefetch = doDtoPrefetch;
	}
	
	public long getPrefetches() {
		return prefetchCounter.get();
	}
	
	/**
	 * Empty hooks for subclasses to override. This cleanup is unrelated to DtoCallable.cleanup.
	 */
	protected void refresh() { }
	protected void cleanup() {	}
	
	/**
	 * Wraps only RuntimeExceptions, keeping the original as its cause.
	 */
	protected static class DtoLookupFailureException extends RuntimeException {
	    private static final long serialVersionUID = 1L;

	    public DtoLookupFailureException(final String msg, final RuntimeException re) {
	        super(msg, re);
	    }
	}
}
