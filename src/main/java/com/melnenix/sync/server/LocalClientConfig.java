/*
 * Builds the ClientConfig for a client that runs in the same process. Setters fill in its id,
 * version and message map. setDtoToHandlerMapping turns each entry into a SyncTargetInfo: handler
 * class names become CLASS targets, and handler objects become INSTANCE targets whose objects are
 * also kept in a separate map that callers read through getDtoHandlerInstances.
 */
package com.melnenix.sync.server;

import com.melnenix.msgbus.intf.MessageHandler;
import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.common.config.SyncTargetInfo;
import com.melnenix.sync.common.config.SyncTargetType;
import com.melnenix.sync.common.msg.DtoMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LocalClientConfig {
    
    protected ClientConfig cc;
    
    /**
     * Stays null until setDtoToHandlerMapping runs; it holds only the handler objects, keyed by
     * DTO name without any channel suffix.
     */
    private Map<String, MessageHandler<DtoMessage<?>>> dtoHandlerInstances = null;

    /**
     * Client id, application version and message map stay unset until the setters fill them in.
     */
    public LocalClientConfig() {
        cc = new ClientConfig();
        cc.setPort(-1); //no numeric port
        cc.setAddress(null); //no address
        cc.setProtocol("local"); 
    }
    
    public void setClientId(String id) {
        cc.setClientId(id);
    }
    
    public void setApplicationVersion(String version) {
        cc.setApplicationVersion(version);
    }
    
    public void setDtoToHandlerMapping(Map<String, Object> dto2Handler) {
        Map<String, SyncTargetInfo> msgMap = new HashMap<String, SyncTargetInfo>();
        Map<String, MessageHandler<DtoMessage<?>>> dtoHandlerInstanceMapping = new HashMap<String, MessageHandler<DtoMessage<?>>>();
        Set<Map.Entry<String, Object>> entries = dto2Handler.entrySet();
        for(Map.Entry<String, Object> e : entries) {
            Object o = e.getValue();
            SyncTargetInfo sti = new SyncTargetInfo();
            String channelId = null;
            String dtoName = e.getKey();
            // A key may carry a channel after a colon: "Order:audit" gives dtoName "Order" and
            // channelId "audit"; a key with no colon keeps channelId null.
            int colonIdx = dtoName.indexOf(':');
            if(colonIdx > -1) {
                // A key of two characters or fewer that contains a colon, such as "a:", is
                // rejected before it is split.
                if(dtoName.length() <= 2) {
                    throw new IllegalStateException("Cannot parse dto name and channel");
                }
                channelId = dtoName.substring(colonIdx + 1);
                dtoName = dtoName.substring(0, colonIdx);
            }
            // A Class value is replaced by its canonical name, so it is then mapped exactly like a
            // String handler name.
            o = o instanceof Class<?> ? ((Class<?>)o).getCanonicalName() : o;
            if(o instanceof String) {
                sti.setTargetName((String)o);
                sti.setChannelId(channelId);
                sti.setTargetType(SyncTargetType.CLASS);
            } else if(o instanceof MessageHandler<?>){
                // Keys that differ only in their channel suffix collapse to the same dtoName, so
                // whichever entry the iteration reaches last replaces the earlier one here and in
                // msgMap.
                dtoHandlerInstanceMapping.put(dtoName, (MessageHandler<DtoMessage<?>>)o);
                sti.setTargetName(o.getClass().getCanonicalName());
                sti.setTargetType(SyncTargetType.INSTANCE);
                sti.setChannelId(channelId);
            } else {
                throw new SynchronizationServiceRuntimeException("Values in DtoToHandlerMapping must be either Strings or MessageHandlers not " + o.getClass().getCanonicalName());
            }
            msgMap.put(dtoName, sti);
        }
        // Both maps are built fully before either is stored, so an exception thrown in the loop
        // leaves the previous config and instances untouched.
        cc.setMsgMap(msgMap);
        dtoHandlerInstances = dtoHandlerInstanceMapping;
    }
    
    public Map<String, MessageHandler<DtoMessage<?>>> getDtoHandlerInstances() {
        // Before any mapping is set this returns an empty map; callers always get a read-only
        // view.
        Map<String, MessageHandler<DtoMessage<?>>> mapping = dtoHandlerInstances != null ? dtoHandlerInstances : new HashMap<String, MessageHandler<DtoMessage<?>>>(0);
        return Collections.unmodifiableMap(mapping);
    }
    
    protected ClientConfig getClientConfig() {
        return cc;
    }
    
}
