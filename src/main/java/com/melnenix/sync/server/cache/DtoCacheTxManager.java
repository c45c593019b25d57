package com.melnenix.sync.server.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages locking to support transactions.
 */
class DtoCacheTxManager
{

    /**
     * The synchronization registry associated with this instance.
     */
    private DsfTransactionSynchronizationRegistry syncReg;

    /**
     * LockMan that ensures that multiple read locks can be issued,
     * and write locks block until all read locks are relinquished.
     */
    private final ReferenceCountedReentrantReadWriteLockManager lockMan =
        new ReferenceCountedReentrantReadWriteLockManager();

    /**
     * Performs logging for the DtoCacheTxManager object.
     */
    private static final Logger logger = LoggerFactory.getLogger(DtoCacheTxManager.class);

    /**
     * Thread local set of items to evict.
     */
    private final ThreadLocal<Set<DtoCacheKey>> toEvict = new ThreadLocal<Set<DtoCacheKey>>()
    {
        // Holds the top-level keys this thread has scheduled for eviction in its current
        // transaction. The registered synchronization captures this set object, and the set is
        // emptied after completion.
        protected Set<DtoCacheKey> initialValue()
        {
            return new HashSet<DtoCacheKey>();
        }
    };

    /**
     * Whether the current thread is committing.
     */
    private final ThreadLocal<Boolean> isCommitting = new ThreadLocal<Boolean>()
    {
        // Set to true once commit-time locking starts, and removed after completion. Evict reads
        // it so it runs immediately instead of scheduling again.
        protected Boolean initialValue()
        {
            return Boolean.FALSE;
        }
    };

    /**
     * Locks for writing.
     * @param key the key for which to lock for writing.
     */
    void getWriteLock(DtoCacheKey key)
    {
        // Only top-level keys are locked, so every argument variant of a type and ID maps to one
        // lock.
        if (key.isTopLevel())
        {
            this.lockMan.lockForWrite(key);
        }
        else
        {
            throw new IllegalArgumentException("Cache key must be a top-level key.");
        }
    }

    /**
     * Releases write lock for key.
     * @param key the key for which to release a write lock.
     */
    void releaseWriteLock(DtoCacheKey key)
    {
        if (key.isTopLevel())
        {
            this.lockMan.unlockForWrite(key);
        }
        else
        {
            throw new IllegalArgumentException("Cache key must be a top-level key.");
        }
    }

    /**
     * Gets a read lock for specified key.
     * @param key the key for which to lock for read.
     */
    void getReadLock(DtoCacheKey key)
    {
        if (key.isTopLevel())
        {
            this.lockMan.lockForRead(key);
        }
        else
        {
            throw new IllegalArgumentException("Cache key must be a top-level key.");
        }
    }

    /**
     * Releases read lock for specified key.
     * @param key the key for which to unlock for reading.
     */
    void releaseReadLock(DtoCacheKey key)
    {
        if (key.isTopLevel())
        {
            this.lockMan.unlockForRead(key);
        }
        else
        {
            throw new IllegalArgumentException("Cache key must be a top-level key.");
        }
    }
    
    /**
     * Indicates whether the current thread is committing.
     * @return whether the current thread is committing.
     */
    boolean isCommitting()
    {
        return this.isCommitting.get().booleanValue();
    }
    
