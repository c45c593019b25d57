package com.melnenix.sync.server.cache;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A DtoCache implementation based on commons collections {@link org.apache.commons.collections.map.LRUMap}.
 */
public class LruDtoCacheProvider extends AbstractMapBasedDtoCache
implements LruDtoCacheProviderMBean {

	private long reaperIdleTime = 30;
	/**
	 * 2 * 60 * 1000 = 120000 ms, so the reaper wakes every two minutes by default.
	 */
	private long reaperSleepTime = /* msec */ 2 * 60 * 1000;

	private CacheReaper reaper;

	private static final Logger LOG = LoggerFactory.getLogger(LruDtoCacheProvider.class);

	public LruDtoCacheProvider(final String name) {
		super(name);
		return;
	}

	/** {@inheritDoc} */
	public synchronized void init() {
		super.init();
		this.reaper = new CacheReaper();
		this.reaper.start();
	}

	/** {@inheritDoc} */
	protected Map<DtoCacheKey,CacheEntry<Map<DtoCacheKey,CacheEntry<Object>>>> getMap() {
		// LRUMap drops its least recently used entry once getMaxSize() entries are present.
		return Collections.synchronizedMap(new LRUMap(this.getMaxSize()));
	}

	public void shutdown() {
		this.disable();
		// Before init there is neither a map to clear nor a reaper to stop.
		if (this.reaper != null) {
			this.clear();
			// cancel() only clears a flag. The reaper thread finishes its current sleep, up to
			// reaperSleepTime, before it exits.
			this.reaper.cancel();
		}
	}

	/** 
	 * Finalizer that ensures that the reaper stops when dereferenced.
	 */
	public void finalize() {
		this.shutdown();
	}

	private class CacheReaper implements Runnable {

		private int errorCount = 0;
		private volatile boolean doContinue = true;

		/** Create and start this thread as a daemon. */
		public Thread start() {
			Thread t = new Thread(this);
			// Daemon thread, so a running reaper does not keep the JVM from shutting down.
			t.setDaemon(true);
			t.setName("LRUCache Reaper");
			t.start();
			return t;
		}

		public void cancel() {
			this.doContinue = false;
		}

		/** Wakes up the cache and clears out items that have not been accessed recently. */
		public void run() {
			// The reaper stops after three consecutive failed passes. One clean pass resets the
			// count.
			while (this.doContinue && this.errorCount < 3) {
				try {
					Thread.sleep(LruDtoCacheProvider.this.reaperSleepTime);

					long currentTime = System.currentTimeMillis();
					// The scan is skipped while the cache is empty.
					if (cache.size() > 0 && currentTime - getLastAccessTime() > reaperIdleTime) {
						// The synchronized map must be held while it is iterated, since request
						// threads change it (a get reorders the LRU map) meanwhile.
						synchronized (cache) {
							Iterator<Map.Entry<DtoCacheKey,CacheEntry<Map<DtoCacheKey,CacheEntry<Object>>>>> cacheIt = cache.entrySet().iterator();
							while (cacheIt.hasNext()) {
								Map.Entry<DtoCacheKey,CacheEntry<Map<DtoCacheKey,CacheEntry<Object>>>> e = cacheIt.next();
								CacheEntry<Map<DtoCacheKey,CacheEntry<Object>>> ce = e.getValue();
								if (currentTime - ce.lastAccessed >= LruDtoCacheProvider.this.getTimeToLive()) {
									Map<DtoCacheKey,CacheEntry<Object>> subCache = ce.entry;
									// Entries whose sub-cache is null are kept.
									if (subCache != null) {
										subCache.clear();
										cacheIt.remove();
									}
								}
							}
						}
					}
					this.errorCount = 0;
				} catch (Throwable t) {
					LOG.warn("Unexpected throwable in DTO cache reaper.",t);
					this.errorCount++;
				}
			}
			LOG.error("DTO cache reaper exiting.");
		}
	}

	/**
	 * Min 1000;
	 * @param reaperIdleTime
	 */
	public void setReaperIdleTime(long reaperIdleTime) {
		// Values are clamped to at least 1000; for example, 200 is stored as 1000. The field
		// default of 30 is below this floor because it never passes through the setter.
		this.reaperIdleTime = Math.max(1000l, reaperIdleTime);
	}

	/**
	 * Min 1000;
	 * @param reaperSleepTime
	 */
	public void setReaperSleepTime(long reaperSleepTime) {
		this.reaperSleepTime = Math.max(1000l, reaperSleepTime);
	}
}
