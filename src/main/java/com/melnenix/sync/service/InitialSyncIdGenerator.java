package com.melnenix.sync.service;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Supplies the ids of existing data for an initial sync.
 */
public interface InitialSyncIdGenerator {

	/**
	 * Returns the ids for the named entity type as a ResultSet. close() is the matching cleanup
	 * and may throw SQLException.
	 */
	public ResultSet getIds(String entityType);
	
	public void close() throws SQLException;
	
}
