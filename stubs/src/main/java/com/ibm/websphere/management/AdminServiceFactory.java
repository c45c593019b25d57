// Stand-in for WebSphere's com.ibm.websphere.management.AdminServiceFactory (not served by any registry).
// Outside WebSphere there is no admin service, so getAdminService() returns null unless the system
// property dsf.websphere.stub is "true"; then it returns a stand-in backed by the platform MBeanServer.
package com.ibm.websphere.management;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * Gives the server's {@link AdminService}.
 */
public class AdminServiceFactory {
    public static AdminService getAdminService() {
        return Boolean.getBoolean("dsf.websphere.stub") ? new PlatformAdminService() : null;
    }

    /**
     * An AdminService on the platform MBeanServer.
     */
    private static class PlatformAdminService implements AdminService, MBeanFactory {
        private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

        public MBeanFactory getMBeanFactory() {
            return this;
        }

        public MBeanServer getMBeanServer() {
            return server;
        }

        public boolean isRegistered(ObjectName name) {
            return server.isRegistered(name);
        }

        public ObjectInstance registerMBean(Object mbean, ObjectName name)
                throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
            return server.registerMBean(mbean, name);
        }

        public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback)
                throws InstanceNotFoundException {
            server.addNotificationListener(name, listener, filter, handback);
        }

        public void removeNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback)
                throws InstanceNotFoundException, ListenerNotFoundException {
            server.removeNotificationListener(name, listener, filter, handback);
        }

        public void removeNotificationListenerExtended(ObjectName name, NotificationListener listener)
                throws InstanceNotFoundException, ListenerNotFoundException {
            server.removeNotificationListener(name, listener);
        }
    }
}
