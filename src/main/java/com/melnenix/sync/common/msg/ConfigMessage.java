package com.melnenix.sync.common.msg;

import com.melnenix.msgbus.msg.AbstractMessage;
import com.melnenix.sync.common.config.HttpSyncClientConfig;

/**
 * The message a remote client registers with; its body is the client's configuration.
 */
public class ConfigMessage extends AbstractMessage<HttpSyncClientConfig> {
    private static final long serialVersionUID = 1L;

    public ConfigMessage() {
    }
}
