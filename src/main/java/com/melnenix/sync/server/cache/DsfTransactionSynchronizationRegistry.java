package com.melnenix.sync.server.cache;

/**
 * DSF version of the {@link javax.transaction.TransactionSynchronizationRegistry}.
 */
public interface DsfTransactionSynchronizationRegistry
{
    /**
     * Registers a synchronization callback
     * for the current transaction.
     * <p>
     * The container invokes beforeCompletion, afterCompletion
     * methods on the registered synchronization object.
     * @param sync the synchronization instance to register.
     * @throws IllegalStateException If an invocation of the after_completion
     * callback method on an instance of Synchronization previously
     * registered with the current transaction is in progress.
     */
    public void registerSynchronization(DsfTxSynchronization sync);
    
    /**
     * Registers a synchronization callback
     * for the current transaction.
     * <p>
     * The container invokes beforeCompletion, afterCompletion
     * methods on the registered synchronization object.
     * @param sync the synchronization instance to register.
     * @param name the string identifier for the object.  This value
     * is only used for debugging.
     * @throws IllegalStateException If an invocation of the after_completion
     * callback method on an instance of Synchronization previously
     * registered with the current transaction is in progress.
     */
    public void registerSynchronization(DsfTxSynchronization sync, String name);
    
    /**
     * Returns true if there is an active transaction.
     * @return It returns true if the current thread is
     * active in a transaction.
     */
    public boolean isTransactional();
    
    /**
     * Gets the synchronization callback
     * registered with the current transaction.
     * @param name the name for which to retrieve a synchronization callback instance.
     * @return It returns null if no such callback has been registered with the current
     * transaction.
     */
    public DsfTxSynchronization getSynchronization(String name);
}
