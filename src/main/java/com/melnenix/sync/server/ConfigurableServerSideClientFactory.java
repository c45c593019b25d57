/*
 * Builds a message handler for a client config and one of its sync targets, and tears such a
 * handler down again through destroy.
 */
package com.melnenix.sync.server;

import com.melnenix.msgbus.intf.MessageHandler;
import com.melnenix.sync.common.config.SyncTargetInfo;
import com.melnenix.sync.common.msg.DtoMessage;

public interface ConfigurableServerSideClientFactory  {
    MessageHandler<DtoMessage<?>> configure(ClientConfig config, SyncTargetInfo syncTargetInfo);
    void destroy(MessageHandler<DtoMessage<?>> handler);
}
