package com.melnenix.sync.server.dataAccess;

import com.melnenix.sync.common.SyncStatus;
import com.melnenix.sync.server.config.AuditTablePurgeTimeUnit;
import com.melnenix.sync.server.config.SyncServerConfigMBean;
import com.melnenix.sync.server.config.SyncServerConfigProperty;
import com.melnenix.util.performance.eventdurations.EventDuration;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a timer task that will periodically clean up synchronization records
 * in the database, based on the configuration properties
 * 
 */
public class SyncRecordCleanupTask {

	private SyncRecordDao srDao;
	/**
	 * The default is 300000 ms (5 minutes). It is used as both the first delay and the repeat
	 * interval unless the period property is set.
	 */
	private long period = 300000;
	/**
	 * This is a daemon timer, so it never keeps the JVM alive. stop() leaves the timer running, so
	 * start() can schedule on it again.
	 */
	private final Timer timer = new Timer(SyncRecordCleanupTask.class.getSimpleName() + "Timer", true);
	private TimerTask cleanupTask = null;
	private SyncServerConfigMBean config;


	private static final Logger LOG = LoggerFactory.getLogger(SyncRecordCleanupTask.class);

	/**
	 * Starts the cleanup task
	 */
	public synchronized void start() {
		// This null check makes start idempotent, so a second call never schedules a second task.
		// The period is read only here, so a changed period needs stop and start.
		if (cleanupTask == null) {
			final SyncServerConfigProperty periodProperty = config.getConfigProperty("com.ibm.melnenix.dsf.cleanup.thread.period");
			if (periodProperty != null) {
				// The value is taken as milliseconds and must be positive, because Timer.schedule
				// rejects a period of zero or less.
				period  = periodProperty.getNumericValue().longValue();
			}

			// A fresh task is needed on every start, because Timer refuses to schedule a TimerTask
			// that was already scheduled or cancelled.
			cleanupTask = new CleanupTask();
			// The period is measured from the end of one run to the start of the next (fixed-delay
			// scheduling).
			timer.schedule(cleanupTask, period, period);
		}
	}

	/**
	 * Removes synced records and, if enabled, audit records older than the configured age.
	 * 
	 */
	private class CleanupTask extends TimerTask {
		/**
		 * An exception escaping run would end the Timer's thread, and with it every later cleanup
		 * run, so a failed run is logged and the next one runs as scheduled.
		 */
		@Override
		public void run() {
			try {
				// cleanup already synced records (includes synced cleared)
				cleanupSyncedRecords();

				// audit data cleanup (if enabled)
				cleanupAuditRecords();
			} catch (RuntimeException e) {
				LOG.error("Cleanup of synchronization records failed.", e);
			}
		}

		/**
		 * Removes audit records older than the configured time.
		 */
		private void cleanupAuditRecords() {
			// do not purge unless enabled
			SyncServerConfigProperty auditPurgeProperty = config.getConfigProperty("com.ibm.melnenix.dsf.audit.table.purge.enabled");
			Boolean auditPurgeEnabled = auditPurgeProperty == null ? null : auditPurgeProperty.getBooleanValue();
			// A missing flag, or a missing value, is treated as disabled.
			if (auditPurgeEnabled == null) {
				auditPurgeEnabled = false;
			}

			if (!auditPurgeEnabled) {
				return;
			}
			
			// These properties are read on every run, so a changed age or unit takes effect on the
			// next run without a restart.
			SyncServerConfigProperty maxAgeProperty = config.getConfigProperty("com.ibm.melnenix.dsf.audit.table.purge.age");
			SyncServerConfigProperty maxAgeUnitProperty = config.getConfigProperty("com.ibm.melnenix.dsf.audit.table.purge.age.units");
			Integer maxAge = maxAgeProperty == null ? null : maxAgeProperty.getValue(Integer.class);
			AuditTablePurgeTimeUnit maxAgeUnit = maxAgeUnitProperty == null ? null : maxAgeUnitProperty.getValue(AuditTablePurgeTimeUnit.class);
			
			if (maxAge == null || maxAgeUnit == null) {
				LOG.error("Audit record purging is enabled but not configured correctly.  Old audit records will not be purged.");
				return;
			}
			
			EventDuration cleanupDuration = new EventDuration("SynchronizationService.cleanupAuditDB");
			try {
				// The -1 is never used, because every case either sets a Calendar field or throws.
				int calendarUnit = -1;
				switch (maxAgeUnit) {
				case DAY: calendarUnit = Calendar.DAY_OF_MONTH; break;
				case WEEK: calendarUnit = Calendar.WEEK_OF_MONTH; break;
				case MONTH: calendarUnit = Calendar.MONTH; break;
				case YEAR: calendarUnit = Calendar.YEAR; break;
					default: throw new IllegalArgumentException("Unhandled time unit [" + maxAgeUnit.toString() + "]");
				}
				Calendar oldestRecordTime = Calendar.getInstance();
				// Subtracting moves the cutoff back from now. For example, age 3 with unit WEEK
				// puts the cutoff 21 days before the current time.
				oldestRecordTime.add(calendarUnit, -maxAge);
				
				srDao.purgeAuditRecordsOlderThan(oldestRecordTime);
			} finally {
				// The timing event is always ended, even when the purge throws.
				cleanupDuration.endEvent();
			}
		}

		/**
		 * Removes synced and recovery-initiated messages from the message queue database.
		 */
		private void cleanupSyncedRecords() {
			EventDuration cleanupDuration = new EventDuration("SynchronizationService.cleanupDB");
			try {
				// Both statuses are removed in a single call, and SYNCED_CLEARED records are
				// included as well.
				srDao.deleteRecordsWithStatus(SyncStatus.SYNCED, SyncStatus.RECOVERY_INITIATED);
			} finally {
				cleanupDuration.endEvent();
			}
		}
	}

	/**
	 * Stops the cleanup of records
	 */
	public synchronized void stop() {
		if (cleanupTask != null) {
			// Cancelling stops future runs but does not interrupt a run already in progress.
			cleanupTask.cancel();
			cleanupTask = null;
		}
	}

	/**
	 * Sets the data access object to facilitate the deletion of the synchronization records
	 * @param srDao
	 */
	public void setSyncRecordDao(SyncRecordDao srDao) {
		// Must be set before the first run, because both cleanup steps go through this DAO.
		this.srDao = srDao;
	}

	/**
	 * Sets the MBean that has access to the configuration properties
	 * @param configMBean
	 */
	public void setConfigMBean(SyncServerConfigMBean configMBean) {
		// Must be set before start(), which reads the period property through it.
		this.config = configMBean;
	}
}