    /**
     * Schedules an eviction of the top-level key of the given key.
     * @param cache the cache to clear on failure or evict on success.
     * @param key the key whose top-level key is to be evicted.
     * @return true if the registration happened (and the cache was not immediately evicted) and 
     * false if there is no active transaction.
     */
    boolean scheduleEviction(final DtoCache cache, DtoCacheKey key)
    {
        boolean registered = false;
        final Set<DtoCacheKey> evictions = this.toEvict.get();
        
        // The registry must have been set before this call. Outside a transaction nothing is
        // recorded, and false tells evict to remove immediately.
        if (this.syncReg.isTransactional())
        {
            // Set up a new sync object.
            if (evictions.size() == 0)
            {
                this.syncReg.registerSynchronization(new DsfTxSynchronization()
                {
                    private Collection<DtoCacheKey> locked = null;
                    
                    /*
                     * (non-Javadoc)
                     * 
                     * @see com.melnenix.sync.server.cache.DsfTxSynchronization#afterCommit()
                     */
                    public void afterCommit()
                    {
                        // Null when no locks were taken, in which case nothing is evicted here.
                        if (this.locked != null)
                        {
                            for (Iterator<DtoCacheKey> keys = this.locked.iterator(); keys.hasNext(); )
                            {
                                try
                                {
                                    DtoCacheKey key = keys.next();
                                    // Evict runs while this thread holds the key's write lock and
                                    // isCommitting is true, so it takes the same lock reentrantly
                                    // and removes the entry at once. The lock from acquireLocks is
                                    // then released and the key removed from locked, so
                                    // releaseLocks in afterComplete does not unlock it twice.
                                    cache.evict(key);
                                    DtoCacheTxManager.this.releaseWriteLock(key);
                                    keys.remove();
                                }
                                catch (RuntimeException e)
                                {
                                    // If any eviction fails, the whole cache is cleared, since the
                                    // remaining keys can no longer be evicted one by one. All held
                                    // locks are released before rethrowing.
                                    recoverAndThrow(e);
                                }
                            }
                        }
                    }
                    
                    /**
                     * Acquires all necessary locks.
                     * @throws RuntimeException if locking fails.
                     */
                    private void acquireLocks()
                    {
                        // Marked before locking so that evict calls made by this thread during
                        // commit run immediately.
                        DtoCacheTxManager.this.isCommitting.set(Boolean.TRUE);
                        final boolean lockedWasNull = this.locked == null;
                        this.locked = new LinkedHashSet<DtoCacheKey>();
                        try
                        {
                            for (DtoCacheKey key: evictions)
                            {
                                if (!lockedWasNull && this.locked.contains(key))
                                {
                                    // do nothing
                                }
                                else
                                {
                                    // We must get locks at this point, so that we don't
                                    // release locks at the end when some other thread may be holding them.
                                    DtoCacheTxManager.this.getWriteLock(key);
                                    this.locked.add(key);  
                                }
                            }
                        }
                        catch (RuntimeException e)
                        {
                            recoverAndThrow(e);
                        }
                    }
            
                    /*
                     * (non-Javadoc)
                     * 
                     * @see com.melnenix.sync.server.cache.DsfTxSynchronization#beforeCommit()
                     */
                    public void beforeCommit()
                    {
                        // Readers and writers of the scheduled keys block from here until the
                        // locks are released after eviction.
                        this.acquireLocks();
                    }
            
                    /*
                     * (non-Javadoc)
                     * 
                     * @see com.melnenix.sync.server.cache.DsfTxSynchronization#beforeCompletion()
                     */
                    public void beforeCompletion()
                    {
                        // Acquire the locks here as well when they were not all taken in beforeCommit,
                        // so that afterCommit and afterComplete can evict the cache keys.
                        if (this.locked == null || this.locked.size() != evictions.size())
                        {
                            this.acquireLocks();
                        }
                    }
            
                    /*
                     * (non-Javadoc)
                     * 
                     * @see com.melnenix.sync.server.cache.DsfTxSynchronization#afterComplete()
                     */
                    public void afterComplete()
                    {
                        try
                        {    
                            // The finally resets this thread's state even when releasing fails.
                            // The next transaction then starts with an empty set and registers a
                            // new synchronization.
                            this.releaseLocks();
                        }
                        finally
                        {
                            DtoCacheTxManager.this.toEvict.remove();
                            DtoCacheTxManager.this.isCommitting.remove();
                            evictions.clear();
                        }
                    }
                    
                    /**
                     * Tries to recover from a state where an exception is thrown.
                     * @param toThrow the exception that occurred.
                     */
                    private void recoverAndThrow(RuntimeException toThrow)
                    {
                        try
                        {
                            // The cache is cleared first so that no entry meant to be evicted
                            // survives. The scheduled and locked sets are emptied even if
                            // releasing fails, so afterComplete does not release the locks again.
                            cache.clear();
                            this.releaseLocks();
                        }
                        finally
                        {
                            evictions.clear();
                            this.locked.clear();
                        }
                        throw toThrow;
                    }
                    
                     /**
                     * Releases all write locks.
                     * @throws RuntimeException if unlocking fails.
                     */
                    private void releaseLocks()
                    {
                        // Every lock is attempted even after a failure. Each failure is logged,
                        // and only the first one is rethrown.
                        RuntimeException e = null;
                        if (this.locked != null && this.locked.size() > 0)
                        {
                            // Attempt to remove all locks.  However, if we encounter an exception, we must
                            // log it and make sure not to overwrite the original exception we encountered.
                            for (DtoCacheKey key: this.locked)
                            {
                                try
                                {
                                    // This operation should never fail unless something very very bad happened,
                                    // such as unlocking a lock not held by its process space.
                                    DtoCacheTxManager.this.releaseWriteLock(key);
                                }
                                catch (RuntimeException e1)
                                {
                                    e = e == null ? e1 : e;
                                    try
                                    {
                                        logger.error("Error while releasing locks", e1);
                                    }
                                    catch (Throwable e2)
                                    {
                                        // Do nothing
                                    }
                                }
                            }
                            if (e != null)
                            {
                                throw e;
                            }
                        }
                    } // end release write locks

                    /*
                     * (non-Javadoc)
                     * 
                     * @see com.melnenix.sync.server.cache.DsfTxSynchronization#getOrder()
                     */
                    public int getOrder()
                    {
                        // we want to evict the cache in series with other things going on with
                        // this transaction.
                        return Integer.MAX_VALUE;
                    }
                });
            }

            // Only top-level keys are scheduled.  Otherwise,
            // in the event that duplicate calls are made to [query(1, AS_OF1), modified(2), query(1, AS_OF2)],
            // then the evict won't properly clear out the cache.
            key = key.isTopLevel() ? key : key.getTopLevelKey();
            
            // The top-level key will be contained by all other children, and this avoids deadlock
            evictions.add(key);
            // True tells evict that removal is deferred to commit.
            registered = true;
        } // end if
        return registered;
    } // end scheduleEviction.

