package com.melnenix.sync.common.config;

import com.melnenix.sync.common.DtoBuilderClientConfig;

import java.io.Serializable;
import java.util.Map;

/**
 * The configuration a remote client sends when it registers: who it is, where it listens,
 * how it reads messages and which servlet path receives each DTO class.
 */
public class HttpSyncClientConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String applicationName;
    private String applicationVersion;
    private String clientId;
    private String clientNodeId;
    private Integer port;
    private String protocol;
    private String messageSerializerClassName;
    private String clientAddress;
    private DtoBuilderClientConfig dtoBuilderClientConfig;
    /** DTO class name to servlet path */
    private Map<String, String> classToServlet;
    /** DTO class name to channel */
    private Map<String, String> classToChannel;

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientNodeId() {
        return clientNodeId;
    }

    public void setClientNodeId(String clientNodeId) {
        this.clientNodeId = clientNodeId;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getMessageSerializerClassName() {
        return messageSerializerClassName;
    }

    public void setMessageSerializerClassName(String messageSerializerClassName) {
        this.messageSerializerClassName = messageSerializerClassName;
    }

    /**
     * @return the client's address, or <code>null</code> to use the request's remote address
     */
    public String getClientAddress() {
        return clientAddress;
    }

    public void setClientAddress(String clientAddress) {
        this.clientAddress = clientAddress;
    }

    public DtoBuilderClientConfig getDtoBuilderClientConfig() {
        return dtoBuilderClientConfig;
    }

    public void setDtoBuilderClientConfig(DtoBuilderClientConfig dtoBuilderClientConfig) {
        this.dtoBuilderClientConfig = dtoBuilderClientConfig;
    }

    public Map<String, String> getClassToServlet() {
        return classToServlet;
    }

    public void setClassToServlet(Map<String, String> classToServlet) {
        this.classToServlet = classToServlet;
    }

    public Map<String, String> getClassToChannel() {
        return classToChannel;
    }

    public void setClassToChannel(Map<String, String> classToChannel) {
        this.classToChannel = classToChannel;
    }

    /**
     * @param dtoClass the DTO class name
     * @return the channel of that DTO class, or <code>null</code> if it has none
     */
    public String getChannelForDto(String dtoClass) {
        return classToChannel == null ? null : classToChannel.get(dtoClass);
    }
}
