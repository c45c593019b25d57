/*
 * JMX management view of a SyncQueue: adjustable fetch size plus its total and per-status record
 * counts, on top of the admin console base.
 */
package com.melnenix.sync.server;

import com.melnenix.util.aconsole.jmx.AdminConsoleMBeanIntf;

public interface SyncQueueMBean extends AdminConsoleMBeanIntf {

    void setRecordFetchSize(int recordFetchSize);

    int getRecordFetchSize();

    int getSize();

    int getFailedCount();

    int getPendingCount();

    int getUnknownCount();

    int getRunningCount();

    int getSyncedCount();
}