    /**
     * Sets the synchronization registry associated with this instance.
     * @param registry the synchronization registry associated with this instance.
     */
    void setSynchronizationRegistry(DsfTransactionSynchronizationRegistry registry)
    {
        this.syncReg = registry;
    }

    /**
     * Manages reference-counted read/write locks per cache key.
     */
    private static class ReferenceCountedReentrantReadWriteLockManager
    {
        /**
         * This map only includes locks that are currently held/acquired
         * in general, the size of this map should be relatively small
         * since it's only maintained for locks in use.
         */
        private final Map<DtoCacheKey, ReferenceCountedReentrantReadWriteLock> locks =
            new HashMap<DtoCacheKey, ReferenceCountedReentrantReadWriteLock>();
    
        /**
         * Locks for read, but blocks for write.
         * @param key the key for which to lock for reading.
         */
        public void lockForRead(final DtoCacheKey key)
        {
            // retrieve the lock for the key
            // Called before locking so that the lock does not mutate while waiting
            // for the lock.
            this.getLock(key, true).lockForRead();
        }
    
        /**
         * Locks for write, and since only one write lock can exist, all other reads/writes
         * are blocked as well.
         * @param key the key for which to lock for writing.
         */
        public void lockForWrite(final DtoCacheKey key)
        {
            // retrieve the lock for the key
            // Called before locking so that the lock does not mutate while waiting
            // for the lock.
            this.getLock(key, true).lockForWrite();
        }
    
        /**
         * Relinquishes hold on read lock.
         * @param key the key for which to unlock for reading.
         * @throws IllegalStateException if no lock exists for the key.
         */
        public void unlockForRead(final DtoCacheKey key)
        {
            // Unlocking a key with no tracked lock throws IllegalStateException, so every unlock
            // must match an earlier lock call.
            this.getLock(key, false).unlockForRead();
        }
    
        /**
         * Relinquishes hold on write lock.
         * @param key the key for which to unlock for writing.
         * @throws IllegalStateException if no lock exists for the key.
         */
        public void unlockForWrite(final DtoCacheKey key)
        {
            this.getLock(key, false).unlockForWrite();
        }
    
