package com.melnenix.sync.server.cache;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * This class wraps up another {@link DsfTransactionSynchronizationRegistry
 * DsfTransactionSynchronizationRegistry} and registers a single forwarding
 * DsfTxSynchronizationProxy with it, which passes the transaction callbacks on to
 * every DsfTxSynchronization registered through this interceptor, in the order
 * given by {@link DsfTxSynchronization#getOrder() getOrder}.
 */
public class TransactionSynchronizationRegistryInterceptor implements DsfTransactionSynchronizationRegistry {

    /**
     * The underlying DsfTransactionSynchronizationRegistry
     */
    private final DsfTransactionSynchronizationRegistry txReg;

    /**
     * The transaction synchronization name to be used when registering a 
     * DsfTxSynchronizationProxy
     */
    private static final String TX_SYNC_NAME = DsfTxSynchronizationProxy.class.getSimpleName();

    
    /**
     * Comparator for prioritizing registered DsfTxSynchronization
     * implementations by ascending order value
     */
    private static final Comparator<DsfTxSynchronization> SYNC_COMPARATOR = new Comparator<DsfTxSynchronization>() {
        @Override
        public int compare(DsfTxSynchronization s1, DsfTxSynchronization s2) {
            int o1 = s1.getOrder();
            int o2 = s2.getOrder();
            // Compared explicitly rather than by subtraction, which could overflow:
            // Integer.MIN_VALUE - 1 wraps to Integer.MAX_VALUE and would order the values the
            // wrong way round.
            return o1 < o2 ? -1 : (o1 > o2) ? 1 : 0;
        }
    };

    /**
     * Constructor for the TransactionSynchronizationRegistryInterceptor.
     * 
     * @param txReg The underlying DsfTransactionSynchronizationRegistry.
     * @throws IllegalStateException if the underlying DsfTransactionSynchronizationRegistry
     * is itself an instance of a TransactionSynchronizationRegistryInterceptor.
     */
    public TransactionSynchronizationRegistryInterceptor(DsfTransactionSynchronizationRegistry txReg) {
        // Nesting is refused, so the proxy is always registered directly with a registry that is
        // not an interceptor.
        if (txReg instanceof TransactionSynchronizationRegistryInterceptor) {
            throw new IllegalStateException("Underlying registry cannot be another " + getClass().getSimpleName());
        }
        this.txReg = txReg;
    }
    
    /**
     * Retrieve the current proxy for DsfTxSynchronization instances.  The proxy is registered by the 
     * simple name of the proxy class.  If an existing synchronization with the given name is
     * already registered, it is returned.  If it is missing, then a new 
     * DsfTxSynchronizationProxy is created, added to the underlying DsfTransactionSynchronizationRegistry
     * and returned.
     * 
     * @return The {@link DsfTxSynchronizationProxy} registered with the underlying DsfTransactionSynchronizationRegistry.
     */
    private DsfTxSynchronizationProxy getProxy() {
        // The proxy is not kept in a field. It is fetched from the underlying registry on every
        // call, so it lives as long as that registry keeps the name. Anything else registered
        // under this name fails the cast with ClassCastException.
        DsfTxSynchronizationProxy proxy = (DsfTxSynchronizationProxy) txReg.getSynchronization(TX_SYNC_NAME);
        if (proxy == null) {
            proxy = new DsfTxSynchronizationProxy();
            txReg.registerSynchronization(proxy, TX_SYNC_NAME);
        }

        return proxy;
    }

    /**
     * This is the instance of a DsfTxSynchronization that was actually registered with the 
     * underlying DsfTransactionSynchronizationRegistry.  Its lifecycle callbacks are invoked
     * to forward to each of the DsfTxSynchronization instances added
     * to the backing queue.  The queue is initialized to use the 
     * {@link TransactionSynchronizationRegistryInterceptor#SYNC_COMPARATOR transactionSynchronization sort order}
     *  defined by its parent TransactionSynchronizationRegistryInterceptor.
     */
    private class DsfTxSynchronizationProxy implements DsfTxSynchronization {
        /**
         * The capacity of 4 is only a sizing hint. Order comes from SYNC_COMPARATOR, and remove()
         * yields the lowest getOrder first.
         */
        private Queue<DsfTxSynchronization> synchronizations = new PriorityQueue<DsfTxSynchronization>(4, SYNC_COMPARATOR);
        private final Map<String, DsfTxSynchronization> namedSynchronizations = new HashMap<String, DsfTxSynchronization>(4);
        private boolean beforeCommitExecuted = false;
        
        public void add(DsfTxSynchronization sync) {
            if (beforeCommitExecuted) {
                throw new IllegalStateException("Cannot add additional callbacks once beforeCommit has finished executing.");
            }
            
            synchronizations.add(sync);
        }
        
        public void add(DsfTxSynchronization sync, String name) {
            add(sync);
            // A repeated name replaces only the lookup entry. The earlier synchronization stays
            // queued and still receives every callback.
            namedSynchronizations.put(name, sync);
        }
        
        public DsfTxSynchronization get(String name) {
            return namedSynchronizations.get(name);
        }

        @Override
        /**
         * Forward a beforeCommit to each registered DsfTxSynchronization in priority order.
         * Each synchronization is taken from the current queue and, once its beforeCommit
         * has run, put into a new PriorityQueue using the same ordering.  When the source
         * queue is empty, it is replaced with the newly created queue, and no further
         * synchronizations may be added.
         */
        public void beforeCommit() {
            // Draining with remove() gives ascending getOrder. Each drained synchronization is put
            // into a fresh queue so the later callbacks can still reach it.
            Queue<DsfTxSynchronization> newSynchronizations = new PriorityQueue<DsfTxSynchronization>(4, SYNC_COMPARATOR);
            while (!synchronizations.isEmpty()) {
                DsfTxSynchronization sync = synchronizations.remove();
                newSynchronizations.add(sync);
                // If this throws, the loop stops and beforeCommitExecuted stays false. The ones
                // already run and this one rejoin the ones not yet run in synchronizations, so the
                // later callbacks still reach them all.
                try {
                    sync.beforeCommit();
                } catch (RuntimeException e) {
                    synchronizations.addAll(newSynchronizations);
                    throw e;
                }
                // A synchronization added from inside another's beforeCommit goes into the queue
                // being drained, because the flag is still false, so it gets its beforeCommit in
                // this same loop.
            }
            this.synchronizations = newSynchronizations;
            beforeCommitExecuted = true;
        }

        @Override
        /**
         * Forward an afterCommit to each registered DsfTxSynchronization
         */
        public void afterCommit() {
            // Null when beforeCompletion ran without a completed beforeCommit. Nothing is
            // forwarded then.
            if (synchronizations != null) {
                for (DsfTxSynchronization sync : synchronizations) {
                    sync.afterCommit();
                }
            }
            
        }

        @Override
        
        /**
         * Forward an afterComplete to each registered DsfTxSynchronization
         */
        public void afterComplete() {
            if (synchronizations != null) {
                for (DsfTxSynchronization sync : synchronizations) {
                    sync.afterComplete();
                }
            }
        }

        @Override
        /**
         * If beforeCommit has run, forward the beforeCompletion callback to all registered
         * DsfTxSynchronizations.  Otherwise the internal reference to the queue is dropped,
         * so that no later callback is forwarded.
         */
        public void beforeCompletion() {
            if (beforeCommitExecuted) {

                for (DsfTxSynchronization sync : synchronizations) {
                    sync.beforeCompletion();
                }
            } else {
              synchronizations = null;
            }
        }

        @Override
        public int getOrder() {
            // The lowest possible value, so under SYNC_COMPARATOR no DsfTxSynchronization can
            // order before the proxy.
            return Integer.MIN_VALUE;
        }
    }

    @Override
    /**
     * Register the given synchronization as a DsfTxSynchronization interested in
     * transaction lifecycle callbacks.
     * 
     * @param sync The DsfTxSynchronization to add
     * @throws IllegalStateException if the user adds a synchronization after
     * {@link DsfTxSynchronizationProxy#beforeCommit()} has completed.
     */
    public void registerSynchronization(DsfTxSynchronization sync) {
        getProxy().add(sync);
    }
    
    @Override
    /**
     * Register the given synchronization under the given name, so that it can later
     * be looked up with {@link #getSynchronization(String)}.
     * 
     * @param sync The DsfTxSynchronization to add
     * @param name The name the given synchronization will be registered under
     * @throws IllegalStateException if the user adds a synchronization after
     * {@link DsfTxSynchronizationProxy#beforeCommit()} has completed.
     */
    public void registerSynchronization(DsfTxSynchronization sync, String name) {
        getProxy().add(sync, name);
    }
    
    @Override
    public boolean isTransactional() {
        return txReg.isTransactional();
    }
    
    @Override
    /**
     * Look up a synchronization registered under the given name.
     * 
     * @param name The name the synchronization was registered under
     * @return The registered DsfTxSynchronization, or <code>null</code> if none was registered under that name
     */
    public DsfTxSynchronization getSynchronization(String name) {
       // Even a lookup creates and registers the proxy if the underlying registry has none yet.
       return getProxy().get(name);
    }
}
