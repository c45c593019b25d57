/*
 * Supplies MySQL SQL for the transmitter heartbeat, expiry and update statements. Elapsed time is
 * measured as whole seconds converted to milliseconds.
 */
package com.melnenix.sync.server.dataAccess.jdbc.cluster;

import javax.sql.DataSource;

public class MySQLSyncServerNodeDaoJdbcImpl extends NumericBooleanSupportSyncServerNodeDaoJdbc {

	public MySQLSyncServerNodeDaoJdbcImpl(DataSource ds) {
		super(ds);
	}
	
	private String getTimeDiff() {
		// Difference of Unix times in seconds, times 1000. Example: a heartbeat 30 s ago gives
		// 30000. Resolution is one second.
		return new StringBuilder("((UNIX_TIMESTAMP() - UNIX_TIMESTAMP(HEARTBEAT)) * 1000)").toString();
	}
	
	@Override
	protected String getClearExpiredTransmitterStmt() {
		// MySQL rejects an UPDATE whose subquery reads the same table directly. The derived table
		// t1 gets around that. Rows are selected by IS_TRANSMITTER IS NOT NULL, not by = 1.
		return new StringBuilder("UPDATE ").append(tableName).append(" SET IS_TRANSMITTER = NULL, HEARTBEAT = NULL WHERE URL IN ")
				.append("(SELECT URL FROM (SELECT URL, HEARTBEAT FROM ").append(tableName).append(" WHERE IS_TRANSMITTER IS NOT NULL GROUP BY URL HAVING ")
				.append(getTimeDiff()).append(" > ?) AS t1)").toString();
	}

	@Override
	protected String getGetHeartbeatStmt() {
		// The column order matches the positional reads in getTransmitterHeartbeat.
		return new StringBuilder("SELECT URL, ").append(getTimeDiff()).append(", SERVER_ID FROM ").append(tableName)
				.append(", ").append(keystore_tableName).append(" WHERE IS_TRANSMITTER = ? GROUP BY URL, SERVER_ID").toString();
	}

	@Override
	protected String getUpdateTimestampStmt() {
		// NOW() stamps the heartbeat with the database server's clock.
		return new StringBuilder("UPDATE ").append(tableName).append(" SET IS_TRANSMITTER = 1, HEARTBEAT = ").append("NOW()")
				.append(" WHERE URL = ?").toString();
	}

}
