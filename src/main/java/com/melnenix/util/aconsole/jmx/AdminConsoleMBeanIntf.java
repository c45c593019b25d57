package com.melnenix.util.aconsole.jmx;

/**
 * An MBean that the admin console registers; its name is the "name" key of its ObjectName.
 */
public interface AdminConsoleMBeanIntf {

    /**
     * @return the name of this MBean, unique among the MBeans of its class
     */
    String getName();
}
