/*
 * Feeds one client's sync records, one at a time, to a reader thread from an in-memory buffer
 * refilled by the DAO in batches of recordFetchSize. getCurrentRecord keeps returning the same
 * head while its status is PENDING, RUNNING or PREFETCH, then takes the next buffered record,
 * blocking on the buffer when the store has none. notifyQueue opens an eager window in which the
 * blocked reader re-polls every eagerPollPeriod instead of pollPeriod; releasePendingReader
 * unblocks it with a sentinel that makes getCurrentRecord return null. The DAO must be set, once,
 * before any method that uses it.
 */
package com.melnenix.sync.server;

import com.melnenix.sync.common.SyncStatus;
import com.melnenix.sync.server.dataAccess.SyncRecordDao;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncQueue implements SyncQueueMBean {

    private String clientId;
    private SyncRecordDao dao;

    /**
     * Volatile because fetchNext reads it under the buffer lock while the setter holds no lock.
     */
    private volatile int recordFetchSize = 100;

    /**
     * Concurrent so peek and poll work without its monitor; the monitor itself is used for refills
     * and for wait and notifyAll.
     */
    private final Queue<SyncRecord> pendingMemQueue = new ConcurrentLinkedQueue<SyncRecord>();
    /**
     * Record last handed out by getCurrentRecord; read and written only inside that synchronized
     * method.
     */
    private SyncRecord head = null;
    // reader thread notification parameters
    private long pollPeriod = 30000L;
    private long eagerPollPeriod = 1000L;
    /**
     * Takes pollPeriod's initial 30000 at construction; a later setPollPeriod does not change it.
     */
    private long maxEagerDuration = pollPeriod;
    /**
     * Zero closes the window: now minus 0 is far above any duration. Example: notified at time t,
     * a poll at t+500 with duration 30000 waits 1000 ms, one at t+31000 waits 30000 ms.
     */
    private volatile long eagerStartTime = 0L;

    /**
     * Sentinel compared by identity; peek and getCurrentRecord turn it into null.
     */
    private static final SyncRecord NULL_RECORD = new SyncRecord();

    private static final Logger LOG = LoggerFactory.getLogger(SyncQueue.class);

    private String name = null;

    /**
     * Delete and removal run under the buffer lock, so no refill can run between them; removal
     * matches by SyncRecord.equals.
     */
    public synchronized void dequeue(SyncRecord sr) {
        synchronized (pendingMemQueue) {
            this.dao.delete(sr);
            pendingMemQueue.remove(sr);
        }
    }

	public void updateSyncStatus(SyncRecord sr, SyncStatus status) {
	    this.dao.updateSyncRecordStatus(sr, status);
	}

	public void updateSyncStatus(SyncRecord sr, SyncStatus status, String msg){
	    this.dao.updateSyncRecordStatus(sr, status, msg);
	}

    public void markSyncedClearFailed(SyncRecord sr) {
        this.dao.markSyncedClearFailed(sr);
    }

	public void incrementRetryCount(SyncRecord sr){
	    this.dao.incrementRetryCount(sr);
	}

	public synchronized SyncRecord getCurrentRecord() {
	    try {
	        if (head != null) {
    	        SyncStatus currentStatus = head.getStatus();
    	        // Any other status, null included, drops head and recurses once into the refill
    	        // branch below.
    	        if (!SyncStatus.PENDING.equals(currentStatus) && !SyncStatus.RUNNING.equals(currentStatus) && !SyncStatus.PREFETCH.equals(currentStatus)) {
	                head = null;
	                return getCurrentRecord();
    	        }
    	        return head;
	        } else {
	            // Refills only when the buffer looks empty; fetchNext checks again under the lock.
	            if (pendingMemQueue.peek() == null) {
	                fetchNext();
	            }
    	        SyncRecord nextRecord = pendingMemQueue.poll();
    	        if (nextRecord == null) {
    	            // Holding the buffer lock from the empty poll until wait means a notifyAll
    	            // from notifyQueue or releasePendingReader cannot slip in unseen; wait
    	            // releases only this lock, so the instance monitor stays held and dequeue
    	            // blocks meanwhile.
    	            synchronized (pendingMemQueue) {
    	                do {
    	                    fetchNext();
    	                    //in case fetched has no members, poll
    	                    nextRecord = pendingMemQueue.poll();
    	                    if (nextRecord == null) {
    	                        boolean isEager = System.currentTimeMillis() - this.eagerStartTime <= this.maxEagerDuration;
                                // Returns on timeout, notify or spuriously; the loop then fetches
                                // again and polls.
                                pendingMemQueue.wait(isEager ? this.eagerPollPeriod : this.pollPeriod);
    	                    }
    	                //repeat until a member is obtained
    	                } while (nextRecord == null);
                    }
                }
    	        // The sentinel is consumed here and head stays null, so the next call goes back to
    	        // the store.
    	        if (nextRecord == NULL_RECORD) {
    	            return null;
    	        }
    	        return head = nextRecord;
            }
	    } catch (InterruptedException ie) {
	        // An interrupt during the wait ends the call with null and leaves head null.
	        LOG.debug("Caught InterruptedException while waiting for the next pending record.  Returning null.", ie);
	        return null;
	    }


	}

    private void fetchNext() {
        synchronized (pendingMemQueue) {
        	//have to check again in case things changed while waiting for lock
        	if (pendingMemQueue.peek() == null) {
        	    // Only runs on an empty buffer, so a batch is never added on top of records still
        	    // waiting.
        	    List<SyncRecord> records = this.dao.getNextSyncRecordsForDestination(this.clientId, this.recordFetchSize);
        	    for (SyncRecord record : records) {
        	        pendingMemQueue.offer(record);
        	    }
        	    //records were found, so leave eager polling
        	    if (records.size() > 0) {
        	        // An empty result leaves any eager window open, so the reader keeps its short
        	        // waits until the window expires.
        	        this.eagerStartTime = 0L;
        	    }
        	}
        }
    }

    /**
     * Shows the next buffered record, not head, and never refills or blocks.
     */
    public SyncRecord peek() {
        SyncRecord peeked = pendingMemQueue.peek();
        if (peeked == NULL_RECORD) {
            return null;
        }
        return peeked;
    }

	public String getClientId(){
		return this.clientId;
	}

	public void setClientId(String clientId){
		this.clientId = clientId;
	}

    /**
     * Asks the store rather than the in-memory buffer, as do the status counts below.
     */
    public int getSize() {
        return this.dao.getQueueSizeForDestination(this.clientId);
    }

    public int getFailedCount() {
        return this.dao.getCountForStatus(this.clientId, SyncStatus.FAILED);
    }
    public int getPendingCount() {
        return this.dao.getCountForStatus(this.clientId, SyncStatus.PENDING);
    }

    public int getUnknownCount() {
        return this.dao.getCountForStatus(this.clientId, SyncStatus.UNKNOWN);
    }

    public int getRunningCount() {
        return this.dao.getCountForStatus(this.clientId, SyncStatus.RUNNING);
    }

    public int getSyncedCount() {
        return this.dao.getCountForStatus(this.clientId, SyncStatus.SYNCED);
    }

    /**
     * A second call throws even when given the same DAO.
     */
    public void setSyncRecordDao(SyncRecordDao dao) {
        if (this.dao == null) {
            this.dao = dao;
        } else {
            throw new IllegalStateException("Cannot reset the SyncRecordDao after it has been set!");
        }
    }

    public void setRecordFetchSize(int recordFetchSize) {
        // Values of zero or below are ignored, so setRecordFetchSize(0) keeps 100.
        this.recordFetchSize = recordFetchSize > 0 ? recordFetchSize : this.recordFetchSize;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        // Falls back to clientId while no name is set.
        if(name != null)
            return this.name;
        else
            return this.clientId;
    }

    public int getRecordFetchSize() {
        return this.recordFetchSize;
    }

    /**
     * Drops buffered records, a queued sentinel included, without waking a reader; the next refill
     * comes from the store.
     */
    public void clearMemQueue() {
        synchronized (pendingMemQueue) {
            pendingMemQueue.clear();
        }
    }

    public void releasePendingReader() {
        synchronized (pendingMemQueue) {
            // Clearing first makes the sentinel the next record polled; if head is still active,
            // getCurrentRecord returns head and the sentinel waits.
            pendingMemQueue.clear();
            pendingMemQueue.offer(NULL_RECORD);
            pendingMemQueue.notifyAll();
        }
    }

    /**
     * Restarts the eager window on every call; notifies only when the buffer is empty, the only
     * time a reader waits.
     */
    public void notifyQueue() {
        this.eagerStartTime = System.currentTimeMillis();
        if (pendingMemQueue.peek() == null) {
            synchronized (pendingMemQueue) {
                pendingMemQueue.notifyAll();
            }
        }
    }

    public long getPollPeriod() {
        return this.pollPeriod;
    }

    public void setPollPeriod(long pollPeriod) {
        this.pollPeriod = pollPeriod;
    }

    public long getEagerPollPeriod() {
        return this.eagerPollPeriod;
    }

    public void setEagerPollPeriod(long eagerPollPeriod) {
        this.eagerPollPeriod = eagerPollPeriod;
    }

    public long getEagerPollDuration() {
        return this.maxEagerDuration;
    }

    public void setEagerPollDuration(long eagerDuration) {
        // Length in milliseconds of the eager window that starts at each notifyQueue.
        this.maxEagerDuration = eagerDuration;
    }

}
