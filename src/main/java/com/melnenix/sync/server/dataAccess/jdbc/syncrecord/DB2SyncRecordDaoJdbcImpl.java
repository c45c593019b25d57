/*
 * DB2 record DAO that takes all its queries and audit behaviour from the Oracle implementation,
 * passing the data source, table name, audit DAO and audit policy straight through with nothing
 * overridden.
 */
package com.melnenix.sync.server.dataAccess.jdbc.syncrecord;

import com.melnenix.sync.server.SyncRecordAuditPolicy;
import com.melnenix.sync.server.dataAccess.SyncRecordAuditDao;

import javax.sql.DataSource;

public class DB2SyncRecordDaoJdbcImpl extends OracleSyncRecordDaoJdbcImpl {

    public DB2SyncRecordDaoJdbcImpl(DataSource ds, String tableName, SyncRecordAuditDao syncRecordAuditDao,
            SyncRecordAuditPolicy auditPolicy) {
        super(ds, tableName, syncRecordAuditDao, auditPolicy);
    }

}
