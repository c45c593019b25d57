/*
 * DB2 record reader that reuses the Oracle base DAO's SQL and behaviour, forwarding only its
 * constructor arguments.
 */
package com.melnenix.sync.server.dataAccess.jdbc.syncrecord;

import javax.sql.DataSource;

public class DB2SyncRecordBaseJdbcDaoImpl extends OracleSyncRecordBaseJdbcDaoImpl {

    public DB2SyncRecordBaseJdbcDaoImpl(DataSource dataSource, String tableName) {
        super(dataSource, tableName);
    }

}
