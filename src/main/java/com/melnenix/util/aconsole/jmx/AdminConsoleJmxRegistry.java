package com.melnenix.util.aconsole.jmx;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared registry of admin console MBeans on the platform MBean server. Names take the form
 * AdminConsole:type=&lt;simple class name&gt;,name=&lt;getName()&gt;.
 */
public class AdminConsoleJmxRegistry {
    private static final String JMX_DOMAIN = "AdminConsole";
    private static final Logger log = LoggerFactory.getLogger(AdminConsoleJmxRegistry.class);
    private static final AdminConsoleJmxRegistry INSTANCE = new AdminConsoleJmxRegistry();

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    private AdminConsoleJmxRegistry() {
    }

    public static AdminConsoleJmxRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Never throws: a name already registered keeps the existing bean and is only warned about;
     * any other failure (bad name, non-compliant bean) is logged.
     */
    public void register(AdminConsoleMBeanIntf mbean) {
        try {
            ObjectName name = getObjectName(mbean);
            if (server.isRegistered(name)) {
                log.warn("MBean with name " + name + " already exists.  Will not re-register.");
                return;
            }
            server.registerMBean(mbean, name);
            log.info("Registered MBean " + name);
        } catch (Exception e) {
            log.error("Error registering MBean " + mbean, e);
        }
    }

    /**
     * A missing MBean is logged, not thrown.
     */
    public void deRegister(AdminConsoleMBeanIntf mbean) throws MalformedObjectNameException {
        ObjectName name = getObjectName(mbean);
        try {
            server.unregisterMBean(name);
        } catch (InstanceNotFoundException e) {
            log.error("Error unregistering MBean " + name, e);
        } catch (MBeanRegistrationException e) {
            log.error("Error unregistering MBean " + name, e);
        }
    }

    public ObjectName getObjectName(AdminConsoleMBeanIntf mbean) throws MalformedObjectNameException {
        return new ObjectName(JMX_DOMAIN + ":type=" + mbean.getClass().getSimpleName() + ",name=" + mbean.getName());
    }

    /**
     * @param type simple class name of the MBeans
     * @return the names of the registered MBeans of that type; empty if none or the type is not
     *         a valid key value
     */
    public Set<ObjectName> lookupByType(String type) {
        try {
            return server.queryNames(new ObjectName(JMX_DOMAIN + ":type=" + type + ",name=*"), null);
        } catch (MalformedObjectNameException e) {
            log.error("Invalid MBean type " + type, e);
            return Collections.emptySet();
        }
    }
}
