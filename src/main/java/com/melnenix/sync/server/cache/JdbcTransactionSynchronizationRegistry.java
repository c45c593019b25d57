package com.melnenix.sync.server.cache;

/**
 * Connection Synchronization Registry
 *
 */
public class JdbcTransactionSynchronizationRegistry {
}
