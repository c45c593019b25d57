/*
 * Tests database plumbing on a separate named in-memory HSQLDB per test, so the tests share no
 * data. One runs a Liquibase changelog twice under different contexts to create and then drop a
 * unique constraint. Another wraps connections in proxies that report a different product name, to
 * check dialect detection and that the DAOs' init refuses the database. The last wraps connections
 * so that one method fails, to check that ending a BaseJdbcDao transaction leaves failed work
 * uncommitted and closes the connection.
 */
package com.melnenix.sync.server.dataAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.server.dataAccess.jdbc.BaseJdbcDao;
import com.melnenix.sync.server.dataAccess.jdbc.SyncRecordAuditDaoJdbc;
import com.melnenix.sync.server.dataAccess.jdbc.SyncRecordDaoJdbc;
import com.melnenix.sync.server.dataAccess.jdbc.SyncServerNodeDaoJdbc;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import liquibase.integration.spring.SpringLiquibase;

import org.junit.Test;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DelegatingDataSource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The Liquibase helper DropAnonymousUniqueConstraint, the DAO facades' dialect detection and the DAOs'
 * own transactions, on in-memory HSQLDB.
 */
public class DatabaseSupportTest {

    /** A facade, to reach its dialect and its init as Spring does. */
    static class NodeDao extends SyncServerNodeDaoJdbc {
        NodeDao(DataSource ds) {
            // Sets only the data source; start runs init, as Spring does once properties are set.
            setDataSource(ds);
        }

        String dialect() {
            return getDialect().name();
        }

        void start() {
            init();
        }
    }

    /** A DAO that inserts a row in its own transaction, which it marks failed or not, and ends it. */
    static class TxDao extends BaseJdbcDao {
        TxDao(DataSource ds) {
            setDataSource(ds);
        }

        /**
         * Overridden to do nothing, so no dialect check or setup runs for this DAO.
         */
        protected void init() {
        }

        /**
         * The statement runs on getConnection(), the connection of the transaction just started;
         * endTransaction in finally runs whether the insert or setError succeeded or not.
         */
        void insert(boolean failed) throws SQLException {
            TxHandle tx = startTransaction();
            try (Statement s = getConnection().createStatement()) {
                s.executeUpdate("INSERT INTO TX_TEST VALUES (1)");
                if (failed) {
                    tx.setError();
                }
            } finally {
                tx.endTransaction();
            }
        }
    }

    private static DataSource hsqldb(String name) {
        // sql.syntax_ora=true turns on HSQLDB's Oracle syntax mode; each name gives a distinct
        // in-memory database within the JVM.
        return new DriverManagerDataSource("jdbc:hsqldb:mem:" + name + ";sql.syntax_ora=true", "SA", "");
    }

    @Test
    public void dropAnonymousUniqueConstraintDropsTheColumnsConstraint() throws Exception {
        DataSource ds = hsqldb("liquibase");
        JdbcTemplate jdbc = new JdbcTemplate(ds);
        // The "create" context runs the changesets that create DROP_TEST with a unique CODE
        // column; the duplicate insert below must then be refused.
        liquibase(ds, "create");
        jdbc.update("INSERT INTO DROP_TEST (ID, CODE) VALUES (1, 'a')");
        try {
            jdbc.update("INSERT INTO DROP_TEST (ID, CODE) VALUES (2, 'a')");
            fail("the UNIQUE constraint was not created");
        } catch (Exception expected) {
        }
        // The drop, then a second run that finds no constraint and does nothing.
        liquibase(ds, "drop");
        jdbc.update("INSERT INTO DROP_TEST (ID, CODE) VALUES (2, 'a')");
        assertEquals(Integer.valueOf(2), jdbc.queryForObject("SELECT COUNT(*) FROM DROP_TEST WHERE CODE = 'a'", Integer.class));
        assertEquals(Integer.valueOf(2), jdbc.queryForObject(
                "SELECT COUNT(*) FROM DATABASECHANGELOG WHERE ID IN ('2-drop', '3-drop-again')", Integer.class));
    }

