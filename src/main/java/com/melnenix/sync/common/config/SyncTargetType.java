package com.melnenix.sync.common.config;

/**
 * How a DTO is delivered to a client. Stored in the database by name.
 */
public enum SyncTargetType {
    /** A remote HTTP endpoint; the target name is the servlet path */
    SERVLET,
    /** A MessageHandler class, instantiated by its name */
    CLASS,
    /** A MessageHandler instance supplied in-process */
    INSTANCE,
    /** A MessageHandler made by the ConfigurableServerSideClientFactory */
    FACTORY_PROVIDED
}
