package com.melnenix.sync.server.cache;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class maintains a dynamic set of {@link java.util.concurrent.locks.Lock}
 * instances which are keyed on the id of a {@link com.melnenix.sync.server.cache.DtoCacheKey}.
 *
 * Calling {@link #getLock(Object)} with a given id will return a {@link java.util.concurrent.locks.Lock} that
 * is "associated" with that id, so that even if you have called 
 * {@link java.util.concurrent.locks.Lock#lock()} on a given ID, you may still call
 * {@link #getLock(Object)} with a different ID, and the 2 {@link java.util.concurrent.locks.Lock} objects will
 * not be the same instance and will allow concurrency either across calls, or processes (since
 * the {@link com.melnenix.sync.server.cache.DtoCacheKey} objects will likely be "different".
 *
 * Eventually the {@link java.util.concurrent.locks.Lock} instances maintained by the cache will be
 * cleaned up (reclaimed by the garbage collector).
 *
 * This implementation takes care to return the same {@code Lock} instance for a
 * given {@code DtoCacheKey} as long as the same {@code Lock} instance is maintaining
 * a lock on that {@code DtoCacheKey}.
 *
 */
public class LockCache<T> {

	//Maintain a parallel but garbage-collectable
	//Map of ID->Key used elsewhere (i.e. {@link DtoCacheKey#getId}.
	//If the Lock implementation happened to keep a reference to in-use
	//DtoCacheKeys, then 2 DTOCacheKeys in the same sync event could
	//correspond to the same lock and thus allow those DTOs to be serialized.
	//This is important for DTO caches that serialize DTOs over the network,
	//rendering ID equality useless for ensuring atomicity of updates/invalidates/etc.
	private final KeyCache<T> keyCache = new KeyCache<T>();

	/**
	 * Keys are held weakly. An entry disappears once nothing strongly references its key, and
	 * LockWrapper provides that reference while a caller holds it.
	 */
	private final Map<T,Lock> lockCache = new WeakHashMap<T,Lock>();

	/**
	 * This method implements a heuristical approach to injecting
	 * an equivalent (according to the provided key) key into the
	 * cache so that a call to {@link #getLock(Object)} with the
	 * same key will return the same {@link java.util.concurrent.locks.Lock} instance.
	 * 
	 * @param key <T> as defined by the concrete {@link com.melnenix.sync.server.cache.LockCache}.
	 * @return A {@link java.util.concurrent.locks.Lock}, which will be equivalent iff the returned lock
	 * was given the same <T> instance as this method.
	 */
	public synchronized Lock getLock(T key) {

		// Set when the caller's key becomes the canonical key because no equal key was still
		// reachable.
		boolean newRealKey = false;

		// Equal keys resolve to the first instance that is still reachable, so all callers share
		// one key object and therefore one lock.
		T realKey = this.keyCache.getKey(key);
		if (realKey == null) {
			realKey = key;
			this.keyCache.putKey(realKey);
			newRealKey = true;
		}
		Lock lock = this.lockCache.get(realKey);
		if (lock == null) {
			// A non-fair reentrant lock, so the same thread may lock again without blocking.
			lock = new ReentrantLock(false);
			this.lockCache.put(realKey,lock);
		} else if (newRealKey) {
			// An equal key still had a lock entry even though the key cache had none. The existing
			// lock is put again under the newly registered key.
			this.lockCache.put(realKey,lock);
		}

		// A new wrapper is returned on every call. Wrappers for the same key share the underlying
		// lock but are not the same instance.
		return new LockWrapper<T>(realKey,lock);
	}

	private static class KeyCache<T> {

		private final Map<T,WeakReference<T>> cache;

		public KeyCache() {
			// The value is a WeakReference, so the value does not keep its own key alive and the
			// weak-key entries can still be cleared.
			this.cache = new WeakHashMap<T,WeakReference<T>>();
		}

		/**
		 * Not synchronized itself. It is called only from getLock, which holds the LockCache
		 * monitor.
		 */
		public T getKey(T pseudoKey) {
			//see if there is a "real" key in the cache
			//a real key is one which is referencable
			T result = null;
			WeakReference<T> ref = this.cache.get(pseudoKey);
			if (ref != null) {
				result = ref.get();
			}
			return result;
		}

		public synchronized void putKey(T key) {
			if (key != null) {
				WeakReference<T> ref = this.cache.get(key);
				// The entry is replaced when it is missing or its referent has already been
				// collected.
				if (ref == null || ref.get() == null) {
					ref = new WeakReference<T>(key);
					this.cache.put(key,ref);
				}
			}
			return;
		}
	}

	private static class LockWrapper<T> implements Lock {

		private final T hardKeyRef;
		private final Lock delegate;

		//Wrap a Lock and maintain a strong reference
		//T during the lifetime of the Lock in this cache
		//so that NOTHING points to this instance within
		//the sync service (i.e. the key).
		//Once the Lock is released, the key (but not the LockWrapper)
		//will be held by the KeyCache (weakly), and if the Lock
		//and the real key (but not this LockWrapper) are garbage collected
		//(because the user calls unlock + the gc collects),
		//then a new Lock will be created, since the cache is weak

		public LockWrapper(T key, Lock delegate) {
			this.hardKeyRef = key;
			this.delegate = delegate;
		}

		public T getCacheKey() {
			return this.hardKeyRef;
		}

		public void lock() {
			this.delegate.lock();
		}

		public void lockInterruptibly() throws InterruptedException {
			this.delegate.lockInterruptibly();
		}

		public boolean tryLock() {
			return this.delegate.tryLock();
		}

		public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
			return this.delegate.tryLock(time, unit);
		}

		public void unlock() {
			this.delegate.unlock();
		}

		public Condition newCondition() {
			return this.delegate.newCondition();
		}
	}
}
