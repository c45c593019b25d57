package com.melnenix.sync.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that wraps a transaction so we can notify the
 * {@link SynchronizationService} only after a change has been committed.
 * 
 */
public abstract class PostCommitSynchronizationNotifier {

    /** The synchronization service whose doNotification method we are bound to */
    private final SynchronizationService<?> callback;

    /** Class logger */
    private static final Logger LOG = LoggerFactory.getLogger(PostCommitSynchronizationNotifier.class);

    /**
     * Constructor initializing the synchronization service
     * 
     * @param callback
     *            The synchronization service whose notification method we will
     *            be invoking after commit
     */
    public PostCommitSynchronizationNotifier(SynchronizationService<?> callback) {
        // The callback is not checked here. A null callback fails only when a notification is
        // attempted.
        this.callback = callback;
    }

    /** Private constructor disallowing no-arg */
    @SuppressWarnings("unused")
    private PostCommitSynchronizationNotifier() {
        this.callback = null;
    }

    /**
     * Bind this notifier to the current transaction using the mechanism provided
     * by the implementing method
     */
    public abstract void bindToCurrentTransaction();

    /**
     * Notify the queue of a change
     */
    public final void afterSuccessfulCompletion() {
        // A RuntimeException is logged and swallowed, so a failed notification does not
        // propagate out of the transaction completion callback.
        try {
            this.callback.doNotification();
        }
        catch (RuntimeException e) {
            LOG.error("Queue notification of " + 
                SynchronizationService.class.getSimpleName() + " [" + callback.getClass().getName() + 
                "] failed.  Sync may be delayed.", e);
        }
    }    

}
