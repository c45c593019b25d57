package com.melnenix.sync.server.cache;

import com.melnenix.sync.common.SynchronizationServiceRuntimeException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * JTA Synchronization Registry, on the TransactionManager found under the JNDI name.
 * This implementation simulates a TransactionSynchronizationRegistry.
 * 
 */
public class JtaSynchronizationRegistry implements
DsfTransactionSynchronizationRegistry {

	
	private Context ctx = null;
	private Hashtable<?,?> env = null;
	private TransactionManager tm = null;
	private String jndiName = "java:comp/TransactionManager";

	/** {@inheritDoc} */
	public void registerSynchronization(DsfTxSynchronization sync) {
		this.registerSynchronization(sync, null);
	}

	/** {@inheritDoc} */
	public void registerSynchronization(final DsfTxSynchronization sync, final String name) {
		if (this.isTransactional()) {
			try {
				final Transaction tx = this.tm.getTransaction();
				Synchronization txSync = new Synchronization() {
					@Override
					public void afterCompletion(int status) {
						try {
							if (status == Status.STATUS_COMMITTED) {
								sync.afterCommit();
							}
							sync.afterComplete();
						} finally {
							// This removes the calling thread's whole name map, not just this
							// name's entry. The map is re-created empty on the next get().
							synchronizationMapping.remove();
						}
					}
					@Override
					public void beforeCompletion() {
						try {
							// beforeCommit runs only while the status is active or committing. A
							// SystemException from the status check is rethrown unchecked.
							switch (tx.getStatus()) {
							case Status.STATUS_ACTIVE:
							case Status.STATUS_COMMITTING:
								sync.beforeCommit();
							default:
								// noop
							}
						} catch (SystemException e) {
							throw new RuntimeException(e);
						}
					}
				};
				// The name mapping is kept per thread, so it is visible only to code running on
				// the registering thread.
				if (name != null) {
					Map<String,DsfTxSynchronization> mapping = synchronizationMapping.get();
					mapping.put(name, sync);
				}
				tx.registerSynchronization(txSync);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return;
	}

	/** {@inheritDoc} */
	public boolean isTransactional() {
		// The lookup runs lazily and only while tm is null. Once found, the transaction manager is
		// reused on every later call, and it gives the calling thread's current transaction.
		if (this.tm == null) {
			try {
				this.lookup();
			} catch (NamingException e) {
				throw new SynchronizationServiceRuntimeException("Unable to lookup Transaction", e);
			}
		}
		try {
			// Only STATUS_ACTIVE counts. A transaction that is marked for rollback, committing or
			// completed is reported as not transactional.
			return this.tm != null && this.tm.getStatus() == Status.STATUS_ACTIVE; 
		} catch (SystemException e) {
			throw new RuntimeException(e);
		}
	}

	private void lookup() throws NamingException {
		if (this.ctx == null) {
			this.ctx = (this.env == null) ? new InitialContext() : new InitialContext(this.env);
		}
		this.tm = (TransactionManager)this.ctx.lookup(this.jndiName);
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
	 * @param jndiName The JNDI name of the TransactionManager to use.
	 */
	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	/**
	 * initialValue gives each thread its own empty HashMap on first access. No map is shared
	 * across threads.
	 */
	private final ThreadLocal<Map<String,DsfTxSynchronization>> synchronizationMapping = new ThreadLocal<Map<String,DsfTxSynchronization>>() {
		protected Map<String,DsfTxSynchronization> initialValue() {
			return new HashMap<String,DsfTxSynchronization>();
		}
	};

	@Override
	public DsfTxSynchronization getSynchronization(String syncName) {
		return synchronizationMapping.get().get(syncName);
	}
}
