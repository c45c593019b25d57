package com.melnenix.sync.server;

import com.melnenix.sync.TestServer;
import com.melnenix.sync.service.SynchronizationException;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The tests of SyncServerAdminTest with the root context on MariaDB (database sync_test, user sync,
 * as .ci/run sets up), so the DAOs run through their MySQL implementations.
 */
public class SyncServerAdminOnMariaDbTest extends SyncServerAdminTest {

    @BeforeClass
    public static void start() throws Exception {
        JdbcTemplate admin = new JdbcTemplate(new DriverManagerDataSource("jdbc:mariadb://localhost/", "sync", "sync"));
        admin.execute("DROP DATABASE IF EXISTS sync_test");
        admin.execute("CREATE DATABASE sync_test");
        start(TestServer.root("mariadb-test", "jdbc:mariadb://localhost/sync_test?useMysqlMetadata=true&useBulkStmtsForInserts=false", "sync", "sync"));
    }

    /** The records of two syncs in one transaction are written in one batch at commit. */
    @Test
    public void twoSyncsInOneTransactionAreDelivered() throws Exception {
        long base = server.maxId();
        new TransactionTemplate(new DataSourceTransactionManager(server.bean(DataSource.class))).execute(status -> {
            try {
                service.sync("1");
                service.sync("3");
            } catch (SynchronizationException e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
        server.awaitRows(LOCAL, base, "1:UPDATE:SYNCED", "3:UPDATE:SYNCED");
    }
}
