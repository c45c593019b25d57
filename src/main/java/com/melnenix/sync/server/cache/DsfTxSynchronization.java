package com.melnenix.sync.server.cache;

/**
 * Mimics a {@link javax.transaction.Synchronization}.
 */
public interface DsfTxSynchronization
{
    /**
     * The lowest possible integer, giving the highest priority.
     */
    public static final int HIGHEST_PRIORITY = Integer.MIN_VALUE;
    
    /**
     * The highest possible integer, giving the lowest priority.
     */
    public static final int LOWEST_PRIORITY = Integer.MAX_VALUE;
    
    /**
     * Called before commit, when the transaction manager is committing 
     * the transaction.
     */
    public void beforeCommit();
    
    /**
     * Called after commit, when the transaction has committed.
     */
    public void afterCommit();
    
    /**
     * Called after the transaction has completed.
     */
    public void afterComplete();
    
    /**
     * Called before the transaction completes.
     */
    public void beforeCompletion();
    
    /**
     * The order to invoke the interceptors, lower values having precedence.
     * @return an integer representing the precedence of this interceptor.
     * @see #HIGHEST_PRIORITY
     * @see #LOWEST_PRIORITY
     */
    public int getOrder();
}
