package com.melnenix.sync.server.monitor.jmx.notifications;

import com.melnenix.sync.server.AbstractMessageTransmitterMBean;

import javax.management.Notification;

/**
 * This class represents notifications related to MessageTransmitters.
 * The following is an example of how to access the MessageTransmitterNotification
 * from a NotificationListener:
 * 
 * <pre>
 * MessageTransmitterNotification msgTransmitterNotification = (MessageTransmitterNotification)notification;
 * </pre>
 */
@NotificationDescription(description = "This notification is sent to indicate the state of a MessageTransmitter thread.")
public final class MessageTransmitterNotification extends Notification {

  private static final long serialVersionUID = 1L;
  
  /**
   * These strings are the Notification type values that listeners compare with equals, so senders
   * and listeners must use the same strings.
   */
  public enum MessageTransmitterNotificationType {
    STARTED("com.melnenix.sync.messagetransmitter.started"),
    UNEXPECTED_SHUTDOWN("com.melnenix.sync.messagetransmitter.unexpected_shutdown"),
    SERVER_SHUTDOWN("com.melnenix.sync.messagetransmitter.server_shutdown"),
    NORMAL_SHUTDOWN("com.melnenix.sync.messagetransmitter.normal_shutdown"),
    DTO_LOOKUP_FAILED("com.melnenix.sync.messagetransmitter.dto_lookup_failed"),
    PAUSED("com.melnenix.sync.messagetransmitter.paused"),
    SYNC_FAILED("com.melnenix.sync.messagetransmitter.sync_failed");
    
    private final String type;
    
    MessageTransmitterNotificationType(String type){
      this.type = type;
    }
    
    public String getType(){
      return this.type;
    }
  }
  
  /**
   * Creates a MessageTransmitterNotification of the given type, timestamped
   * with the current time.
   * @param type one of the MessageTransmitterNotificationTypes
   * @param source the transmitter that issued the notification
   * @param sequenceNumber the sequence number of the notification
   * @param message an optional message describing the notification
   * @return the new MessageTransmitterNotification
   */
  public static MessageTransmitterNotification createNotification(MessageTransmitterNotificationType type,
      AbstractMessageTransmitterMBean source, long sequenceNumber, String message){
    // The timestamp is always the creation time; callers cannot supply their own.
    return new MessageTransmitterNotification(
        type.getType(),
        source,
        sequenceNumber,
        System.currentTimeMillis(),
        message);
  }

  /**
   * Constructor
   * @param type one of the MessageTransmitterNotificationTypes
   * @param source the transmitter that sent the notification
   * @param sequence sequence id of notification...this is a transmitter specific id
   * @param timeStamp starting timestamp of notification
   * @param message optional message that can accompany notification
   */
  private MessageTransmitterNotification(String type, Object source, long sequence,
      long timeStamp, String message) {
    
    // The constructor is private, so instances are built only through createNotification.
    super(type, source, sequence, timeStamp, message);
    
  }

}
