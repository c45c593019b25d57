package com.melnenix.sync.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Spring implementation of {@link PostCommitSynchronizationNotifier}.  Used to
 * notify the queue of a change once the current transaction has been committed.
 * If there is not an active transaction at the time of binding, the
 * notification will occur when {@link #bindToCurrentTransaction()} is called.
 * 
 */
public class SpringPostCommitSynchronizationNotifier extends PostCommitSynchronizationNotifier implements TransactionSynchronization {

    /** Logger */
    private static final Logger LOG = LoggerFactory.getLogger(SpringPostCommitSynchronizationNotifier.class);

    /**
     * Constructor
     * 
     * @param callback
     *            Synchronization service instance
     */
    public SpringPostCommitSynchronizationNotifier(SynchronizationService<?> callback) {
        super(callback);
    }

    /** {@inheritDoc} */
    @Override
    public void bindToCurrentTransaction() {
        try {
            // Spring throws IllegalStateException when transaction synchronization is not active.
            // In that case the queue is notified right away, because no commit is expected to
            // follow.
            TransactionSynchronizationManager.registerSynchronization(this);
        }
        catch (IllegalStateException ise) {
            LOG.warn("Caught " + IllegalStateException.class.getSimpleName() + " while binding to transaction.  Synchronization is not active.  Will notify queue now.",
                    LOG.isDebugEnabled() ? ise : null);
            this.afterSuccessfulCompletion();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void afterCommit() {
        // no op
    }

    /** {@inheritDoc} */
    @Override
    public void afterCompletion(int status) {
        // Notification is sent here rather than in afterCommit, and only for a commit. A rollback
        // or an unknown outcome drops it.
        if (status == STATUS_COMMITTED) {
            super.afterSuccessfulCompletion();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void beforeCommit(boolean status) {
        // no op
    }

    /** {@inheritDoc} */
    @Override
    public void beforeCompletion() {
        // no op
    }

    /** {@inheritDoc} */
    @Override
    public void flush() {
        // no op
    }

    /** {@inheritDoc} */
    @Override
    public void resume() {
        // no op
    }

    /** {@inheritDoc} */
    @Override
    public void suspend() {
        // no op
    }

}
