/*
 * Serializable bean, mapped to the SYNC_CLIENTCONFIG table, that describes one sync client: its
 * identity, application, connection details, serializer class, token, per-message target map and
 * DTO builder settings. A client config can also be marked as general.
 */
package com.melnenix.sync.server;

import com.melnenix.sync.common.DtoBuilderClientConfig;
import com.melnenix.sync.common.config.SyncTargetInfo;
import com.melnenix.sync.common.dataAccess.Table;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

@Table(name="SYNC_CLIENTCONFIG")
public class ClientConfig implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private String applicationName;
	private String applicationVersion;
	private String clientId;
	private String clientNodeId;
	private Date createdTime;
	private Long id;
	private String token;
	
	private Date lastModifiedTime;
	
	private Map<String, SyncTargetInfo> messageMap;
	
	private Integer port;
	private String protocol;
	private String serializerClassName;
	
	private String address;
	
	private DtoBuilderClientConfig dtoConfig;
	
	private boolean isGeneralConfig = false;
	
	/**
	 * createdTime defaults to the moment of construction, so a new instance never holds a null
	 * createdTime until setCreatedTime(null) is called.
	 */
	public ClientConfig() {
		this.createdTime = new Date();
	}
	
	/**
	 * super.clone() is called only for its Cloneable check, and its result is discarded; the copy
	 * is built by hand. createdTime is cloned, so it must not be null. lastModifiedTime and
	 * messageMap are shared with the original. dtoConfig and isGeneralConfig are not copied, so
	 * the clone has a null dtoConfig and is not general.
	 */
	public ClientConfig clone() throws CloneNotSupportedException {
		super.clone();
		ClientConfig cc = new ClientConfig();
		cc.id = this.id;
		cc.createdTime = (Date)this.createdTime.clone();
		cc.lastModifiedTime = this.lastModifiedTime;
		cc.applicationName = this.applicationName;
		cc.applicationVersion = this.applicationVersion;
		cc.clientId = this.clientId;
		cc.clientNodeId = this.clientNodeId;
		cc.serializerClassName = this.serializerClassName;
		cc.messageMap = this.messageMap;
		cc.port = this.port;
		cc.protocol = this.protocol;
		cc.address = this.address;
		cc.token = this.token;
		return cc;
	}
	
	public String getApplicationName() {
		return applicationName;
	}
	
	public String getApplicationVersion() {
		return applicationVersion;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientNodeId() {
		return clientNodeId;
	}
	
	public Date getCreatedTime() {
		return createdTime;
	}



	public Long getId() {
		return id;
	}
	
	public Date getLastModifiedTime() {
		return lastModifiedTime;
	}


	
	/**
	 * Returns the stored map itself, so changes made through it affect this config and any clone
	 * that shares it.
	 */
	public Map<String, SyncTargetInfo> getMsgMap() {
		return messageMap;
	}	
	
	
	
	public Integer getPort() {
		return port;
	}
	
	public String getProtocol() {
		return protocol;
	}
	
	public String getSerializerClassName() {
		return serializerClassName;
	}
	
	
	
	public String getAddress() {
		return address;
	}


	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}	

	public void setClientNodeId(String clientNodeId) {
		this.clientNodeId = clientNodeId;
	}

	public void setCreatedTime(Date date) {
		this.createdTime = date;
	}


	public void setId(Long id) {
		this.id = id;
	}

	public void setLastModifiedTime(Date date) {
		this.lastModifiedTime = date;
	}
	
	
	
	public void setMsgMap(Map<String, SyncTargetInfo> msgMap) {
		this.messageMap = msgMap;
	}
	
	
	public void setPort(Integer port) {
		this.port = port;
	}
	
	
	
	public void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	/**
	 * Trims and lower-cases the value, so " TCP " is stored as "tcp". A null stays null.
	 */
	public void setProtocol(String proto) {
		this.protocol = (proto != null) ? proto.trim().toLowerCase() : null;
	}

	public void setSerializerClassName(String serializerClassName) {
		this.serializerClassName = serializerClassName;
	}
	
	
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	
	public void setDtoClientConfig(final DtoBuilderClientConfig dtoClientConfig) {
		this.dtoConfig = dtoClientConfig;
	}
	
	public DtoBuilderClientConfig getDtoConfig() {
		return this.dtoConfig;
	}
	
	/**
	 * One-way: no method in this class clears the flag again.
	 */
	public void setIsGeneralConfig() {
		this.isGeneralConfig = true;
	}
	
	public boolean isGeneralConfig() {
		return this.isGeneralConfig;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
	
}
