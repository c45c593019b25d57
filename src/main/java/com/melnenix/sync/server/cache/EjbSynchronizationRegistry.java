/*
 * Wraps each DsfTxSynchronization in a JTA interposed Synchronization on a
 * TransactionSynchronizationRegistry found by JNDI, and can bind it under a name for
 * getSynchronization to return. isTransactional looks the registry up lazily and caches it for
 * later calls.
 */
package com.melnenix.sync.server.cache;

import com.melnenix.sync.common.SynchronizationServiceRuntimeException;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.Synchronization;

/**
 *
 * JSR-907 Transaction Synchronization Registry provides a standard interface for listening to transaction events including beforeCommit, afterCommit, and afterCompletion. 
 * See: javax.transaction.TransactionSynchronizationRegistry
 *
 */
public class EjbSynchronizationRegistry implements
DsfTransactionSynchronizationRegistry {
	
	private Context ctx = null;
	private Hashtable<?,?> env = null;
	private javax.transaction.TransactionSynchronizationRegistry tx = null;
	private String jndiName = "java:comp/TransactionSynchronizationRegistry";

	/** {@inheritDoc} */
	public void registerSynchronization(DsfTxSynchronization sync) {
		this.registerSynchronization(sync, null);
	}

	/** {@inheritDoc} */
	public void registerSynchronization(final DsfTxSynchronization sync, final String name) {
		// Outside a transaction the sync is never registered and nothing is bound.
		if (this.isTransactional()) {
			try {
				tx.registerInterposedSynchronization(new Synchronization() {
					@Override
					public void afterCompletion(int status) {
						try {
							// afterCommit runs only on a committed outcome, while afterComplete
							// runs after rollback as well.
							if (status == Status.STATUS_COMMITTED) {
								sync.afterCommit();
							}
							sync.afterComplete();
						} finally {
							// Runs even if a callback throws, so the named resource is cleared
							// once the transaction ends.
							if (name != null) {
								tx.putResource(name, null);
							}
						}
					}
					@Override
					public void beforeCompletion() {
						// beforeCommit fires only for ACTIVE or COMMITTING; a transaction marked
						// rollback-only skips it.
						switch (tx.getTransactionStatus()) {
						case Status.STATUS_ACTIVE:
						case Status.STATUS_COMMITTING:
							sync.beforeCommit();
						default:
							// noop
						}
					}
				});
				// The name is bound only after registration succeeds.
				if (name != null) {
					tx.putResource(name,sync);
				}
			} catch (Exception e) {
				// Checked exceptions from the registry leave as unchecked ones.
				throw new RuntimeException(e);
			}
		}
		return;
	}

	/** {@inheritDoc} */
	public boolean isTransactional() {
		// The lookup repeats on each call until it yields a registry.
		if (this.tx == null) {
			try {
				this.lookup();
			} catch (NamingException e) {
				throw new SynchronizationServiceRuntimeException("Unable to lookup Transaction", e);
			}
		}
		// Any status but NO_TRANSACTION counts, including one marked for rollback.
		return (this.tx != null && this.tx.getTransactionStatus() != Status.STATUS_NO_TRANSACTION);
	}

	private void lookup() throws NamingException {
		if (this.ctx == null) {
			// The env is used only when no context was given through setContext.
			this.ctx = (this.env == null) ? new InitialContext() : new InitialContext(this.env);
		}
		this.tx = (javax.transaction.TransactionSynchronizationRegistry)this.ctx.lookup(this.jndiName);
		return;
	}

	/**
	 * 
	 * @param ctx The Context for this JNDI lookup.
	 */
	public void setContext(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * 
	 * @param env The InitialContext env for this JNDI lookup.
	 */
	public void setEnv(Hashtable<?,?> env) {
		this.env = env;
	}

	/**
	 * 
	 * @param jndiName The JNDI name of the TransactionSynchronizationRegistry to use.
	 */
	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	@Override
	public DsfTxSynchronization getSynchronization(String name) {
		// Returns null when no transaction is present.
		return (DsfTxSynchronization)(this.isTransactional() ? this.tx.getResource(name) : null);
	}
}
