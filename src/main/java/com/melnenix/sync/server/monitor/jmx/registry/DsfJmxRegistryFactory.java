/*
 * Chooses one DsfJmxRegistry once, when the class is initialised, and hands that same instance to
 * every getInstance caller. The WebSphere registry is used only when its AdminService classes load
 * and the factory returns a non-null service. Otherwise the AdminConsole registry is used.
 */
package com.melnenix.sync.server.monitor.jmx.registry;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsfJmxRegistryFactory {
	private static final DsfJmxRegistry reg;

	static {
		boolean useWasRegistry = false;		
		try {
			// Both probes use reflection so this class loads even when the WebSphere classes are
			// absent. A missing class, a missing method or a failed invoke all land in the catch
			// and keep the default.
			Class.forName("com.ibm.websphere.management.AdminService");
			
			Class<?> adminServiceFactory = Class.forName("com.ibm.websphere.management.AdminServiceFactory");
			Method getAdminServiceMethod = adminServiceFactory.getDeclaredMethod("getAdminService");
			if (getAdminServiceMethod.invoke(null) != null) {
				useWasRegistry = true;
			}
		} catch (Exception e) {
			Logger LOG = LoggerFactory.getLogger(DsfJmxRegistryFactory.class);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Could not load WebSphere AdminService.  Will use default registry.", e);
			}
		}
		reg = useWasRegistry ? new WebSphereDsfJmxRegistry() : new AdminConsoleDsfJmxRegistry();
		LoggerFactory.getLogger(DsfJmxRegistryFactory.class).info("Using JMX Registry [" + reg.getClass().getSimpleName() + "]");
	}

	// Private constructor
	private DsfJmxRegistryFactory() {	
	}
	
	public static DsfJmxRegistry getInstance() {
		return reg;
	}
}
