package com.melnenix.sync.server.monitor;

import com.melnenix.util.aconsole.jmx.AdminConsoleMBeanIntf;

import javax.management.openmbean.TabularData;

/**
 * JMX view of a DtoMonitor's per-builder timing statistics.
 */
public interface DtoMonitorMBean extends AdminConsoleMBeanIntf{
	/**
	 * Gets the DtoMonitor's TabularData resulting from monitored Dtos. 
	 * @return TabularData resulting from monitored Dtos; 
	 * null if the table could not be built.
	 */
	public TabularData getDtoAccessStats();
}