        /**
         * Retrieves the Reentrant instance associated with the key.
         * @param key the key for which to get the lock.
         * @param forAcquisition the lock is being retrieved for acquisition of a lock.
         * @return the Reentrant instance associated with the key.
         */
        private synchronized ReferenceCountedReentrantReadWriteLock getLock(final DtoCacheKey key,
                final boolean forAcquisition)
        {
            // Lookup, creation and the count increment happen under this manager's monitor, the
            // same one tryRemove uses. A lock is therefore never removed from the map between
            // being handed out and being waited on; otherwise two threads could hold different
            // lock objects for the same key.
            ReferenceCountedReentrantReadWriteLock lock = this.locks.get(key);
    
            if (lock == null)
            {
                // Cannot make a second request to no lock!
                if (forAcquisition == false)
                {
                    throw new IllegalStateException("Cannot unlock a lock that does not exist!");
                }
                // create a new lock if it does not exist.
                lock = new ReferenceCountedReentrantReadWriteLock(key);
                this.locks.put(key, lock);
            }
    
            // Counting before the caller blocks means a waiting thread already keeps the lock in
            // the map.
            if (forAcquisition)
            {
                // Must be called before any acquisition.
                lock.incrementLockCount();
            }
    
            return lock;
        }
    
        /**
         * Tries to remove a lock from context if nobody is waiting for a lock.
         * @param key the key of the lock to remove from the cache.
         */
        private synchronized void tryRemove(final DtoCacheKey key)
        {
            ReferenceCountedReentrantReadWriteLock lock = this.locks.get(key);
            if (lock != null)
            {
                // The count is decremented outside this monitor, so it is checked again here; if
                // another thread incremented it meanwhile, the lock stays. For example, two
                // readers give a count of 2: the first unlock leaves 1 and keeps the lock, and the
                // second reaches 0 and removes it.
                if (lock.heldCount.get() == 0) // There are no locks in use that we know of!
                {
                    this.locks.remove(key);
                }
            }
        }
    
        /**
         * A marked reentrant read write lock.
         */
        private class ReferenceCountedReentrantReadWriteLock extends ReentrantReadWriteLock
        {
            private static final long serialVersionUID = -2973682444669382039L;

            /**
             * Tracks how many threads are waiting on a lock. A thread wishing to reacquire a lock
             * must first increment this count. When they decrement it, must also remove the lock if this
             * is the last lock being held/waited on.
             */
            private final AtomicInteger heldCount = new AtomicInteger(0);
            /**
             * The key associated with this lock.
             */
            private final DtoCacheKey key;
    
            /**
             * Creates a new instance.
             * @param key the key for this instance.
             */
            private ReferenceCountedReentrantReadWriteLock(final DtoCacheKey key)
            {
                this.key = key;
            }
    
            /**
             * Locks for read.
             */
            public void lockForRead()
            {
                super.readLock().lock();
            }
    
            /**
             * Relinquishes hold on read lock.
             */
            public void unlockForRead()
            {
                super.readLock().unlock();
                // We must decrement the heldCount reference AFTER releasing the repr lock
                // so as to prevent a thread waiting on the key from obtaining the lock
                // but without this thread relinquishing it.
                if (this.heldCount.decrementAndGet() == 0) // Try remove the lock.
                {
                    ReferenceCountedReentrantReadWriteLockManager.this.tryRemove(this.key);
                }
            }
    
            /**
             * Locks for write.
             */
            public void lockForWrite()
            {
                // Write locks are reentrant, which the after-commit eviction relies on. A thread
                // holding only a read lock that asks for the write lock on the same key blocks
                // indefinitely, since read locks cannot be upgraded.
                super.writeLock().lock();
            }
    
            /**
             * Relinquishes hold on write lock.
             */
            public void unlockForWrite()
            {
                super.writeLock().unlock();
                // We must decrement the heldCount reference AFTER releasing the repr lock
                // so as to prevent a thread waiting on the key from obtaining the lock
                // but without this thread relinquishing it.
                if (this.heldCount.decrementAndGet() == 0) // Try remove the lock.
                {
                    ReferenceCountedReentrantReadWriteLockManager.this.tryRemove(this.key);
                }
            }
    
            /**
             * Increments the count of locks held on this instance or locks waiting to be held on this instance.
             */
            private synchronized void incrementLockCount()
            {
                // Each acquisition, reentrant ones included, adds one, and each unlock subtracts
                // one.
                this.heldCount.incrementAndGet();
            }
    
        }
    }

}
