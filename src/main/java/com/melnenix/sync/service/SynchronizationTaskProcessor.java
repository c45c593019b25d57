package com.melnenix.sync.service;

import com.melnenix.sync.server.SyncRecord;
import com.melnenix.sync.server.SyncServerManager;
import com.melnenix.sync.server.cache.DsfTransactionSynchronizationRegistry;
import com.melnenix.sync.server.cache.DsfTxSynchronization;
import com.melnenix.sync.server.cache.DtoCache;
import com.melnenix.sync.server.cache.DtoCacheKey;
import com.melnenix.sync.server.dataAccess.SyncRecordDao;
import com.melnenix.util.performance.eventdurations.EventDuration;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Persists sync records, directly or at transaction commit, and notifies the synchronization services. */
public final class SynchronizationTaskProcessor {
	private static final String SYNCHRONIZATION_NAME
		= SynchronizationTaskProcessor.class.getSimpleName();
	private static final String ENQUEUE_EVENT_NAME
		= "SynchronizationService.enqueue";
	private static final String ENQUEUE_EVENT_TX_NAME
		= "SynchronizationService.enqueueTx";
	private static final Logger LOG = LoggerFactory.getLogger(SynchronizationService.class);
	private final SyncRecordDao dao;
	private final DtoCache cache;
	private final DsfTransactionSynchronizationRegistry txRegistry;
	private final SynchronizationServiceRegistry serviceRegistry;
	private final boolean useInitialSyncOrderingInTransactions;
	private Comparator<SynchronizationTask> synchronizationTaskComparator = null;
	
	public SynchronizationTaskProcessor(final SyncServerManager ssm) {
		this.dao = ssm.getSyncRecordDao();
		this.cache = ssm.getCache();
		this.txRegistry = ssm.getTxSynchronizationRegistry();
		this.serviceRegistry = ssm.getSynchronizationServiceRegistry();
		this.useInitialSyncOrderingInTransactions = ssm.getUseInitialSyncOrderingInTransactions();
		
		if ((this.dao == null)
		|| (this.txRegistry == null)
		|| (this.serviceRegistry == null)) {
			throw new IllegalStateException("DAO, tx registry, and service registry cannot be null.");
		}
		
		// set up the SynchronizationTaskProcessor, which should be
		// requested and configured only once per ServerManager
		if (ssm.hasSynchronizationTaskProcessor()) {
			throw new IllegalStateException("A single "
				+ ssm.getClass().getSimpleName() + " can have at most one "
				+ SynchronizationTaskProcessor.class.getSimpleName() + ".");
		}
		
		/*
		 * If we can do initial sync ordering, set up a Comparator.
		 */
		final Comparator<String> initialSyncComparator = ssm.getInitialSyncComparator();
		if (initialSyncComparator != null) {
			this.synchronizationTaskComparator = new Comparator<SynchronizationTask>() {
				public int compare(SynchronizationTask t1, SynchronizationTask t2) {
					SyncRecord sr1 = t1.sr;
					SyncRecord sr2 = t2.sr;
					String et1 = sr1.getEntityType();
					String et2 = sr2.getEntityType();
					
					// Entity types are compared without a null check, so every queued record must
					// carry one. Records of different types are ordered only by the initial sync
					// comparator.
					if (et1.equals(et2)) {
						// SyncRecords of the same type
						int comparison;
						
						// compare entityIds
						if ((comparison = compare(sr1.getEntityId(),sr2.getEntityId())) == 0) {
							// compare channel IDs
							if ((comparison = compare(t1.channelId, t2.channelId)) == 0) {
								// compare client IDs
								comparison = compare(t1.clientId, t2.clientId);
							}
						}
						
						// done
						return comparison;
					}
					
					// not of the same type        	
					return initialSyncComparator.compare(et1, et2);
				}
				
				// compare() for Strings which might be null
				private int compare(String s1, String s2) {
					// Null sorts before any value: compare(null, "a") is -1, compare("a", null) is
					// 1, compare(null, null) is 0.
					if ((s1 == null) || (s2 == null)) {
						return s1 == null ? (s2 == null ? 0 : -1) : 1;
					}
					
					return s1.compareTo(s2);
				}
			};
		}
	}

	void sync(final SyncRecord sr, final String clientId, final String channelId, boolean optimizeInserts) {
		// In a transaction the task is only queued, and persisting and notifying wait for the
		// commit callbacks. Outside one, records are written and services notified at once. A null
		// clientId writes to every queue on the channel; otherwise only that client's queue is
		// written.
		if (this.txRegistry.isTransactional()) {
			// Add SynchronizationTask to queue to process before commit            
			SyncSynchronization syncsync = getSyncSynchronization();
			syncsync.addTask(new SynchronizationTask(sr, clientId, channelId, optimizeInserts));
		} else {
			// We are not in a transaction, so process it now
			final EventDuration enqueueDuration = new EventDuration(ENQUEUE_EVENT_NAME);
			try {
				final boolean didInsert = (clientId == null) ? 
						this.doPersistToAllQueues(sr, channelId, optimizeInserts) :
							this.doPersistToClientQueue(sr, clientId, optimizeInserts);

				this.doNotify(sr.getEntityType(), didInsert);
			} finally {
				enqueueDuration.endEvent();
			}
		}
	}

