package com.melnenix.sync.server.monitor.jmx.notifications;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A descriptor for notifications.  This can be used on any java.lang.Class
 * and is retained at runtime.
 */

@Target(value = ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface NotificationDescription {
    
    /**
     * A description of the MBeanNotificationInfo being implemented.
     */
    String description();

}
