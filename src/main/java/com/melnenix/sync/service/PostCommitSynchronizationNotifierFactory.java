package com.melnenix.sync.service;

import com.melnenix.sync.common.SynchronizationServiceRuntimeException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Creates a post-commit synchronization observer for message queue
 * notification using the provided implementation.  Used so that an
 * implementor's choice of notifier can be set via configuration at runtime.
 * 
 */
public class PostCommitSynchronizationNotifierFactory {

    /** Current implementation class */
    private Class<PostCommitSynchronizationNotifier> implClass;

    /**
     * The constructor used for instanciation reflectively.  This constructor
     * should take a single {@link SynchronizationService} as an argument.
     */
    private Constructor<PostCommitSynchronizationNotifier> notifierConst;

    /**
     * Constructor
     * 
     * @param implClass
     *            {@link PostCommitSynchronizationNotifier} implementation
     *            class
     * @throws NullPointerException
     *            if the argument is null
     * @throws SynchronizationServiceRuntimeException
     *            if the provided notifier implementation does not provide the
     *            appropriate constructor
     */
    public PostCommitSynchronizationNotifierFactory(Class<PostCommitSynchronizationNotifier> implClass) {
        // The constructor is resolved immediately, so a class lacking the required constructor
        // fails at configuration time rather than on the first getNotifier call.
        setNotifierImplementationClass(implClass);
    }

    /**
     * Constructor
     * 
     * @param implClassName
     *            The fully qualified name of the
     *            {@link PostCommitSynchronizationNotifier} implementation class
     * @throws ClassNotFoundException
     *             If the provided class name was not found
     * @throws SynchronizationServiceRuntimeException
     *             If the class named by the provided implementation class name
     *             does not provide the appropriate constructor
     * @see #setNotifierImplementationClass(Class)
     */
    @SuppressWarnings("unchecked")
    public PostCommitSynchronizationNotifierFactory(String implClassName) throws ClassNotFoundException {
        // This cast is unchecked. The only requirement enforced is a public constructor taking a
        // SynchronizationService.
        this((Class<PostCommitSynchronizationNotifier>) Class.forName(implClassName));
    }

    /** No-arg constructor */
    public PostCommitSynchronizationNotifierFactory() {
        // do nothing
    }

    /**
     * Sets the current implementation
     * 
     * @param implClass
     *            The class of the current implementation
     * @throws NullPointerException
     *            if the argument is null
     * @throws SynchronizationServiceRuntimeException
     *            if the provided notifier implementation does not provide the
     *            appropriate constructor
     */
    public void setNotifierImplementationClass(Class<PostCommitSynchronizationNotifier> implClass) {
        this.implClass = implClass;

        try {
            // getConstructor finds only public constructors whose declared parameter type is
            // exactly SynchronizationService. A constructor declared with a subtype is not found.
            notifierConst = this.implClass.getConstructor(SynchronizationService.class);
        }
        catch (SecurityException e) {
            throw new SynchronizationServiceRuntimeException("Constructor not accessible!", e);
        }
        catch (NoSuchMethodException e) {
            throw new SynchronizationServiceRuntimeException("Constructor not found!", e);
        }
    }

    /**
     * Sets the current implementation class name
     * 
     * @param implClassName
     *            The fully qualified name of the implementation class
     * @throws ClassNotFoundException
     *             If the provided class name was not found
     * @throws SynchronizationServiceRuntimeException
     *             If the class named by the provided implementation class name
     *             does not provide the appropriate constructor
     */
    @SuppressWarnings("unchecked")
    public void setNotifierImplementationClassName(String implClassName) throws ClassNotFoundException {
        // This behaves the same as the String constructor and can be used to switch
        // implementations after construction.
        this.setNotifierImplementationClass((Class<PostCommitSynchronizationNotifier>) Class.forName(implClassName));
    }

    /**
     * Returns a queue-notifier for the given {@link SynchronizationService}
     * instance.  This instance must be bound to an active transaction via a
     * call to {@link PostCommitSynchronizationNotifier#bindToCurrentTransaction()} before the
     * notifications will occur.
     * 
     * @param ss
     *            The {@link SynchronizationService} that will receive queue
     *            notifications
     * @return An initialized Notifier for the given synchronization service
     */
    @SuppressWarnings("unchecked")
    public PostCommitSynchronizationNotifier getNotifier(SynchronizationService<?> ss) {
        try {
            // A new notifier is built on every call. A factory created with the no-arg constructor
            // must be given a class first, because notifierConst is still null. An exception
            // thrown inside the implementation's constructor arrives wrapped as
            // InvocationTargetException.
            return this.notifierConst.newInstance(ss);
        }
        catch (IllegalArgumentException e) {
            throw new SynchronizationServiceRuntimeException("Could not build notifier!", e);
        }
        catch (InstantiationException e) {
            throw new SynchronizationServiceRuntimeException("Could not build notifier!", e);
        }
        catch (IllegalAccessException e) {
            throw new SynchronizationServiceRuntimeException("Could not build notifier!", e);
        }
        catch (InvocationTargetException e) {
            throw new SynchronizationServiceRuntimeException("Could not build notifier!", e);
        }
    }

}
