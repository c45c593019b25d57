/*
 * JMX management interface for a transmitter: it exposes the result counters and status flags,
 * lets an operator pause, wake, start or stop it, and tunes pause time, transient error limit and
 * DTO prefetch.
 */
package com.melnenix.sync.server;

import com.melnenix.util.aconsole.jmx.AdminConsoleMBeanIntf;

public interface AbstractMessageTransmitterMBean extends AdminConsoleMBeanIntf
{
	public abstract long getCountFailed();

	public abstract long getCountPendingResponses();

	public abstract long getCountSynced();

	public abstract long getCountUnknown();
	
	public abstract String getDestination();

	public abstract int getMaxTransientErrors();
	
	public abstract long getPauseTime();
	
	public abstract boolean isAutoRestart();

	public abstract boolean isPaused();
	
	public abstract boolean isRunning();

	public abstract boolean isShutdownUnexpected();
	
	public abstract void pause();
	
	public abstract void setMaxTransientErrors(int maxTransientErrors);
	
	public abstract void setPauseTime(long pauseTime);
	
	public abstract void start();
	
	/**
	 * AbstractMessageTransmitter implements this as a non-blocking stop(false).
	 */
	public abstract void stop();

	public abstract void wakeUp();
	
	/**
	 * AbstractMessageTransmitter does not implement ping, so each concrete subclass must provide
	 * it.
	 */
	public abstract boolean ping();
	
	public abstract boolean isDoDtoPrefetch();
	
	public abstract void setDoDtoPrefetch(boolean doDtoPrefetch);
	
	public abstract long getPrefetches();
}
