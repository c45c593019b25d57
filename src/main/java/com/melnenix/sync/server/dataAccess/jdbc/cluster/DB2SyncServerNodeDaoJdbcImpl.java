/*
 * Supplies DB2 SQL for the transmitter heartbeat, expiry and update statements. Elapsed time is
 * computed in milliseconds from day and seconds-since-midnight differences.
 */
package com.melnenix.sync.server.dataAccess.jdbc.cluster;

import javax.sql.DataSource;

public class DB2SyncServerNodeDaoJdbcImpl extends NumericBooleanSupportSyncServerNodeDaoJdbc {

	public DB2SyncServerNodeDaoJdbcImpl(DataSource ds) {
		super(ds);
	}
	
	private String getTimeDiff() {
		// Whole days times 86400, plus the seconds-since-midnight difference, times 1000. Example:
		// a heartbeat at 23:59:50 and now 00:00:10 the next day gives 86400 + (10 - 86390) = 20 s,
		// or 20000 ms. SUM lets the expression sit in HAVING with GROUP BY.
		return new StringBuilder("SUM(((DAYS(CURRENT_TIMESTAMP) - DAYS(HEARTBEAT)) * 86400) + (SYSFUN.MIDNIGHT_SECONDS(CURRENT_TIMESTAMP) - SYSFUN.MIDNIGHT_SECONDS(HEARTBEAT))) * 1000").toString();
	}
	
	@Override
	protected String getClearExpiredTransmitterStmt() {
		// Clears both the flag and the heartbeat of a transmitter whose elapsed milliseconds
		// exceed the bound parameter.
		return new StringBuilder("UPDATE ").append(tableName).append(" SET IS_TRANSMITTER = NULL, HEARTBEAT = NULL WHERE URL IN ")
				.append("(SELECT URL FROM ").append(tableName).append(" WHERE IS_TRANSMITTER = 1 GROUP BY URL HAVING ")
				.append(getTimeDiff()).append(" > ?)").toString();
	}

	@Override
	protected String getGetHeartbeatStmt() {
		// The column order matches the positional reads in getTransmitterHeartbeat.
		return new StringBuilder("SELECT URL, ").append(getTimeDiff()).append(", SERVER_ID FROM ").append(tableName)
				.append(", ").append(keystore_tableName).append(" WHERE IS_TRANSMITTER = ? GROUP BY URL, SERVER_ID").toString();
	}

	@Override
	protected String getUpdateTimestampStmt() {
		// The flag is written as 1, and the heartbeat takes the database clock rather than the
		// application's clock.
		return new StringBuilder("UPDATE ").append(tableName).append(" SET IS_TRANSMITTER = 1, HEARTBEAT = ").append("CURRENT_TIMESTAMP")
				.append(" WHERE URL = ?").toString();
	}

}
