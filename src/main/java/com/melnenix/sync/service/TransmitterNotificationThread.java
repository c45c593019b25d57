package com.melnenix.sync.service;

import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.server.SyncServerManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread which sends notifications to the transmitting node when new SyncRecords have been queued.
 */
public class TransmitterNotificationThread implements Runnable {
	private final SyncServerManager ssm;
	private final BlockingQueue<String> infoQueue = new LinkedBlockingQueue<String>();
	private final Set<String> infoSet = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private static final Logger LOG = LoggerFactory.getLogger(TransmitterNotificationThread.class);
	private volatile boolean isRunning = false;
	private long timeToWait = 5000;
	private final Map<String,Long> lastNotificationTimes = new ConcurrentHashMap<String, Long>();
	private static final int MAX_ERRORS = 100;
	private int errorCount = 0;
	
	public TransmitterNotificationThread(final SyncServerManager syncServerManager, final long timeToWait) {
		this.ssm = syncServerManager;
		this.timeToWait = timeToWait;
	}
	
	public void run() {
		this.isRunning = true;

		URL lastTransmitterLocation = null;
		while (this.isRunning) {
			try {
				// The location is read before take() blocks, so the POST goes to the URL that was
				// current when waiting began, not when the notification arrived.
				final URL transmitterLocation = this.ssm.getTransmitterNotificationURL();
				if (transmitterLocation != null) {
					final URI transmitterLocationURI = transmitterLocation.toURI();

					// If transmitter location changed, clear the last notification map
					final URI lastTransmitterLocationURI = (lastTransmitterLocation != null) ? lastTransmitterLocation.toURI() : null;
					// URIs are compared instead of URLs because URL.equals may resolve host names.
					// A new location resets throttling, so its first notification is sent at once.
					if (!transmitterLocationURI.equals(lastTransmitterLocationURI)) this.lastNotificationTimes.clear();
					
					lastTransmitterLocation = transmitterLocation;
					
					// Send an empty POST; the response body is not used.

					// Wait forever for the next notification
					final String entityType = infoQueue.take();

					// Remove this from the info set so that subsequent requests for the same notification will
					// actually create a notification.
					infoSet.remove(entityType);

					final HttpURLConnection conn = (HttpURLConnection) transmitterLocation.openConnection();
					conn.setRequestMethod("POST");
					conn.setUseCaches(false);
					conn.setRequestProperty("Connection", "keep-alive");
					conn.setRequestProperty("X-DSF-SERVER-NOTIFY-QUEUES", "true");
					conn.setRequestProperty("X-DSF-SERVER-ENTITY-TYPE", entityType);

					InputStream stream = null;
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						// Only a 200 response starts the throttle window, so failed notifications
						// do not delay the next one.
						this.updateLastNotificationTime(entityType);
						stream = conn.getInputStream();
					} else {

						// Try reading the error
						stream = conn.getErrorStream();

						// Log the error response
						LOG.warn("Error notifying server (" + transmitterLocation + ") of new " + entityType + ".");
					}

					if (stream != null) {
						// Read the stream to the end and discard it
						BufferedInputStream in = null;
						try {
							in = new BufferedInputStream(stream);
							while (in.read() != -1) {
								// do nothing
							}
						} catch (IOException e) {
							LOG.warn("IOException while cleaning up transmitter notification");
						} finally {
							if (in != null) in.close();
						}
					}

				} else {
					LOG.debug("Remote transmitter notification URL not found.  Sleeping.");
					Thread.sleep(1000);
				}
				// Any iteration without an exception resets the count, so only 101 consecutive
				// Throwables stop the loop. A ConnectException never counts and just waits 1s.
				this.errorCount = 0;
			} catch (InterruptedException ie) {
				// interrupted while waiting, for example at shutdown: stop
				this.isRunning = false;
			} catch (ConnectException ce) {
				LOG.debug("Could not connect to transmitter notification URL.  Sleeping.");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					LOG.debug("Interrupted while sleeping after failed transmitter notification connection.");
					this.isRunning = false;
				}
			} catch (Throwable t) {
				this.errorCount++;
				if (this.errorCount > MAX_ERRORS) {
					this.isRunning = false;
					LOG.error("Too many errors.  Aborting notification thread.", t);
				} else {
					LOG.error("Caught a Throwable.  Will continue.", t);
				}
			}
		}
	}
	
	private void updateLastNotificationTime(final String entityType) {
		this.lastNotificationTimes.put(entityType, new Long(System.currentTimeMillis()));
		if (LOG.isDebugEnabled()) {
			LOG.debug("Notified transmitter for type [" + entityType + "]");
		}
	}
	
	private boolean shouldNotifyTransmittingNode(final String entityType) {
		// If there's a notification in the queue, don't notify
		if (!this.infoSet.contains(entityType)) {
			// See if enough time has passed since our last notification
			final Long lastTimeLong = this.lastNotificationTimes.get(entityType);
			long lastTime = 0;
			if (lastTimeLong != null) lastTime = lastTimeLong.longValue();
			// A type never notified has lastTime 0, so it always passes. With timeToWait 5000 and
			// the last notification at 10000, a call at 14000 is skipped and one at 15000 passes.
			// Skipped calls are not retried later.
			if (this.timeToWait <= (System.currentTimeMillis() - lastTime)) {
				return true;
			}
		}
		return false;
	}

	public void notify(final String entityType) {
		if (entityType == null) throw new SynchronizationServiceRuntimeException("Can not notify a remote server with unspecified entityType.");
				
		// Notify the transmitting node if necessary
		if (this.shouldNotifyTransmittingNode(entityType)) {
			// Offer it to the location info queue as long as one isn't there
			synchronized (this.infoSet) {
				if (!this.infoSet.contains(entityType)) {
					// Don't add it to the set unless there was room in the queue
					if (this.infoQueue.offer(entityType)) {
						this.infoSet.add(entityType);
					} else {
						LOG.warn("Notification lost for [" + entityType + "] sent to [" +
								this.ssm.getTransmitterNotificationURL() + "]");
					}
				}
			}
		}
	}
	
	public boolean isRunning() {
		return this.isRunning;
	}
}
