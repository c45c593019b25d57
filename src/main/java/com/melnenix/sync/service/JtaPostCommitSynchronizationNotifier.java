package com.melnenix.sync.service;

import com.melnenix.sync.common.SynchronizationServiceRuntimeException;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.TransactionSynchronizationRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JTA implementation of an {@link PostCommitSynchronizationNotifier}.  Because
 * of the complexity involved with looking up an instance of
 * {@link TransactionSynchronizationRegistry}, which may differ between
 * application servers, this implementation defers that instanciation as long as
 * possible.  This also allows the service to get an initialized Context when
 * the container has more fully started.
 * 
 */
public class JtaPostCommitSynchronizationNotifier extends PostCommitSynchronizationNotifier implements Synchronization {

    /** {@link Logger} utility */
    private static final Logger LOG = LoggerFactory.getLogger(JtaPostCommitSynchronizationNotifier.class);

    /** {@link Context} instance */
    private Context ctx = null;

    /** Environment properties to be used for lookups */
    private Hashtable<?, ?> env = null;

    /**
     * {@link TransactionSynchronizationRegistry} instance.
     */
    private TransactionSynchronizationRegistry reg = null;

    /** JNDI name to lookup the Transaction Registry */
    private String jndiName = "java:comp/TransactionSynchronizationRegistry";

    /**
     * Constructor
     * 
     * @param callback
     *            Synchronization service
     */
    public JtaPostCommitSynchronizationNotifier(SynchronizationService<?> callback) {
        super(callback);
    }

    /** {@inheritDoc} */
    @Override
    public void bindToCurrentTransaction() {
    	
    	// The registry is looked up lazily on the first bind, unless one was injected through the
    	// setter. If the lookup fails, reg stays null and the next call tries again.
    	if (reg == null){
    		try{
    			this.lookup();
    		} catch (NamingException e){
    			throw new SynchronizationServiceRuntimeException("Unable to lookup " +
			        "TransactionSynchronizationRegistry", e);
    		}
    	}


        // Only an active transaction accepts an interposed synchronization. Every other status,
        // including marked rollback, falls through to an immediate notification.
        int txStatus = reg.getTransactionStatus();

        if (txStatus == Status.STATUS_ACTIVE) {
            reg.registerInterposedSynchronization(this);
        } else {
            // The status text is used only in the warning below.
            String status = "Unknown";

            switch (txStatus) {
                case Status.STATUS_MARKED_ROLLBACK: {
                    status = "Marked Rollback";
                    break;
                }

                case Status.STATUS_PREPARED: {
                    status = "Prepared";
                    break;
                }

                case Status.STATUS_COMMITTED: {
                    status = "Committed";
                    break;
                }

                case Status.STATUS_ROLLEDBACK: {
                    status = "Rolled back";
                    break;
                }

                //unknown omitted
                case Status.STATUS_NO_TRANSACTION: {
                    status = "No transaction";
                    break;
                }

                case Status.STATUS_PREPARING: {
                    status = "Preparing";
                    break;
                }

                case Status.STATUS_COMMITTING: {
                    status = "Committing";
                    break;
                }

                case Status.STATUS_ROLLING_BACK: {
                    status = "Rolling back";
                    break;
                }

                default: {
                    status = "Unknown";
                    break;
                }
            }

            LOG.warn("Cannot bind to an inactive transaction for synchronization " +
                 "notification.  Transaction status is: " + status +
                 ".  Will notify queue now.");

            /* Not in an active transaction, so notify immediately */
            this.afterSuccessfulCompletion();
        }
    }

	/** {@inheritDoc} */
	@Override
	public void beforeCompletion() {
		/*
		  Nothing to do in here
		 */
	}

	/** {@inheritDoc} */
	@Override
	public void afterCompletion(int status) {
		// Notification happens only on commit. After a rollback or any other outcome nothing is
		// sent.
		if (status == Status.STATUS_COMMITTED){		
			this.afterSuccessfulCompletion();
		}
	}
	
	private void lookup() throws NamingException{
        // An injected or previously created context is reused. Otherwise env is used if it was
        // set, and a default InitialContext if it was not.
        if (ctx == null){
        	ctx = (env == null) ? new InitialContext() : 
        		new InitialContext(env);
        }     
        
		// If the JNDI name is bound to some other type, this cast fails.
		reg =  (TransactionSynchronizationRegistry) ctx.lookup(jndiName);
	}
	
	/**
	 * Set initialized {@link Context} instance
	 * 
	 * @param ctx
	 *            Initialized {@link Context} instance
	 */
	public void setContext(Context ctx){
		this.ctx = ctx;
	}
	
	/**
	 * Set environment properties to use if lookups need to be performed
	 * 
	 * @param env
	 *            Environment properties
	 */
	public void setEnv(Hashtable<?, ?> env){
		this.env = env;
	}
	
	/**
	 * Set initialized {@link TransactionSynchronizationRegistry} instance
	 * 
	 * @param reg
	 *            Initialized {@link TransactionSynchronizationRegistry}
	 */
	public void setTransactionSynchronizationRegistry(TransactionSynchronizationRegistry reg){
		this.reg = reg;
	}
	
	/**
	 * Set JNDI name to lookup TransactionSynchronizationRegistry, if necessary
	 * 
	 * @param jndiName
	 *            JNDI name to lookup the TransactionSynchronizationRegistry, if
	 *            necessary
	 */
	public void setJndiName(String jndiName){
		// The name is used only if the registry is still null, which means before the first bind
		// when nothing was injected.
		this.jndiName = jndiName;
	}
	

}