    @Test
    public void hsqldbIsDetectedAndAnUnknownProductStopsTheFacades() {
        DataSource ds = hsqldb("dialect");
        NodeDao hsql = new NodeDao(ds);
        hsql.start();
        assertEquals("HSQL", hsql.dialect());

        // The proxied connections report PostgreSQL, which is not a known dialect, so detection
        // gives UNKNOWN.
        final DataSource other = reportingProduct(ds, "PostgreSQL");
        assertEquals("UNKNOWN", new NodeDao(other).dialect());
        // Each facade's init must throw SynchronizationServiceRuntimeException with the unknown
        // dialect message.
        Runnable[] facades = {
            () -> new NodeDao(other).start(),
            () -> new SyncRecordDaoJdbc() { { setDataSource(other); init(); } },
            () -> new SyncRecordAuditDaoJdbc() { { setDataSource(other); init(); } }
        };
        for (Runnable facade : facades) {
            try {
                facade.run();
                fail("init accepted an unknown database");
            } catch (SynchronizationServiceRuntimeException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("Unknown database dialect"));
            }
        }
    }

    /** A failed rollback leaves the work uncommitted; a failed restore of auto-commit still closes the connection. */
    @Test
    public void endTransactionCommitsNoFailedWorkAndClosesTheConnection() throws Exception {
        DataSource ds = hsqldb("tx");
        JdbcTemplate jdbc = new JdbcTemplate(ds);
        jdbc.execute("CREATE TABLE TX_TEST (ID INT)");
        List<Connection> opened = new ArrayList<Connection>();
        // First run: the work is marked failed and the rollback throws. Second run: the work
        // commits, then turning auto-commit back on throws. Each must surface a SQLException.
        for (String broken : new String[] {"rollback", "setAutoCommit"}) {
            try {
                new TxDao(failing(ds, broken, opened)).insert(broken.equals("rollback"));
                fail(broken + " did not fail");
            } catch (SQLException expected) {
            }
        }
        // opened holds the real connections in run order, so both closes are checked on the
        // connections themselves, not on the proxies.
        assertTrue(opened.get(0).isClosed());
        assertTrue(opened.get(1).isClosed());
        // One row: the second run committed before the auto-commit restore failed, while the first
        // run's row was never committed.
        assertEquals(Integer.valueOf(1), jdbc.queryForObject("SELECT COUNT(*) FROM TX_TEST", Integer.class));
    }

    private static void liquibase(DataSource ds, String contexts) throws Exception {
        // afterPropertiesSet runs the changelog at once; the contexts restrict which changesets
        // run.
        SpringLiquibase liquibase = new SpringLiquibase();
        liquibase.setDataSource(ds);
        liquibase.setResourceLoader(new DefaultResourceLoader());
        liquibase.setChangeLog("classpath:com/melnenix/sync/server/dataAccess/drop-unique-changelog.xml");
        liquibase.setContexts(contexts);
        liquibase.afterPropertiesSet();
    }

    /** The real HSQLDB connections, added to opened, whose given method fails (setAutoCommit only when turning it on). */
    private static DataSource failing(DataSource ds, final String method, final List<Connection> opened) {
        final ClassLoader cl = DatabaseSupportTest.class.getClassLoader();
        return new DelegatingDataSource(ds) {
            @Override
            public Connection getConnection() throws SQLException {
                final Connection con = super.getConnection();
                opened.add(con);
                return (Connection) Proxy.newProxyInstance(cl, new Class<?>[] {Connection.class}, (p, m, args) -> {
                    // setAutoCommit(false) at the start of a transaction passes through; only
                    // setAutoCommit(true), or any call of another named method, throws. args is
                    // null for methods without parameters.
                    if (m.getName().equals(method) && (args == null || Boolean.TRUE.equals(args[0]))) {
                        throw new SQLException("connection broken");
                    }
                    return m.invoke(con, args);
                });
            }
        };
    }

    /** The real HSQLDB connections, whose metadata reports another product name. */
    private static DataSource reportingProduct(DataSource ds, final String product) {
        final ClassLoader cl = DatabaseSupportTest.class.getClassLoader();
        return new DelegatingDataSource(ds) {
            @Override
            public Connection getConnection() throws SQLException {
                final Connection con = super.getConnection();
                return (Connection) Proxy.newProxyInstance(cl, new Class<?>[] {Connection.class}, (p, m, args) -> {
                    // Only getMetaData is intercepted; every other call goes to the real
                    // connection.
                    if (!m.getName().equals("getMetaData")) {
                        return m.invoke(con, args);
                    }
                    final DatabaseMetaData md = con.getMetaData();
                    // The metadata proxy answers getDatabaseProductName with product and passes
                    // every other call to the real metadata.
                    return Proxy.newProxyInstance(cl, new Class<?>[] {DatabaseMetaData.class}, (p2, m2, args2) ->
                            m2.getName().equals("getDatabaseProductName") ? product : m2.invoke(md, args2));
                });
            }
        };
    }
}
