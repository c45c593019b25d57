package com.melnenix.sync.service;

/**
 * Exception class for checked synchronization exceptions.
 * 
 */
public class SynchronizationException extends Exception {
  /** svuid */
  private static final long serialVersionUID = 1L;

  /**
   * Construct 
   * @param msg Exception message
   * @param t Throwable
   */
  public SynchronizationException(String msg, Throwable t) {
    // Keeps both the message and the cause, so the underlying failure stays in the stack trace.
    super(msg, t);
  }
}
