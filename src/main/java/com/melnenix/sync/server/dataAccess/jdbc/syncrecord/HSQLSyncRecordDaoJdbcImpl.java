/*
 * HSQL record DAO that keeps the Oracle implementation but, once constructed, uses a ROWNUM-paged
 * query to fetch a destination's next records.
 */
package com.melnenix.sync.server.dataAccess.jdbc.syncrecord;

import com.melnenix.sync.server.SyncRecordAuditPolicy;
import com.melnenix.sync.server.dataAccess.SyncRecordAuditDao;

import javax.sql.DataSource;

public class HSQLSyncRecordDaoJdbcImpl extends OracleSyncRecordDaoJdbcImpl {

    public HSQLSyncRecordDaoJdbcImpl(DataSource ds, String tableName, SyncRecordAuditDao syncRecordAuditDao,
            SyncRecordAuditPolicy auditPolicy) {
        super(ds, tableName, syncRecordAuditDao, auditPolicy);
        // init is called here, after the superclass constructor, so this override's statement is
        // the one held when construction finishes.
        init();
    }
    
    @Override
    public void init() {
        super.init();
        
        // Parameters are 1 the target client, 2 and 3 the two accepted statuses, and 4 and 5 the
        // inclusive rn bounds. Rows are numbered in a select wrapped around the ordered subquery,
        // so rn follows ascending id; bounds 11 and 20 give the second ten records. The extra rn
        // column comes first, which buildSyncRecord tolerates because it reads columns by name.
        getNextSyncRecordsForDestinationStmt = new StringBuilder("SELECT rn, ID, ENTITY_ID, ENTITY_TYPE, SOURCE_APP, TARGET_CLIENT, ACTION, STATUS, RETRIES, CREATED, LAST_MODIFIED FROM (SELECT ROWNUM rn, ID, ENTITY_ID, ENTITY_TYPE, SOURCE_APP, TARGET_CLIENT, ACTION, STATUS, RETRIES, CREATED, LAST_MODIFIED FROM (").
        append(this.selectAllFieldsNoMessage).
        append("WHERE target_client = ? AND (status = ? OR status = ?) ORDER BY id ASC").
        append(")) WHERE rn BETWEEN ? AND ? ORDER BY rn").toString();
    }

}
