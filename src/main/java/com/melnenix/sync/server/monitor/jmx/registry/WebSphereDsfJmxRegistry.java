/*
 * Registers beans through the WebSphere AdminService under the AdminConsole domain and routes
 * notification listeners through it too. Deregistration and type lookups use the MBeanServer taken
 * from that same service. Names are built as in the generic registry, from the domain, the simple
 * class name and the bean's own name. Each listener added is recorded by name and listener, so
 * removal only reaches the AdminService for pairs this instance added.
 */
package com.melnenix.sync.server.monitor.jmx.registry;

import com.melnenix.util.aconsole.jmx.AdminConsoleMBeanIntf;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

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

public class WebSphereDsfJmxRegistry implements DsfJmxRegistry {
	private static final String jmxDomain = "AdminConsole";
	private final static Logger log = LoggerFactory.getLogger(WebSphereDsfJmxRegistry.class);

	private final AdminService adminService;
	private final MBeanServer server;
	/**
	 * Records the name and listener of each listener added here. The concurrent set allows adds and
	 * removals from different threads.
	 */
	private final Set<List<Object>> listeners = Collections.newSetFromMap(new ConcurrentHashMap<List<Object>,Boolean>());

	/**
	 * Construction fails if the WebSphere classes are absent. DsfJmxRegistryFactory builds this
	 * class only after finding a non-null admin service.
	 */
	public WebSphereDsfJmxRegistry() {
		this.adminService = AdminServiceFactory.getAdminService();
		this.server = adminService.getMBeanFactory().getMBeanServer();
	}
	
	/**
	 * Registration goes through adminService rather than server, so the existence check is made
	 * there. Failures, including malformed names, are logged and swallowed.
	 */
	public void register(Object mbean) {
		String type = mbean.getClass().getSimpleName();
		String name = getName(mbean);
		try {
			ObjectName objName = new ObjectName(jmxDomain + ":type=" + type + ",name=" + name);

			if (!adminService.isRegistered(objName)) {
				adminService.registerMBean(mbean, objName);
				log.info("Registered MBean " + type + "." + name);
			} else {
				log.warn("MBean with name " + objName.toString() + " already exists.  Will not re-register.");
			}
		} catch (Exception e) {
			log.error("Error registering " + name, e);
		}
	}

	/**
	 * Unlike register, removal goes to server directly. A bean that is not found is logged, and a
	 * malformed name propagates to the caller.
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
		adminService.addNotificationListener(name, listener, filter, handback);
		// The pair is recorded only after the add succeeds, so a failed add leaves nothing for
		// removeNotificationListener to match.
		listeners.add(Arrays.<Object>asList(name, listener));
	}

	/**
	 * A listener not added under this name through this instance is ignored without
	 * ListenerNotFoundException. Tracking is by name and listener, so a listener added under several
	 * names stays tracked for the others when removed from one.
	 */
	public void removeNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback)
			throws ListenerNotFoundException, InstanceNotFoundException {
		// Arrays.asList lists compare by element, so this fresh list matches the one stored by
		// addNotificationListener for the same name and listener.
		final List<Object> tracked = Arrays.<Object>asList(name, listener);
		if (listeners.contains(tracked)) {
			try {
				adminService.removeNotificationListener(name, listener, filter, handback);
			} catch (NullPointerException e) {
				// When the filtered removal throws NullPointerException, the extended call removes
				// by name and listener alone, ignoring the filter and handback.
				adminService.removeNotificationListenerExtended(name, listener);
			}
			// This line is reached after either removal path. If one of them throws a JMX
			// exception, the pair stays tracked and a later call can retry.
			listeners.remove(tracked);
		}
	}

	public Set<ObjectName> lookupByType(Class<?> mbeanClass) {
		return lookupByType(mbeanClass.getSimpleName());
	}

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
