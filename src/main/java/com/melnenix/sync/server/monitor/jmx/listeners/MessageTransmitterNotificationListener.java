package com.melnenix.sync.server.monitor.jmx.listeners;

import com.melnenix.sync.server.AbstractMessageTransmitter;
import com.melnenix.sync.server.monitor.jmx.notifications.MessageTransmitterNotification.MessageTransmitterNotificationType;
import com.melnenix.sync.server.monitor.jmx.registry.DsfJmxRegistry;
import com.melnenix.sync.server.monitor.jmx.registry.DsfJmxRegistryFactory;

import java.util.Date;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a NotificationListener for MessageTransmitterNotificationTypes.  Once
 * MessageTransmitterNotificationListener objects are instantiated, a MessageTransmitter
 * can be added to its listeners via the addMessageTransmitter method.  The
 * MessageTransmitterNotificationListener automatically restarts any MessageTransmitter
 * it is listening to that issues an UNEXPECTED_SHUTDOWN, if that transmitter allows auto restart.
 */
public class MessageTransmitterNotificationListener implements NotificationListener {

  private static final Logger LOG = LoggerFactory.getLogger(MessageTransmitterNotificationListener.class);

  private boolean loggingEnabled = true;

  /**
   * In milliseconds; setRestartDelay accepts only positive values.
   */
  private long restartDelay = 5000;  //default is 5 sec

  public MessageTransmitterNotificationListener() {
	  super();
  }
  
  /**
   * This method registers this listener with the registry for the given
   * MessageTransmitter so that it receives notifications regarding the
   * MessageTransmitter.  In order to receive notifications regarding a
   * MessageTransmitter, you must call addMessageTransmitter on that
   * MessageTransmitter instance.
   * @param toListen the MessageTransmitter to add to listener's registration.
   */
  public void addMessageTransmitter(AbstractMessageTransmitter toListen) throws MalformedObjectNameException, InstanceNotFoundException {
	  DsfJmxRegistry registry = DsfJmxRegistryFactory.getInstance();
	  ObjectName name = registry.getObjectName(toListen);
	  // The transmitter is registered as the handback, so handleNotification receives it back and
	  // can restart it.
	  registry.addNotificationListener(name, this, null, toListen);
  }

  /**
   * This method can be used to remove MessageTransmitter objects so
   * that MessageTransmitterNotificationListener objects will no longer
   * receive notifications regarding the MessageTransmitter.
   * @param toRemove the MessageTransmitter to remove
   */
  public void removeMessageTransmitter(AbstractMessageTransmitter toRemove) throws MalformedObjectNameException, InstanceNotFoundException {
	  DsfJmxRegistry registry = DsfJmxRegistryFactory.getInstance();
	  ObjectName name = registry.getObjectName(toRemove);
	  try {
		  registry.removeNotificationListener(name, this, null, toRemove);
	  } catch (ListenerNotFoundException lnfe) {
		  // Removing a transmitter that is not registered is only printed, so it does not fail the
		  // caller.
		  lnfe.printStackTrace();
	  }
  }

  /**
   * This method handles any received notifications.  It will restart any MessageTransmitter
   * that issues an UNEXPECTED_SHUTDOWN if that transmitter allows auto restart.
   */
  public void handleNotification(Notification notification, Object handback) {
	  String receivedType = notification.getType();
	  // For example, "Received: com.melnenix.sync.messagetransmitter.started ".
	  String msgPrefix = new StringBuilder("Received: ").append(notification.getType()).append(" ").toString();
	  
	  if(MessageTransmitterNotificationType.STARTED.getType().equals(receivedType)){
		  if(loggingEnabled)
			  LOG.info(new StringBuilder(msgPrefix).append(notification.getMessage()).append(".").toString());
	  } else if(MessageTransmitterNotificationType.UNEXPECTED_SHUTDOWN.getType().equals(receivedType)){
		  // The handback must be the transmitter registered in addMessageTransmitter, or this cast
		  // throws ClassCastException.
		  AbstractMessageTransmitter transmitter = (AbstractMessageTransmitter)handback;
		  if(transmitter.isAutoRestart()) {
			  //restart the transmitter.
			  LOG.error(new StringBuilder(msgPrefix).append(notification.getMessage())
					  .append(".  Will restart the transmitter in ").append(restartDelay).append("ms.").toString());
			  // The lock is local, so nothing can notify it; the wait acts as a sleep of
			  // restartDelay ms on the notification thread.
			  Object lock = new Object();
			  synchronized(lock) {
				  try {
					  lock.wait(restartDelay);
				  } catch(InterruptedException ie) {
					  if(LOG.isDebugEnabled())
						  LOG.debug(new StringBuilder("Interrupted while waiting to restart MessageTransmitter ")
							  .append(transmitter.toString()).toString(), ie);
				  }
				  
				  // Runs even if the wait was interrupted, so an interrupt only shortens the
				  // delay.
				  transmitter.start();
			  }
		  } else {
			  LOG.error(new StringBuilder(msgPrefix).append(notification.getMessage())
					  .append(".  Will not restart the transmitter since isAutoRestart() returns false.").toString());
		  }
	  } else if(MessageTransmitterNotificationType.SERVER_SHUTDOWN.getType().equals(receivedType)){
		  if(loggingEnabled)
			  LOG.warn(new StringBuilder(msgPrefix).append(notification.getMessage())
				  .append(".  Server shutdown detected, so will not attempt to restart the transmitter.").toString());
	  } else if(MessageTransmitterNotificationType.NORMAL_SHUTDOWN.getType().equals(receivedType)) {
		  if(loggingEnabled)
			  LOG.info(new StringBuilder(msgPrefix).append(notification.getMessage()).toString());
	  } else if(MessageTransmitterNotificationType.PAUSED.getType().equals(receivedType)) {
		  if(loggingEnabled)
			  LOG.info(new StringBuilder(msgPrefix).append(notification.getMessage()).toString());
	  } else if(MessageTransmitterNotificationType.SYNC_FAILED.getType().equals(receivedType)) {
		  // Failures are logged whatever loggingEnabled is set to.
		  LOG.error(new StringBuilder(msgPrefix).append(notification.getMessage()).toString());
	  } else if(MessageTransmitterNotificationType.DTO_LOOKUP_FAILED.getType().equals(receivedType)) {
		  LOG.error(new StringBuilder(msgPrefix).append(notification.getMessage()).toString());
	  } else {
		  // Unknown types are always logged, with source, sequence and timestamp included to
		  // identify the sender.
		  LOG.warn(new StringBuilder("Unknown notification received.  type:").append(receivedType)
				  .append(" message:").append(notification.getMessage())
				  .append(" source:").append(notification.getSource().toString())
				  .append(" sequence:").append(notification.getSequenceNumber())
				  .append(" timestamp:").append(new Date(notification.getTimeStamp()).toString()).toString());
	  }
  }

  public void setLoggingEnabled(boolean loggingEnabled) {
    this.loggingEnabled = loggingEnabled;
  }

  public boolean isLoggingEnabled() {
    return this.loggingEnabled;
  }

  public void setRestartDelay(long wait) {
	  // Zero or negative values throw, unlike setPageSize in the table view, which ignores them.
	  if(wait > 0) {
		  this.restartDelay = wait;
	  } else throw new IllegalArgumentException("Specified wait time must be > 0.");
  }
}
