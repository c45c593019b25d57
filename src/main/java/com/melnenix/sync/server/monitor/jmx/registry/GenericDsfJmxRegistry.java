/*
 * Registers beans directly on a caller-supplied MBeanServer under the AdminConsole domain, naming
 * each by its simple class name and a per-bean name. register, getObjectName and deregister each
 * rebuild the same ObjectName from the bean, so a bean must report the same name when removed as
 * when registered. Listener calls go straight to the server, and type lookups query the domain
 * with a name wildcard.
 */
package com.melnenix.sync.server.monitor.jmx.registry;

import com.melnenix.util.aconsole.jmx.AdminConsoleMBeanIntf;

import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericDsfJmxRegistry implements DsfJmxRegistry {
	private static final String jmxDomain = "AdminConsole";
	private final static Logger log = LoggerFactory.getLogger(GenericDsfJmxRegistry.class);

	private final MBeanServer server;

	public GenericDsfJmxRegistry(MBeanServer server) {
		this.server = server;
	}
	
	/**
	 * For example, a bean of class CacheStats whose getName returns main becomes
	 * AdminConsole:type=CacheStats,name=main. Errors, including a name containing a comma or
	 * equals sign, are logged rather than thrown, and a name that is already registered is left in
	 * place.
	 */
	public void register(Object mbean) {
		String type = mbean.getClass().getSimpleName();
		String name = getName(mbean);
		try {
			ObjectName objName = new ObjectName(jmxDomain + ":type=" + type + ",name=" + name);

			if (!server.isRegistered(objName)) {
				server.registerMBean(mbean, objName);
				log.info("Registered MBean " + type + "." + name);
			} else {
				log.warn("MBean with name " + objName.toString() + " already exists.  Will not re-register.");
			}
		} catch (Exception e) {
			log.error("Error registering " + name, e);
		}
	}

	/**
	 * A MalformedObjectNameException from building the name propagates to the caller, while a bean
	 * that is not registered is only logged.
	 */
	public void deregister(Object mbean) throws MalformedObjectNameException {
		ObjectName name = getObjectName(mbean);
		try {
			server.unregisterMBean(name);
		} catch (InstanceNotFoundException infe) {
			log.error("Error unregistering mbean: " + getName(mbean), infe);
		} catch (MBeanRegistrationException e) {
			log.error("Error unregistering mbean: " + getName(mbean), e);
		}
	}

	public ObjectName getObjectName(Object mbean) throws MalformedObjectNameException {
		return new ObjectName(jmxDomain + ":type=" + mbean.getClass().getSimpleName() + ",name=" + getName(mbean));
	}

	public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback)
			throws InstanceNotFoundException {
		server.addNotificationListener(name, listener, filter, handback);
	}

	public void removeNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback)
			throws ListenerNotFoundException, InstanceNotFoundException {
		server.removeNotificationListener(name, listener, filter, handback);
	}

	public Set<ObjectName> lookupByType(Class<?> mbeanClass) {
		return lookupByType(mbeanClass.getSimpleName());
	}

	/**
	 * Returns every name of the given type in this domain, or an empty set when none match.
	 * Returns null if the type string cannot form a valid pattern.
	 */
	public Set<ObjectName> lookupByType(String type) {
		Set<ObjectName> mbeans = null;
		try {
			mbeans = server.queryNames(new ObjectName(jmxDomain + ":type=" + type + ",name=*"), null);
		} catch (MalformedObjectNameException e) {
			e.printStackTrace();
		}
		return mbeans;
		
	}
	private String getName(Object mbean) {
		String name;
		if (mbean instanceof AdminConsoleMBeanIntf) {
			name = ((AdminConsoleMBeanIntf)mbean).getName();
		} else {
			name = mbean.toString();
		}
		return name;
	}

	public MBeanServer getMBeanServer() {
		return server;
	}
	
}
