package com.melnenix.sync.server.dataAccess;

import com.melnenix.sync.common.dataAccess.Table;
import com.melnenix.sync.server.config.SyncServerConfigProperty;

import java.util.Collection;

/**
 * Properties are stored in SYNC_SERVERCONFIG and identified by component, context, contextId and
 * name.
 */
@Table(name="SYNC_SERVERCONFIG")
public interface SyncServerConfigDao {

	/**
	 * Sets a persisted configuration (at least one of the provided component, context, and contextId
	 * values must be specified.
	 * 
	 * @param component the "name" of the service or application that the property is for
	 * @param context the context in which to retrieve the configuration (valid values can be retrieved via the SyncServerConfigDao)
	 * @param contextId the context value, if the value used in itself in unique (DSF-wide contexts, such as GLOBAL, should provide a null value).
	 * @param name the name of the property (unique within service + context + contextId triplet)
	 * @param value the value to set
	 * @return the configuration
	 */
	SyncServerConfigProperty setValue(String component, String context,
			String contextId, String name, Object value);

	/**
	 * Changes the value of a property that is already loaded, instead of locating it by its four
	 * identifiers.
	 */
	SyncServerConfigProperty setValue(SyncServerConfigProperty property, Object newValue);

	/**
	 * @param component the "service" name of the component
	 * @param context the desired context
	 * @return all configurable properties in the database with the provided non null identifiers
	 * @throws runtime exception if the argument component is null, but context is not.
	 */
	Collection<SyncServerConfigProperty> getConfigProperties(String component, String context, String contextId);

	/**
	 * @param component the "service" name of the component
	 * @param context the desired context
	 * @return all configurable properties in the database with the provided non null identifiers
	 * @throws runtime exception if the argument component is null, but context is not.
	 */
	Collection<SyncServerConfigProperty> getConfigProperties(String component, String context, String contextId, boolean includeInternalNames);

	/**
	 * @param component the "service" name of the component
	 * @param context the desired context
	 * @return a configuration property
	 */
	SyncServerConfigProperty getConfigProperty(String component, String context, String contextId, String name);

	/**
	 * @param component the "service" name of the component
	 * @param context the desired context
	 * @return a collection of all configuration properties for the given context
	 */
	Collection<SyncServerConfigProperty> getAllConfigProperties(
			String component, String context);

	/**
	 * Adds a new property. The setValue overloads change existing ones.
	 */
	void create(SyncServerConfigProperty property);

	/**
	 * Deletes all configuration properties for the given context id, if the provided component and context are valid
	 * @param component
	 * @param context
	 * @param contextId
	 * @return true if at least one change was made
	 */
	boolean deleteConfigurationContextProperties(String component, String context, String contextId);

	/**
	 * Writes the value the property already holds, unlike the overload that passes a new value.
	 */
	void setValue(SyncServerConfigProperty prop);

	/**
	 * Will delete the component properties from the DB
	 * @param component
	 * @param context
	 */
	boolean deleteComponentProperties(String component, String context);




	
}
