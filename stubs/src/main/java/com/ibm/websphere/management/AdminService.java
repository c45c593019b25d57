// Stand-in for WebSphere's com.ibm.websphere.management.AdminService (not served by any registry),
// with only the members the project calls.
package com.ibm.websphere.management;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * The server's administrative service, mirroring the MBeanServer methods.
 */
public interface AdminService {
    MBeanFactory getMBeanFactory();

    boolean isRegistered(ObjectName name);

    ObjectInstance registerMBean(Object mbean, ObjectName name)
            throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException;

    void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback)
            throws InstanceNotFoundException;

    void removeNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback)
            throws InstanceNotFoundException, ListenerNotFoundException;

    void removeNotificationListenerExtended(ObjectName name, NotificationListener listener)
            throws InstanceNotFoundException, ListenerNotFoundException;
}
