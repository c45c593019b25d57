package com.melnenix.sync.server;

import com.melnenix.sync.TestServer;

import org.junit.BeforeClass;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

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
        start(TestServer.root("mariadb-test", "jdbc:mariadb://localhost/sync_test?useMysqlMetadata=true", "sync", "sync"));
    }
}
