package com.melnenix.sync.server.config;

/**
 * Stores the properties, stored as key/value pairs of a property name and value.  The component,
 * componentId, and subcomponentId parameters may uniquely identify the needed
 * property.  As property values may also be Objects, a reference to the 
 * expected class is recorded.
 *
 *
 */
public final class SyncServerConfigProperty {
  private final String key;
  private final Object value;
  /**
   * The declared type, not the runtime class of the value, decides which typed getters succeed.
   * The constructor does not check the value against it.
   */
  private final Class<?> type;
  private final String description;

  // Support for the following for future extensions...
  private final String component;
  private final String componentId;
  private final String subcomponentId;

  public SyncServerConfigProperty(String component, String componentId, String subcomponentId,
      String key, Object value, Class<?> type, String description) {

    this.key = key;
    this.value = value;
    this.type = type;
    this.description = description;

    // future proofing...
    this.component = component;
    this.componentId = componentId;
    this.subcomponentId = subcomponentId;
  }

  public SyncServerConfigProperty(String key, Object value, Class<?> valueType, String description) {
    // Defaults to SERVER/CORE with a null subcomponent, the same scope SyncServerConfigMBean
    // reads.
    this("SERVER", "CORE", null, key, value, valueType, description);
  }

  /**
   * Gets the value of the property.
   * @return The property value.
   */
  public Object getValue() {
    return value;
  }

  /**
   * Gets the value of the property.
   * @return The property value.
   */
  public <T> T getValue(Class<T> valueType) {
    return checkValue(valueType);
  }

  /**
   * Gets the value of the property as a {@link Number}.  If the property has no value, returns NULL.
   * @return The property value.
   */
  public Number getNumericValue() {
    return checkValue(Number.class);
  }

  /**
   * Gets the value of the property as a {@link Boolean}.  If the property has no value, returns NULL.
   * @return The property value.
   */
  public Boolean getBooleanValue() {
    // Rebinds the result to the shared Boolean.TRUE or Boolean.FALSE constants.
    Boolean result = checkValue(Boolean.class);
    if (result != null) {
      if (result) {
        result = Boolean.TRUE;
      } else {
        result = Boolean.FALSE;
      }
    }
    return result;
  }

  /**
   * Gets the value of the property as a {@link String}.  If the property has no value, returns NULL.
   * @return The property value.
   */
  public String getStringValue() {
    return checkValue(String.class);
  }

  /**
   * Gets the value of the property as a {@link Long}.  If the property has no value, returns NULL.
   * @return The property value.
   */
  public Long getLongValue() {
    // Succeeds only when the declared type is Long, since Long is final.
    return checkValue(Long.class);
  }

  private <T> T checkValue(Class<T> desiredType) {
    // Example: a property declared as Integer passes getNumericValue but throws ClassCastException
    // from getLongValue. A null value is returned as null whenever the declared type matches.
    if (desiredType.isAssignableFrom(type)) {
      @SuppressWarnings("unchecked")
      T result = (T) value;
      return result;
    } else {
      throw new ClassCastException("Could not cast value of property [" + key + "] with type ["
          + this.type.getCanonicalName() + "] as type " + "[" + desiredType.getCanonicalName() + "]");
    }
  }

  /**
   * Gets the key of the property.
   * @return The property key.
   */
  public String getKey() {
    return key;
  }

  /**
   * Gets the property value type.
   * @return The property value type.
   */
  public Class<?> getType() {
    return type;
  }

  /**
   * Gets the description of the property.
   * @return The property description.
   */
  public String getDescription() {
    return description;
  }

  /**
   * Gets the component that the property attaches to.
   *
   */
  public String getComponent() {
    return component;
  }

  /**
   * Gets the component id for the component that the property attaches to.
   *
   */
  public String getComponentId() {
    return componentId;
  }

  /**
   * Gets the sub-component id for the component that the property attaches to.
   *
   */
  public String getSubcomponentId() {
    return subcomponentId;
  }

}
