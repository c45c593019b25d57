package com.melnenix.sync.server.monitor;

import com.melnenix.sync.server.monitor.jmx.registry.DsfJmxRegistryFactory;
import com.melnenix.sync.service.ConfigurableDtoBuilder;
import com.melnenix.sync.service.DtoBuilder;
import com.melnenix.util.aconsole.jmx.util.TabularDataBuilder;
import com.melnenix.util.performance.eventdurations.EventDuration;
import com.melnenix.util.performance.eventdurations.PerfStats;
import com.melnenix.util.performance.eventdurations.PerfStatsImpl;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;

/**
 * Monitor and gather statistics for DTOs.
 * Currently only monitors the getDTO calls of DtoBuilders.
 */
public class DtoMonitor implements DtoMonitorMBean {
	/**
	 * Null means getName() has no prefix.
	 */
	private final String dtoMonName; // DtoMonitor name
	/**
	 * A concurrent set, so wrapping builders and building the stats table can run on different
	 * threads; wrapping a second builder for the same entity type adds no new row.
	 */
	private final Collection<String> eventDurationNames = 
			Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public DtoMonitor(){
		this(null);
	}
	
	/**
	 * Registration happens inside the constructor, so the monitor is registered before the caller
	 * holds the reference.
	 */
	public DtoMonitor(String name){
		dtoMonName = name;
		DsfJmxRegistryFactory.getInstance().register(this);
	}
	
	/**
	 * Creates a new DtoBuilderMonitor with the passed in DtoBuilder as 
	 * the builder for the DtoBuilderMonitor.
	 * 
	 * @param dtoB DtoBuilder to monitor.
	 * @return DtoBuilderMonitor with the passed in DtoBuilder as its builder.
	 * 
	 */
	public <T> DtoBuilder<T> monitorDto(DtoBuilder<T> dtoB) {
		return new DtoBuilderMonitor<T>(dtoB);
	}
	
	/**
	 * Builds one row per event name registered through monitorDto, reading the shared PerfStats
	 * counters by that name.
	 */
	public TabularData getDtoAccessStats() {
		
		// Table Setup
		OpenType<?>[] columnTypes = { SimpleType.STRING, SimpleType.INTEGER,
				SimpleType.LONG, SimpleType.LONG, SimpleType.DOUBLE, 
				SimpleType.DOUBLE, SimpleType.DOUBLE, SimpleType.DATE };
		// The same array serves as both item names and descriptions; its order must match
		// columnTypes and each row's values position by position.
		String[] columnNames = { "DTO", "Count", "Min", "Max", "Total", 
				"Average", "SD","Time of Max" };
		Hashtable<String, PerfStatsImpl.EventCounter> counters = PerfStats.getEventCounters();
		
		try {
			TabularDataBuilder tdBuilder = 
				new TabularDataBuilder(columnNames,
									   columnNames, 
									   columnTypes, 
									   "DtoMonitor", 
									   "DTO Access Monitor",
									   "DTO Access Monitor",
									   "DTO Access Monitor.");
			
			for(String eventDName:eventDurationNames){
				PerfStatsImpl.EventCounter counter = counters.get(eventDName);
				if(counter != null){
					tdBuilder.addRow(new Object[] { 
						eventDName, 
						counter._count, 
						counter._minimum, 
						counter._maximum,
						counter._sum, 
						counter.getMean(), 
						counter.getSD(), 
						new Date(counter._endTimeOfMax) });
				}else{ // If not found, then return 0 for stats.
					tdBuilder.addRow(new Object[] { 
							eventDName, 
							0, 
							0L, // _minimum
							0L, // _maximum
							0D, // _sum 
							0D, // aka avg
							0D, // SD
							new Date(0)});
				}
			}
			
			return tdBuilder.getTable();
		} catch (OpenDataException e) {
			// Callers receive null when the table cannot be built.
			return null; 
		}
	}
	
	/**
	 * Monitors calls to a DtoBuilder's getDTO calls
	 */
	private class DtoBuilderMonitor<T> 
		implements DtoBuilder<T>, ConfigurableDtoBuilder<T> {
		
		private final DtoBuilder<T> builder;
		private final ConfigurableDtoBuilder<T> configurableBuilder;
		private final String eventDurationName;
		
		/**
		 * The entity type is read here, so the wrapped builder must already report it; the name is
		 * fixed for the wrapper's lifetime.
		 */
		public DtoBuilderMonitor(DtoBuilder<T> builder){
			this.builder = builder;
			
			Class<T> clazz = builder.getEntityType();
			// For example, an entity class a.b.Order gives "DtoBuilderMonitor" the event name
			// "DtoBuilder.getDTO - a.b.Order".
			eventDurationName = "DtoBuilder.getDTO - " + 
						clazz.getPackage().getName() + "." +
						clazz.getSimpleName();
			eventDurationNames.add(eventDurationName);
			configurableBuilder = builder instanceof ConfigurableDtoBuilder ? 
				(ConfigurableDtoBuilder<T>)builder : null;
		}
		
		/**
		 * Return the class type of the entity the monitored DtoBuilder creates.
		 * @return the class type of the entity this DtoBuilder creates 
		 */
		public Class<T> getEntityType() {
			return builder.getEntityType();
		}
		
		/**
		 * Given an entity id, returns the dto built by the monitored builder,
		 * timing the call.
		 * @param id entity id as a String
		 * @return the dto built by the monitored builder.
		 */
		public T getDTO(String id) { 
			// The timer stops in finally, so calls that throw are counted and timed as well.
			EventDuration getDtoDuration = new EventDuration(eventDurationName);
			try {
				return builder.getDTO(id);
			} finally {
				getDtoDuration.endEvent();
			}
		}
		
		/**
		 * Given an entity id, returns the dto built by the monitored builder.
		 * This method implements {@link ConfigurableDtoBuilder}; if the monitored
		 * builder is not configurable, the parameters are ignored.
		 * @param id entity id
		 * @param params configuration parameters
		 * @return the dto built by the monitored builder.
		 */
		public T getDTO(String id, Map<String, String> params) {
			if(configurableBuilder != null){
				EventDuration getDtoDuration = new EventDuration(eventDurationName);
				try {
					return configurableBuilder.getDTO(id, params);
				} finally {
					getDtoDuration.endEvent();
				}
			} else {
				return getDTO(id);
			}
		}
	}
	
	/**
	 * For example, the name "sync" gives "sync_DtoBuilderMonitor"; a null name gives just
	 * "DtoBuilderMonitor".
	 */
	public String getName() {
    	return new StringBuilder(
    		(null != dtoMonName)?
    			new StringBuilder(dtoMonName).append("_").toString():""
    		).append("DtoBuilderMonitor").toString();
    	
	}
	
}
