/*
 * Common contract for putting beans under JMX management, resolving their ObjectNames, attaching
 * notification listeners and finding registered names by type. DsfJmxRegistryFactory chooses which
 * implementation callers receive.
 */
package com.melnenix.sync.server.monitor.jmx.registry;

import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public interface DsfJmxRegistry {
	/**
	 * Takes Object so each implementation decides what it accepts, and the AdminConsole one
	 * rejects anything that is not an AdminConsoleMBeanIntf.
	 */
	public void register(Object mbean);
	public void deregister(Object mbean) throws MalformedObjectNameException;
	public MBeanServer getMBeanServer();
	public ObjectName getObjectName(Object mbean) throws MalformedObjectNameException;
	public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException;
	public void removeNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) throws ListenerNotFoundException, InstanceNotFoundException;
	public Set<ObjectName> lookupByType(Class<?> mbeanClass);
	public Set<ObjectName> lookupByType(String type);
}