	private boolean doPersistToAllQueues(final SyncRecord sr, final String channelId, boolean optimizedInserts) {
		this.clearCache(sr);
		return this.dao.persistToAllQueues(sr, channelId, optimizedInserts);
	}
	
	private Map<String, Boolean> persistSynchronizationTasks(final Set<SynchronizationTask> tasks) {
		// Clear cache for all in the set that we are trying to persist
		for (SynchronizationTask t : tasks) {
			clearCache(t.sr);
		}
		return this.dao.persistSynchronizationTasks(tasks);
	}

	private boolean doPersistToClientQueue(final SyncRecord sr, final String clientId,
			final boolean optimizedInserts) {
		this.clearCache(sr);
		
		return this.dao.persistToClientQueue(sr, clientId, optimizedInserts);
	}

	/**
	 * The cache is optional, unlike the DAO and registries. The entry for the record's type and id
	 * is evicted before each write.
	 */
	private void clearCache(final SyncRecord sr) {
		if (this.cache != null) {
			this.cache.evict(new DtoCacheKey(sr.getEntityType(), sr.getEntityId(), null));
		} 
	}

	private void doNotify(final String serviceType, final boolean recordsInserted) {
		final SynchronizationService<?> service = this.serviceRegistry.retrieve(serviceType);
		if (recordsInserted) {
			// Notify the synchronization service the records have been added
			service.doNotification();
		} else {
			if (LOG.isDebugEnabled()) {
				// We didn't insert any records - we don't need to notify the queue.
				final StringBuilder msg = new StringBuilder();
				msg.append("No sync records added.  Sync queue not notified. ");
				msg.append("ThreadId: [0x").append(Long.toHexString(Thread.currentThread().getId())).append("] ");
				
				LOG.debug(msg.toString());
			}
		}
	}

	private SyncSynchronization getSyncSynchronization() {
		// Looked up by name, so every sync() call seeing the same registered synchronization
		// shares one task set, created on first use.
		SyncSynchronization syncsync = (SyncSynchronization) this.txRegistry.getSynchronization(SYNCHRONIZATION_NAME);
		if (syncsync == null) {
			// Create SynchronizationTransaction object
			syncsync = new SyncSynchronization();
			// Now register this Synchronization with the tx manager
			this.txRegistry.registerSynchronization(syncsync, SYNCHRONIZATION_NAME);
		}
		
		return syncsync;
	}

	/**
	 * Copies are refused so a manager keeps at most the one processor its constructor check
	 * allows.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException("Cannot clone " + SynchronizationTaskProcessor.class.getSimpleName() + ".");
	}
	

	
	/**
	 * Logic for transactional sync implemented by Synchronization.
	 */
	private class SyncSynchronization implements DsfTxSynchronization
	{
		private Set<SynchronizationTask> syncTasks;
		private Map<String, Boolean> syncedServices;
		
		private SyncSynchronization() {
			// With ordering on, the TreeSet drops any task that compares equal to one already
			// queued, keeping the first. Equality means same entity type, entity id, channel and
			// client, and optimizeInserts is ignored.
			syncTasks = (useInitialSyncOrderingInTransactions) && (synchronizationTaskComparator != null) ?
					new TreeSet<SynchronizationTask>(synchronizationTaskComparator) :
						new LinkedHashSet<SynchronizationTask>();
			syncedServices = new HashMap<String, Boolean>();
		}
		
		public void addTask(final SynchronizationTask task)
		{
			syncTasks.add(task);
		}
		
		@SuppressWarnings("synthetic-access")
		private void processTasks() {
			EventDuration enqueueDuration = 
					new EventDuration(ENQUEUE_EVENT_TX_NAME);
			
			// If persisting throws, syncTasks is not cleared, so beforeCompletion finds the tasks
			// still pending and persists them again.
			try {
				syncedServices = 
						SynchronizationTaskProcessor.this.persistSynchronizationTasks(syncTasks);
				syncTasks.clear();
			} finally {
				enqueueDuration.endEvent();
			}
		}
		
		public void beforeCommit() {
			processTasks();
		}
		
		/**
		 * If tasks captured from sync() calls are still pending here, the tx may be
		 * rolling back; their sync records are persisted anyway.
		 */
		public void beforeCompletion() {
			// After a normal beforeCommit the set is empty here, so nothing is written twice.
			if ((syncTasks != null) && (syncTasks.size() > 0)) {
				// should not hit here in the normal case.
				LOG.debug("Syncing during transaction before-completion phase.  Possibly due to a rollback or incorrect transactional scoping of sync() calls.",
						LOG.isTraceEnabled() ? new Throwable() : null);
				
				processTasks();
			}
		}
		
		public void afterComplete () {
			// we don't care if they succeeded
		}
		
		public void afterCommit() {
			// Entries exist only for services whose records were persisted in processTasks.
			// Notifying waits until after the commit, and a service is notified only where its
			// value is true.
			for (Map.Entry<String, Boolean> entry : syncedServices.entrySet()) {
				doNotify(entry.getKey(), entry.getValue().booleanValue());
			}
		}
		
		public int getOrder() {
			return Integer.MIN_VALUE;
		}
	}
}
