/*
 * Lets an administrator recover failed synchronization requests and re-sync clients through JMX.
 * Recovery sets a failed record back to pending through the SyncRecordDao and marks its related
 * records, then clears and notifies the in-memory sync queue so the work is picked up again. The
 * class is its own DynamicMBean: getMBeanInfo describes fixed operations plus one
 * resync_<clientId> operation per configured client, and invoke dispatches those names to the
 * public methods. Both collaborators are injected through setters and must be set before any
 * operation or MBean call.
 */
package com.melnenix.sync.service;

import com.melnenix.sync.common.SyncStatus;
import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.common.config.SyncTargetInfo;
import com.melnenix.sync.config.ClientConfigurationService;
import com.melnenix.sync.server.ClientConfig;
import com.melnenix.sync.server.SyncQueue;
import com.melnenix.sync.server.SyncRecord;
import com.melnenix.sync.server.SyncServerManager;
import com.melnenix.sync.server.dataAccess.SyncRecordDao;
import com.melnenix.sync.server.monitor.jmx.registry.DsfJmxRegistryFactory;
import com.melnenix.util.aconsole.jmx.AdminConsoleMBeanIntf;
import com.melnenix.util.aconsole.jmx.util.TabularDataBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;

public class SynchronizationRecoveryService implements
		SynchronizationRecoveryServiceMBean, AdminConsoleMBeanIntf,
		DynamicMBean {

	/**
	 * Supplies per-client sync queues and the synchronization service registry; getName also
	 * prints it.
	 */
	private SyncServerManager ssm;
	private SyncRecordDao srd;

	/**
	 * Does nothing when no failed record exists for this client, type and id; otherwise only the
	 * oldest one is recovered. The DAO takes the type before the id, the reverse of this method's
	 * parameters.
	 */
	public void recover(final String clientId, final String objectId,
			final String objectType) {

		// Get the earliest failed sync request for the object
		final SyncRecord failedRecord = srd.getOldestFailedRecord(clientId,
				objectType, objectId);

		if (failedRecord != null) {
			this.recover(failedRecord);
		}
	}

	public void recover(SyncRecord sr) {

		doRecover(sr);

		// Clear the queue memory
		SyncQueue queue = ssm.getQueueForClient(sr.getTargetClient());
		if (queue != null) {
			queue.clearMemQueue();
			queue.notifyQueue();
		}
	}

	// Recovers all failed sync requests
	public void recoverAll() {

		// Get the first record that failed.
		SyncRecord oldestFailed = srd.getOldestFailedRecord(-1L);

		if (oldestFailed != null) {
			do {
				this.doRecover(oldestFailed);
			} while ((oldestFailed = srd.getOldestFailedRecord(oldestFailed
					.getId().longValue())) != null);
		}

		// Every queue is cleared and notified once after all records are recovered, instead of
		// once per record as recover(SyncRecord) does.
		Collection<SyncQueue> queues = ssm.getAllQueues();
		for (SyncQueue queue : queues) {
			queue.clearMemQueue();
			queue.notifyQueue();
		}

	}

	// Recovers the object
	private void doRecover(SyncRecord sr) {

		// Mark it as pending and ready for recovery
		srd.updateSyncRecordStatus(sr, SyncStatus.PENDING, "Recovering");
		srd.markRecordsAsRecoveryInitiated(sr.getTargetClient(),
				sr.getEntityType(), sr.getEntityId(), sr.getId());
	}

	public void registerMBean() {
		// Registers this instance with the shared registry from DsfJmxRegistryFactory.
		DsfJmxRegistryFactory.getInstance().register(this);
	}

	public void setSyncServerManager(final SyncServerManager ssm) {
		this.ssm = ssm;
	}

	public void setSyncRecordDao(final SyncRecordDao srd) {
		this.srd = srd;
	}

	public TabularData getOldestFailedSyncRequests(int max) {
		// Starts at position 1; for example, max 10 asks the DAO for FAILED records 1 to 10.
		return getRangeFailedSyncRequests(1, max);
	}

	public TabularData getOldestFailedSyncRequests() {
		// Retrieve up to 5 failed sync records
		return getRangeFailedSyncRequests(1, 5);
	}

	/**
	 * An empty result yields a one-message table instead of an empty one, and an OpenDataException
	 * while building the table yields null. How start and stop bound the list is decided by
	 * findSyncRecordByStatus.
	 */
	public TabularData getRangeFailedSyncRequests(int start, int stop) {
		List<SyncRecord> failedRecords = srd.findSyncRecordByStatus(
				SyncStatus.FAILED, start, stop);
		try {
			if (failedRecords.size() == 0) {
				return TabularDataBuilder
						.getSimpleMessageTable("No failed sync requests.");
			}
			// The ten column types must stay in the same order as columnNames and as the values in
			// each addRow array.
			final OpenType[] columnTypes = new OpenType[] { SimpleType.LONG,
					SimpleType.STRING, SimpleType.STRING, SimpleType.STRING,
					SimpleType.STRING, SimpleType.STRING, SimpleType.STRING,
					SimpleType.INTEGER, SimpleType.DATE, SimpleType.DATE };
			final String[] columnNames = new String[] { "ID", "Entity Type",
					"Entity Id", "Source Application", "Target Application",
					"Sync Action", "Status", "Retry Count", "Created",
					"Last Modified" };
			// The column names also serve as the column descriptions.
			final TabularDataBuilder tdBuilder = new TabularDataBuilder(
					columnNames, columnNames, columnTypes, "FailedRequests",
					"Failed Requests", "Failed Requests", "FailedRequests");
			for (SyncRecord record : failedRecords) {
				tdBuilder.addRow(new Object[] {
						record.getId(),
						record.getEntityType(),
						record.getEntityId(),
						record.getSourceServer(),
						record.getTargetClient(),
						record.getSyncAction().toString(),
						record.getStatus().toString(),
						record.getRetryCount(),
						record.getCreatedTime() != null ? new Date(record
								.getCreatedTime().getTime()) : null,
						record.getLastModifiedTime() != null ? new Date(record
								.getLastModifiedTime().getTime()) : null });
			}

			return tdBuilder.getTable();

		} catch (OpenDataException e) {
			return null;
		}
	}

	/**
	 * Throws for an unknown client id and does nothing for a known client without a message map.
	 * Each map key is the class name used to look up a SynchronizationService, whose syncAll runs
	 * with the entry's channel id; the first SynchronizationException is wrapped and skips the
	 * remaining entries.
	 */
	public void resyncClient(final String clientId) {
		ClientConfigurationService ccs = ClientConfigurationService
				.getInstance();
		ClientConfig cc = ccs.findCommonClientConfig(clientId);
		if (cc != null) {
			Map<String, SyncTargetInfo> msgMap = cc.getMsgMap();
			if (msgMap != null) {
				for (Map.Entry<String, SyncTargetInfo> entry : msgMap
						.entrySet()) {
					final String clazz = entry.getKey();
					final SyncTargetInfo targetInfo = entry.getValue();
					SynchronizationService<?> syncService = ssm
							.getSynchronizationServiceRegistry().retrieve(
									clazz);
					try {
						syncService.syncAll(clientId,
								targetInfo.getChannelId());
					} catch (SynchronizationException e) {
						throw new SynchronizationServiceRuntimeException(
								"resyncClient failed for class=" + clazz, e);
					}
				}
			}
		} else {
			throw new SynchronizationServiceRuntimeException(
					"Attempt to sync unknown client id: [" + clientId + "]");
		}
	}

	// AdminConsole impl
	public String getName() {
		// Depends on ssm being set, since its toString() is part of the name.
		return "RecoveryService for SyncQueueManager " + ssm.toString();
	}

	public Object getAttribute(String attribute)
			throws AttributeNotFoundException, MBeanException,
			ReflectionException {
		// Names match case-insensitively, so both "name" and the "Name" advertised in getMBeanInfo
		// work.
		if ("name".equalsIgnoreCase(attribute)) {
			return getName();
		} else if ("OldestFailedSyncRequests".equalsIgnoreCase(attribute)) {
			return getOldestFailedSyncRequests();
		}
		throw new AttributeNotFoundException("Attribute not found: ["
				+ attribute + "]");
	}

	public void setAttribute(Attribute attribute)
			throws AttributeNotFoundException, InvalidAttributeValueException,
			MBeanException, ReflectionException {
		// Known attributes are reported as read-only and any other name as not found.
		if ("name".equalsIgnoreCase(attribute.getName())
				|| "OldestFailedSyncRequests".equalsIgnoreCase(attribute
						.getName())) {
			throw new InvalidAttributeValueException("Attribute not writable: ["
					+ attribute.getName() + "]");
		}
		throw new AttributeNotFoundException("Attribute not found: ["
				+ attribute + "]");
	}

	/**
	 * Always returns both attributes, whatever names are requested.
	 */
	public AttributeList getAttributes(String[] attributes) {
		AttributeList al = new AttributeList();
		Attribute a = new Attribute("Name", getName());
		al.add(a);
		a = new Attribute("OldestFailedSyncRequests",
				getOldestFailedSyncRequests());
		al.add(a);
		return al;
	}

	public AttributeList setAttributes(AttributeList attributes) {
		// The exception is wrapped in a RuntimeException because this DynamicMBean method declares
		// no checked exceptions.
		throw new RuntimeException(new InvalidAttributeValueException(
				"No writable attributes"));
	}

	public Object invoke(String actionName, Object[] params, String[] signature)
			throws MBeanException, ReflectionException {
		Object result = null;
		// The resync_ prefix is checked first; "resyncClient" does not match it because its
		// seventh character is C. For example, resync_alpha re-syncs client alpha. Unknown action
		// names fall through and return null.
		if (actionName.startsWith("resync_")) {
			String clientId = actionName.substring(actionName.indexOf("_") + 1);
			resyncClient(clientId);
		} else if ("resyncClient".equals(actionName)) {
			resyncClient(params[0].toString());
		} else if ("recover".equals(actionName)) {
			recover(params[0].toString(), params[1].toString(),
					params[2].toString());
		} else if ("recoverAll".equals(actionName)) {
			recoverAll();
		} else if ("getOldestFailedSyncRequests".equals(actionName)) {
			// With no params the default of 5 records is used; otherwise params[0] must be an
			// Integer or the cast throws ClassCastException.
			if (params.length == 0) {
				result = getOldestFailedSyncRequests();
			} else {
				result = getOldestFailedSyncRequests((Integer) params[0]);
			}
		} else if ("getRangeFailedSyncRequests".equals(actionName)) {
			result = getRangeFailedSyncRequests((Integer) params[0],
					(Integer) params[1]);
		}

		return result;
	}

	public MBeanInfo getMBeanInfo() {
		// A null constructor array means none are advertised.
		MBeanConstructorInfo[] constructors = null;
		List<MBeanOperationInfo> operations = new ArrayList<MBeanOperationInfo>();
		MBeanNotificationInfo[] notifications = null;

		MBeanAttributeInfo[] attributes = new MBeanAttributeInfo[] {
				new MBeanAttributeInfo("Name", "java.lang.String",
						"The service name", true, false, false),
				new MBeanAttributeInfo("OldestFailedSyncRequests",
						"javax.management.openmbean.TabularData",
						"The 5 oldest failed sync requests", true, false,
						false) };

		operations.add(new MBeanOperationInfo("recover",
				"Recover a particular failed sync request.",
				new MBeanParameterInfo[] {
						new MBeanParameterInfo("clientId", "java.lang.String",
								"The id of the target client."),
						new MBeanParameterInfo("objectId", "java.lang.String",
								"The id of the object to be synced."),
						new MBeanParameterInfo("objectType",
								"java.lang.String",
								"The type of the object to be synced.") },
				void.class.getName(), MBeanOperationInfo.ACTION));

		operations.add(new MBeanOperationInfo("recoverAll",
				"Recover all failed sync requests.", null, void.class
						.getName(), MBeanOperationInfo.ACTION));

		operations.add(new MBeanOperationInfo("resyncClient",
				"Re-sync the client with the specified id.",
				new MBeanParameterInfo[] {
						new MBeanParameterInfo("clientId", "java.lang.String",
								"The id of the target client to sync.") },
				void.class.getName(), MBeanOperationInfo.ACTION));

		operations
				.add(new MBeanOperationInfo(
						"getOldestFailedSyncRequests",
						"Return up to the oldest failed sync requests.",
						new MBeanParameterInfo[] { new MBeanParameterInfo(
								"max", Integer.TYPE.getName(),
								"The maximum number of failed sync requests to return.") },
						TabularData.class.getName(), MBeanOperationInfo.ACTION));

		operations.add(new MBeanOperationInfo(
				"getRangeFailedSyncRequests",
				"Return a range of failed sync requests.",
				new MBeanParameterInfo[] {
						new MBeanParameterInfo(
								"start",
								Integer.TYPE.getName(),
								"The first record to return, starting from the oldest failed request."),
						new MBeanParameterInfo("stop", Integer.TYPE.getName(),
								"The last record to return.") },
				TabularData.class.getName(), MBeanOperationInfo.ACTION));

		// Client ids are read on every call, so the resync_ operations follow the current client
		// configuration.
		ClientConfigurationService ccs = ClientConfigurationService
				.getInstance();
		List<String> allClientIds = ccs.getAllClientIds();
		for (String clientId : allClientIds) {
			operations.add(new MBeanOperationInfo("resync_" + clientId,
					"Re-sync " + clientId, null, void.class.getName(),
					MBeanOperationInfo.ACTION));
		}

		notifications = new MBeanNotificationInfo[0];

		return new MBeanInfo(this.getClass().getCanonicalName(),
				"SynchronizationRecoveryService MBean", attributes,
				constructors,
				operations.toArray(new MBeanOperationInfo[operations.size()]),
				notifications);
	}

}
