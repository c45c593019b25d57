/*
 * Adapts the AdminConsoleJmxRegistry singleton to the DsfJmxRegistry contract, while notification
 * listeners go to the platform MBean server. Register, deregister and name lookups accept only
 * AdminConsoleMBeanIntf beans and delegate to the shared registry. Type lookups pass a type string
 * to that registry. Both collaborators are fetched once in the constructor and held for the life
 * of the instance.
 */
package com.melnenix.sync.server.monitor.jmx.registry;

import com.melnenix.util.aconsole.jmx.AdminConsoleJmxRegistry;
import com.melnenix.util.aconsole.jmx.AdminConsoleMBeanIntf;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class AdminConsoleDsfJmxRegistry implements DsfJmxRegistry {
	private final AdminConsoleJmxRegistry registry;
	private final MBeanServer server;
	
	public AdminConsoleDsfJmxRegistry() {
		this.server = ManagementFactory.getPlatformMBeanServer();
		this.registry = AdminConsoleJmxRegistry.getInstance();
	}
	
	/**
	 * Any other object, including null, fails the instanceof check and gets
	 * IllegalArgumentException, where the other implementations would derive a name from toString
	 * instead.
	 */
	public void register(Object mbean) {
		if (mbean instanceof AdminConsoleMBeanIntf) {
			registry.register((AdminConsoleMBeanIntf)mbean);
		} else {
			throw new IllegalArgumentException("Argument is expected to be a " + AdminConsoleMBeanIntf.class.getSimpleName());
		}
	}

	public void deregister(Object mbean) throws MalformedObjectNameException {
		if (mbean instanceof AdminConsoleMBeanIntf) {
			registry.deRegister((AdminConsoleMBeanIntf)mbean);
		} else {
			throw new IllegalArgumentException("Argument is expected to be a " + AdminConsoleMBeanIntf.class.getSimpleName());
		}
	}

	public ObjectName getObjectName(Object mbean) throws MalformedObjectNameException {
		if (mbean instanceof AdminConsoleMBeanIntf) {
			return registry.getObjectName((AdminConsoleMBeanIntf)mbean);
		} else {
			throw new IllegalArgumentException("Argument is expected to be a " + AdminConsoleMBeanIntf.class.getSimpleName());
		}
	}

	public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback)
			throws InstanceNotFoundException {
		// Listener calls bypass the AdminConsole registry, so the name must resolve on the
		// platform MBean server or InstanceNotFoundException is thrown.
		server.addNotificationListener(name, listener, filter, handback);
	}

	public void removeNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback)
			throws ListenerNotFoundException, InstanceNotFoundException {
		server.removeNotificationListener(name, listener, filter, handback);		
	}

	public MBeanServer getMBeanServer() {
		return server;
	}

	/**
	 * Only the simple class name is passed, so classes with the same simple name in different
	 * packages look up the same type.
	 */
	public Set<ObjectName> lookupByType(Class<?> mbeanClass) {
		return registry.lookupByType(mbeanClass.getSimpleName());
	}

	public Set<ObjectName> lookupByType(String type) {
		return registry.lookupByType(type);
	}

}
