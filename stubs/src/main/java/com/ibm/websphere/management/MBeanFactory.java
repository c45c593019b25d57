// Stand-in for WebSphere's com.ibm.websphere.management.MBeanFactory (not served by any registry).
package com.ibm.websphere.management;

import javax.management.MBeanServer;

/**
 * Gives the MBeanServer behind an {@link AdminService}.
 */
public interface MBeanFactory {
    MBeanServer getMBeanServer();
}
