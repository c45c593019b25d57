/*
 * Management operations for recovering failed sync requests, re-syncing a client and listing
 * failed requests as JMX tabular data.
 */
package com.melnenix.sync.service;

import javax.management.openmbean.TabularData;

public interface SynchronizationRecoveryServiceMBean {
	public void recover(final String clientId, final String objectId,
			final String objectType);

	public void recoverAll();

	public void resyncClient(final String clientId);

	public TabularData getOldestFailedSyncRequests();

	public TabularData getOldestFailedSyncRequests(int max);

	public TabularData getRangeFailedSyncRequests(int start, int stop);

}
