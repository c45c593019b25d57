package com.melnenix.sync.server.cache;

/**
 * A Synchronization is a callback delivered when a transaction is committed or rolled back.
 *
 */
@Deprecated
public interface TransactionSynchronizationRegistry extends DsfTransactionSynchronizationRegistry {}
