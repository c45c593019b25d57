/*
 * HSQL record reader that reuses the Oracle base DAO unchanged, forwarding the data source and
 * table name.
 */
package com.melnenix.sync.server.dataAccess.jdbc.syncrecord;

import javax.sql.DataSource;

public class HSQLSyncRecordBaseJdbcDaoImpl extends OracleSyncRecordBaseJdbcDaoImpl {

    public HSQLSyncRecordBaseJdbcDaoImpl(DataSource dataSource, String tableName) {
        super(dataSource, tableName);
    }

}
