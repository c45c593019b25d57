/*
 * Stores typed configuration properties as text rows keyed by component, component id, optional
 * subcomponent id and config key, and converts values to and from strings according to each
 * property's declared class. init builds every SQL string from the table name on
 * SyncServerConfigDao's Table annotation, so it must run before any other method. Writes turn the
 * value into stored text through toString. Reads resolve the stored class name and pass the text
 * to fromString through buildSyncServerConfigProperty. Each public method takes its own connection
 * and releases it in a finally block, and it rethrows SQL and class-loading failures as
 * SynchronizationServiceRuntimeException.
 */
package com.melnenix.sync.server.dataAccess.jdbc;

import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.common.dataAccess.Table;
import com.melnenix.sync.server.config.SyncServerConfigProperty;
import com.melnenix.sync.server.dataAccess.SyncServerConfigDao;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The JDBC-based DAO implementation for the server configuration table.
 */
public class SyncServerConfigDaoJdbc extends BaseJdbcDao implements SyncServerConfigDao
	{
	/**
	 * Table name taken from the annotation; the statement strings below are built from it once in
	 * init and are not changed afterwards.
	 */
	private String tableName;
	/**
	 * Base UPDATE without the subcomponent condition, which each call appends because a null
	 * subcomponent needs IS NULL and one fewer parameter.
	 */
	private String setValue;
	/**
	 * Base SELECT with no WHERE clause; buildSyncServerConfigProperty reads its columns by
	 * position in exactly this order.
	 */
	private String getConfigProperty;
	private String insertProperty;
	private String deleteContext;
	private String deleteComponent;
	
	@Override
	protected void init()
		{
		tableName = SyncServerConfigDao.class.getAnnotation(Table.class).name();
		setValue = new StringBuilder("UPDATE ")
		.append(tableName)
		.append(" SET VALUE = ? WHERE COMPONENT = ? AND COMPONENT_ID = ? AND CONFIG_KEY = ?")
		.toString();
		
		getConfigProperty = new StringBuilder("SELECT CONFIG_KEY, VALUE, TYPE, DESCRIPTION, SUBCOMPONENT_ID FROM ")
		.append(tableName)
		.toString();
		
		insertProperty = new StringBuilder("INSERT INTO ")
		.append(tableName)
		.append(" (COMPONENT, COMPONENT_ID, SUBCOMPONENT_ID, CONFIG_KEY, VALUE, TYPE, DESCRIPTION) VALUES (?, ?, ?, ?, ?, ?, ?)")
		.toString();
		
		deleteComponent = new StringBuilder("DELETE FROM ")
		.append(tableName)
		.append(" WHERE COMPONENT = ? AND COMPONENT_ID = ?")
		.toString();
		
		// Built from deleteComponent, so deleteComponent must be assigned first; StringBuilder
		// would throw NullPointerException on a null String.
		deleteContext = new StringBuilder(deleteComponent)
		.append(" AND SUBCOMPONENT_ID = ?")
		.toString();
		}
	
	/**
	 * Acts as an upsert. When no row matches the four identifying fields, the whole property is
	 * inserted. Otherwise only the VALUE column of the existing row is updated, and the stored
	 * type and description are kept.
	 */
	public void setValue(SyncServerConfigProperty prop)
		{
		SyncServerConfigProperty existingProperty =
			getConfigProperty(
					prop.getComponent(), 
					prop.getComponentId(), 
					prop.getSubcomponentId(), 
					prop.getKey());
		if(existingProperty == null)
			create(prop);
		else
			setValue(existingProperty, prop.getValue());
		return;
		}

	/**
	 * Only updates: when no row matches, getConfigProperty returns null and the overload below
	 * throws NullPointerException instead of inserting.
	 */
	public SyncServerConfigProperty setValue(String component, String componentId, String subcomponentId, String key, Object value)
		{
		return setValue(getConfigProperty(component, componentId, subcomponentId, key), value);
		}
	
	public void create(SyncServerConfigProperty newProp)
		{
		if(newProp == null)
			throw new NullPointerException("newProp must not be null.");
		
		try
			{
			Connection con = getConnection();
			PreparedStatement insertPropertyPs = null;
			
			try
				{
				insertPropertyPs = con.prepareStatement(insertProperty);
				insertPropertyPs.setString(1, newProp.getComponent());
				insertPropertyPs.setString(2, newProp.getComponentId());
				insertPropertyPs.setString(3, newProp.getSubcomponentId());
				insertPropertyPs.setString(4, newProp.getKey());
				// Converted by the property's declared type; a null value yields null text, so the
				// VALUE column is stored as SQL null.
				insertPropertyPs.setString(5, toString(newProp, newProp.getValue()));
				// The binary name, which Class.forName resolves when the row is read back.
				insertPropertyPs.setString(6, newProp.getType().getName());
				// A null description is stored as an empty string, so reading it back returns ""
				// rather than null.
				String message = newProp.getDescription();
				message= message != null ? message : "";
				insertPropertyPs.setCharacterStream(7, new StringReader(message), message.length());
				// Any row count other than one is raised as an SQLException so that the catch
				// below wraps it like any other database failure.
				if(insertPropertyPs.executeUpdate() != 1)
					throw new SQLException(new StringBuilder("Error persisting configuration property [")
						.append(newProp.toString())
						.append("]")
						.toString());
				}
			finally
				{
				closeStatement(insertPropertyPs);
				releaseConnection(con);
				}
			}
		catch(SQLException sqe)
			{
			throw new SynchronizationServiceRuntimeException(sqe);
			}
		}
	
	public SyncServerConfigProperty setValue(SyncServerConfigProperty property, Object value)
		{
		if(property == null)
			throw new NullPointerException("Property must not be null.");
		
		try
			{
			Connection con = getConnection();
			PreparedStatement setValuePs = null;
			try
				{
				// The condition is chosen per call because "= NULL" matches no row in SQL. With a
				// null subcomponent the statement has four parameters, otherwise five.
				String setValueWhere = new StringBuilder(setValue)
					.append(property.getSubcomponentId() == null ? 
							" AND SUBCOMPONENT_ID IS NULL " : 
							" AND SUBCOMPONENT_ID = ?")
					.toString();
				setValuePs = con.prepareStatement(setValueWhere);
				
				// The value is parameter 1 because the SET clause comes before the WHERE
				// placeholders.
				setValuePs.setString(1, toString(property, value));
				setValuePs.setString(2, property.getComponent());
				setValuePs.setString(3, property.getComponentId());
				setValuePs.setString(4, property.getKey());
				if(property.getSubcomponentId() != null)
					setValuePs.setString(5,  property.getSubcomponentId());
				
				// If no row was updated, the same instance passed in is returned; a new instance
				// carrying the new value is returned only when at least one row changed.
				SyncServerConfigProperty newProperty = property;
				
				if(setValuePs.executeUpdate() > 0)
					newProperty = buildSyncServerConfigProperty(property, value);
				
				return newProperty;
				}
			finally
				{
				closeStatement(setValuePs);
				releaseConnection(con);
				}
			}
		catch(SQLException sqe)
			{
			throw new SynchronizationServiceRuntimeException(sqe);
			}
		}
	
	/**
	 * ignoreSubcomponent true adds no subcomponent condition, so rows of every subcomponent,
	 * including those with a null one, are returned.
	 */
	public Collection<SyncServerConfigProperty> getAllConfigProperties(String component, String componentId)
		{
		return getConfigProperties(component, componentId, null, true);
		}
	
	public Collection<SyncServerConfigProperty> getConfigProperties(
			String component, String componentId, String subcomponentId)
		{
		// Matches only the given subcomponent; a null subcomponentId matches only rows whose
		// SUBCOMPONENT_ID is null.
		return getConfigProperties(component, componentId, subcomponentId, false);
		}
	
	public Collection<SyncServerConfigProperty> getConfigProperties(
			String component, String componentId, String subcomponentId, boolean ignoreSubcomponent)
		{
		try
			{
			Connection con = getConnection();
			PreparedStatement getValuePs = null;
			
			String getConfigPropertyWhere = new StringBuilder(getConfigProperty)
				.append(" WHERE COMPONENT = ? AND COMPONENT_ID = ?")
				.toString();
			if(!ignoreSubcomponent)
				getConfigPropertyWhere = new StringBuilder(getConfigPropertyWhere)
					.append(subcomponentId == null ? 
							" AND SUBCOMPONENT_ID IS NULL" : 
							" AND SUBCOMPONENT_ID = ?")
					.toString();
			try
				{
				getValuePs = con.prepareStatement(getConfigPropertyWhere);
				// Counting positions keeps the bindings right whether or not the third placeholder
				// was appended: two parameters when the subcomponent is ignored or null, three
				// otherwise.
				int idx = 1;
				getValuePs.setString(idx++, component);
				getValuePs.setString(idx++, componentId);
				if(!ignoreSubcomponent && subcomponentId != null)
					getValuePs.setString(idx++, subcomponentId);
				
				ResultSet rs = getValuePs.executeQuery();
				
				// An empty result gives an empty list, never null.
				Collection<SyncServerConfigProperty> props = new LinkedList<SyncServerConfigProperty>();
				
				while(rs.next())
					props.add(buildSyncServerConfigProperty(component, componentId, rs));
				
				return props;
				}
			finally
				{
				closeStatement(getValuePs);
				releaseConnection(con);
				}
			}
		catch(SQLException sqe)
			{
			throw new SynchronizationServiceRuntimeException(sqe);
			}
		catch(ClassNotFoundException cnfe)
			{
			throw new SynchronizationServiceRuntimeException(cnfe);
			}
		}
	
	public SyncServerConfigProperty getConfigProperty(
			String component, 
			String componentId, 
			String subcomponentId, 
			String key)
		{
		try
			{
			Connection con = getConnection();
			PreparedStatement getValuePs = null;
			
			// Same null handling as the update: the key is bound at position 3 when the
			// subcomponent is null and at 4 otherwise.
			String getConfigPropertyWhere = new StringBuilder(getConfigProperty)
						.append(subcomponentId == null ?
							" WHERE COMPONENT = ? AND COMPONENT_ID = ? AND SUBCOMPONENT_ID IS NULL AND CONFIG_KEY = ?" :
							" WHERE COMPONENT = ? AND COMPONENT_ID = ? AND SUBCOMPONENT_ID = ? AND CONFIG_KEY = ?"	)
					.toString();
			try
				{
				getValuePs = con.prepareStatement(getConfigPropertyWhere);
				
				int idx = 1;
				getValuePs.setString(idx++, component);
				getValuePs.setString(idx++, componentId);
				if(subcomponentId != null)
					getValuePs.setString(idx++, subcomponentId);
				getValuePs.setString(idx++, key);
				
				ResultSet rs = getValuePs.executeQuery();
				
				SyncServerConfigProperty prop = null;
				// Only the first matching row is used; null is returned when none match.
				if(rs.next())
					prop = buildSyncServerConfigProperty(component, componentId, rs);
				
				return prop;
				}
			finally
				{
				closeStatement(getValuePs);
				releaseConnection(con);
				}
			}
		catch(SQLException sqe)
			{
			throw new SynchronizationServiceRuntimeException(sqe);
			}
		catch(ClassNotFoundException cnfe)
			{
			throw new SynchronizationServiceRuntimeException(cnfe);
			}
		}
	
	/**
	 * Reads by position: 1 key, 2 value text, 3 class name, 4 description, 5 subcomponent id. The
	 * type is resolved before the value because fromString needs it. Class.forName with initialize
	 * false loads the class through this class's loader without running static initializers. An
	 * unknown name raises ClassNotFoundException, which the callers wrap.
	 */
	private SyncServerConfigProperty buildSyncServerConfigProperty(
			String component, String componentId, ResultSet rs)
	throws SQLException, ClassNotFoundException
		{
		String key = rs.getString(1);
		Class<?> type = Class.forName(rs.getString(3), false, this.getClass().getClassLoader());
		Object value = fromString(type, rs.getString(2));
		String description = rs.getString(4);
		String subcomponentId = rs.getString(5);
		return new SyncServerConfigProperty(component, componentId, subcomponentId, key, value, type, description);
		}
	
	/**
	 * Keeps identity, type and description from the old property and replaces only the value,
	 * matching what the UPDATE changed.
	 */
	private SyncServerConfigProperty buildSyncServerConfigProperty(SyncServerConfigProperty oldProperty, Object newValue)
		{
		return new SyncServerConfigProperty(
				oldProperty.getComponent(), 
				oldProperty.getComponentId(), 
				oldProperty.getSubcomponentId(), 
				oldProperty.getKey(), 
				newValue, 
				oldProperty.getType(), 
				oldProperty.getDescription());
		}
	
	/**
	 * Chooses the conversion by the property's declared type, not by the value's class; a value of
	 * another class fails its cast with ClassCastException. For example, type Integer with value
	 * 42 gives "42". For an enum type, a String such as "RED" is checked through the enum's
	 * valueOf and its name stored; an unknown name makes valueOf throw, and that exception arrives
	 * wrapped. A null value returns null.
	 */
	private String toString(SyncServerConfigProperty property, Object newValue)
		{
		String value = null;
		final Class<?> propertyType = property.getType();
		
		if(newValue != null)
			{
			if(propertyType == String.class)
				value = (String)newValue;
			else if(Number.class.isAssignableFrom(propertyType))
				value = ((Number)newValue).toString();
			else if(Boolean.class == propertyType)
				value = ((Boolean)newValue).toString();
			else if(Character.class == propertyType)
				value = ((Character)newValue).toString();
			else if(URL.class == propertyType) 
				value = ((URL)newValue).toString();
			else if(Enum.class.isAssignableFrom(propertyType))
				{
				try
					{
					if(newValue instanceof String)
						{
						Method valueOf = propertyType.getMethod("valueOf", String.class);
						Enum<?> e = (Enum<?>)valueOf.invoke(null,  newValue);
						value = e.name();
						}
					else if(propertyType.isAssignableFrom(newValue.getClass()))
						{
						Method nameMethod = propertyType.getMethod("name");
						value = (String)nameMethod.invoke(newValue);
						}
					}
				catch(SecurityException e)
					{
					throw new SynchronizationServiceRuntimeException(e);
					}
				catch(NoSuchMethodException e)
					{
					throw new SynchronizationServiceRuntimeException(e);
					}
				catch(IllegalArgumentException e)
					{
					throw new SynchronizationServiceRuntimeException(e);
					}
				catch(IllegalAccessException e)
					{
					throw new SynchronizationServiceRuntimeException(e);
					}
				catch(InvocationTargetException e)
					{
					throw new SynchronizationServiceRuntimeException(e);
					}
				}
			
			// Any non-null value left unconverted ends here, including values of types not handled
			// above and enum values that are neither a String nor an instance of the enum.
			if(value == null)
				throw new SynchronizationServiceRuntimeException(
						new StringBuilder("Could not convert [")
							.append(newValue)
							.append("] to an enum of type [")
							.append(propertyType.getCanonicalName())
							.append("]")
							.toString()
						);
			}
			
		return value;
		}
	
	/**
	 * Reverses toString; null text yields null, and a type not handled below also yields null.
	 * Boolean.valueOf gives true only for "true" in any case and false for any other text.
	 */
	private Object fromString(Class<?> propertyType, String value)
		{
		Object newValue = null;
		
		if(value != null)
			{
			if(propertyType == String.class)
				newValue = value;
			else if(Number.class.isAssignableFrom(propertyType))
				newValue = stringToNumber((Class<? extends Number>)propertyType, value);
			else if(Boolean.class == propertyType)
				newValue = Boolean.valueOf(value);
			else if(Character.class == propertyType)
				{
				// Exactly one character is required; "ab" raises IllegalArgumentException, which
				// getConfigProperty does not catch, so it reaches the caller unwrapped.
				if(value.length() != 1)
					throw new IllegalArgumentException(new StringBuilder("Expected" +
							" a String of length 1, but got [")
							.append(value)
							.append("]")
							.toString());
				newValue = value.charAt(0);
				}
			else if(Enum.class.isAssignableFrom(propertyType))
				{
				try
					{
					Method valueOf = 
						propertyType.getMethod("valueOf", String.class);
					
					newValue = valueOf.invoke(null, value);
					}
				catch(SecurityException e)
					{
					throw new SynchronizationServiceRuntimeException(e);
					}
				catch(NoSuchMethodException e)
					{
					throw new SynchronizationServiceRuntimeException(e);
					}
				catch(IllegalArgumentException e)
					{
					throw new SynchronizationServiceRuntimeException(e);
					}
				catch(IllegalAccessException e)
					{
					throw new SynchronizationServiceRuntimeException(e);
					}
				catch(InvocationTargetException e)
					{
					throw new SynchronizationServiceRuntimeException(e);
					}	
				}
			else if(URL.class.isAssignableFrom(propertyType))
				{
				try
					{
					newValue = new URL(value);
					}
				catch(MalformedURLException e)
					{
					// A malformed stored URL is reported as IllegalArgumentException that includes
					// the offending text.
					throw new IllegalArgumentException(new StringBuilder("Invalid URL: [")
						.append(value)
						.append("]")
						.toString());
					}
				}
			}
		return newValue;
		}
	
	/**
	 * Uses the number class's public String constructor, e.g. Integer with "12" gives 12.
	 * Malformed text makes the constructor throw, which arrives as InvocationTargetException and
	 * is wrapped. Classes without such a constructor fall through to the checks below, and any
	 * type not handled there returns null.
	 */
	private Number stringToNumber(Class<? extends Number> propertyType, String value)
		{
		Number newValue = null;
		try
			{
			Constructor<? extends Number> numConst =
				propertyType.getConstructor(String.class);
	
			newValue = numConst.newInstance(value);
			}
		catch(SecurityException e)
			{
			throw new SynchronizationServiceRuntimeException(e);
			}
		catch(NoSuchMethodException e)
			{
			// do nothing... we'll see if we should special-case 
			// this new value instance below
			}
		catch(IllegalArgumentException e)
			{
			throw new SynchronizationServiceRuntimeException(e);
			}
		catch(InstantiationException e)
			{
			throw new SynchronizationServiceRuntimeException(e);
			}
		catch(IllegalAccessException e)
			{
			throw new SynchronizationServiceRuntimeException(e);
			}
		catch(InvocationTargetException e)
			{
			throw new SynchronizationServiceRuntimeException(e);
			}
		
		if(newValue == null)
			{
			// AtomicInteger and AtomicLong have no String constructor, so they reach here. Text
			// such as "x" throws NumberFormatException directly, without wrapping.
			if(AtomicInteger.class == propertyType)
				newValue = new AtomicInteger(Integer.parseInt(value));
			else if(AtomicLong.class == propertyType)
				newValue = new AtomicLong(Long.parseLong(value));
			}
		return newValue;
		}	
	
	/**
	 * All three arguments are required, with ctx bound to SUBCOMPONENT_ID; the result is true when
	 * at least one row was removed.
	 */
	public boolean deleteConfigurationContextProperties(String componentName, String componentId, String ctx)
		{
		if(componentName == null ||
				componentId == null ||
				ctx == null)
			throw new NullPointerException("Must provide component name, id, and context");
		
		try
			{
			Connection con = getConnection();
			PreparedStatement deleteContextPs = null;
			
			try
				{
				deleteContextPs = con.prepareStatement(deleteContext);
				deleteContextPs.setString(1, componentName);
				deleteContextPs.setString(2, componentId);
				deleteContextPs.setString(3, ctx);
				return deleteContextPs.executeUpdate() > 0;
				}
			finally
				{
				closeStatement(deleteContextPs);
				releaseConnection(con);
				}
			}
		catch(SQLException sqe)
			{
			throw new SynchronizationServiceRuntimeException(sqe);
			}
		}
	
	/**
	 * Removes the rows of every subcomponent of the component and returns true when any row was
	 * deleted.
	 */
	public boolean deleteComponentProperties(String componentName, String componentId)
		{
		if(componentName == null ||
				componentId == null)
			throw new NullPointerException("Must provide component name and id");
		
		try
			{
			Connection con = getConnection();
			PreparedStatement deleteComponentPs = null;
			
			try
				{
				deleteComponentPs = con.prepareStatement(deleteComponent);
				deleteComponentPs.setString(1, componentName);
				deleteComponentPs.setString(2, componentId);
				return deleteComponentPs.executeUpdate() > 0;
				}
			finally
				{
				closeStatement(deleteComponentPs);
				releaseConnection(con);
				}
			}
		catch(SQLException sqe)
			{
			throw new SynchronizationServiceRuntimeException(sqe);
			}
		}
	}
