/*
 * Bridges DsfTxSynchronization callbacks to Spring's TransactionSynchronizationManager, whose
 * registrations and bound resources belong to the current thread. A name, when given, is bound as
 * a resource so getSynchronization can find the sync until completion unbinds it.
 */
package com.melnenix.sync.server.cache;

import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Spring synchronization registry.
 * See: org.springframework.transaction.support.TransactionSynchronizationManager
 *
 */
public class SpringSynchronizationRegistry implements DsfTransactionSynchronizationRegistry {

	/** {@inheritDoc} */
	public void registerSynchronization(DsfTxSynchronization sync) {
		this.registerSynchronization(sync,null);
	}

	/** {@inheritDoc} */
	public void registerSynchronization(final DsfTxSynchronization sync, final String name) {
		// Spring rejects this call when synchronization is not active on the thread.
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
			public void afterCommit() {
				sync.afterCommit();
			}
			public void afterCompletion(int status) {
				try {
					// Runs on both commit and rollback; the finally step still unbinds the name if
					// it throws.
					sync.afterComplete();
				} finally {
					if (name != null) {
						TransactionSynchronizationManager.unbindResourceIfPossible(name);
					}
				}
			}
			public void beforeCommit(boolean readOnly) {
				sync.beforeCommit();
			}
			public void beforeCompletion() {
				// noop
			}
			public void flush() {
				// noop
			}
			public void resume() {
				// noop
			}
			public void suspend() {
				// noop
			}
		});
		if (name != null) {
			// Spring rejects binding a name already bound on this thread.
			TransactionSynchronizationManager.bindResource(name,sync);
		}
	}

	/** {@inheritDoc} */
	public boolean isTransactional() {
		return TransactionSynchronizationManager.isActualTransactionActive();
	}
	
	@Override
	public DsfTxSynchronization getSynchronization(String name) {
		// Gives null when nothing is bound under the name.
		return (DsfTxSynchronization)TransactionSynchronizationManager.getResource(name);
	}
}
