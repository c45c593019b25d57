package com.melnenix.sync.server.config;

import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.server.dataAccess.SyncServerConfigDao;
import com.melnenix.util.aconsole.jmx.AdminConsoleMBeanIntf;

import java.util.Collection;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

/**
 * Provides configuration support for all of the diffsync server attributes
 * found in {@link SyncServerConfigProperty}.
 *
 */
public class SyncServerConfigMBean implements DynamicMBean, AdminConsoleMBeanIntf {
  private final SyncServerConfigDao dao;

  /**
   * Every lookup and write uses this component pair with a null subcomponent, so only SERVER/CORE
   * properties are exposed.
   */
  private static final String SERVER_COMPONENT = "SERVER";
  private static final String SERVER_COMPONENT_ID = "CORE";

  /**
   * Constructor.
   *
   * @param dao The server configuration DAO.
   */
  public SyncServerConfigMBean(SyncServerConfigDao dao) {
    this.dao = dao;
  }

  /**
   * Gets a property for which no instance ID is known.  Searches the config
   * properties table for a non-null property matching the given key.
   *
   * @param key The property key string.
   * @return The config property.
   */
  public SyncServerConfigProperty getConfigProperty(String key) {
    return dao.getConfigProperty(SERVER_COMPONENT, SERVER_COMPONENT_ID, null, key);
  }

  /**
   * Gets a property value for which no instance ID is known.  Searches the config
   * properties table for a non-null property matching the given key.
   *
   * @param key The attribute key string.
   * @return The config property value.
   */
  public Object getAttribute(String key) throws AttributeNotFoundException, MBeanException, ReflectionException {
    return getConfigProperty(key).getValue();
  }

  /* (non-Javadoc)
   * @see javax.management.DynamicMBean#setAttribute(javax.management.Attribute)
  */
  public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
    dao.setValue(SERVER_COMPONENT, SERVER_COMPONENT_ID, null, attribute.getName(), attribute.getValue());
  }

  /* (non-Javadoc)
   * @see javax.management.DynamicMBean#getAttributes(java.lang.String[])
  */
  public AttributeList getAttributes(String[] attributes) {
    AttributeList al = new AttributeList();
    // Results follow the order of the requested names. Each attribute name is taken from the
    // stored property's key.
    for (String key : attributes) {
      SyncServerConfigProperty property = dao.getConfigProperty(SERVER_COMPONENT, SERVER_COMPONENT_ID, null, key);
      al.add(new Attribute(property.getKey(), property.getValue()));
    }

    return al;
  }

  /* (non-Javadoc)
   * @see javax.management.DynamicMBean#setAttributes(javax.management.AttributeList)
  */
  public AttributeList setAttributes(AttributeList attributes) {
    // Stops at the first failure. Attributes set before it stay set.
    for (Attribute a : attributes.asList()) {
      try {
        setAttribute(a);
      } catch (Exception e) {
        throw new SynchronizationServiceRuntimeException("Could not set attribute [" + a.getName() + "]", e);
      }
    }

    // Returns the input list as given, not a list of the values actually stored.
    return attributes;
  }

  /* (non-Javadoc)
   * @see javax.management.DynamicMBean#invoke(java.lang.String, java.lang.Object[], java.lang.String[])
  */
  public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
    // No operations are offered, matching the empty operation info in getMBeanInfo.
    throw new UnsupportedOperationException("Nothing to invoke!");
  }

  /* (non-Javadoc)
   * @see javax.management.DynamicMBean#getMBeanInfo()
  */
  public MBeanInfo getMBeanInfo() {
    // Rebuilt from the DAO on every call, so new properties appear without re-registering.
    Collection<SyncServerConfigProperty> allConfigProperties = dao.getConfigProperties(SERVER_COMPONENT, SERVER_COMPONENT_ID, null);

    MBeanAttributeInfo[] attributeInfo = new MBeanAttributeInfo[allConfigProperties.size()];

    int i = 0;
    for (SyncServerConfigProperty entry : allConfigProperties) {
      // Every attribute is readable and writable, and none uses an "is" getter. The type name
      // comes from the declared type.
      attributeInfo[i++] = new MBeanAttributeInfo(entry.getKey(), entry.getType().getCanonicalName(), entry.getDescription(), true, true, false, null);
    }

    return new MBeanInfo(SyncServerConfigMBean.class.getCanonicalName(), "DSF server configuration attributes", attributeInfo, new MBeanConstructorInfo[0], new MBeanOperationInfo[0], new MBeanNotificationInfo[0]);
  }

  /* (non-Javadoc)
   * @see com.melnenix.util.aconsole.jmx.AdminConsoleMBeanIntf#getName()
   */
  public String getName() {
    // The name embeds the default Object.toString, which carries the identity hash, so it differs
    // for each instance.
    return new StringBuilder("DSFServerConfig_").append(this.toString()).toString();
  }

}
