package com.melnenix.sync.server.dataAccess.db.liquibase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

import liquibase.database.Database;
import liquibase.database.core.DB2Database;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.sqlgenerator.core.RenameColumnGenerator;
import liquibase.statement.core.RenameColumnStatement;

/**
 * Enables column renaming on DB2 when the installed Liquibase does not support it.
 * The default {@link RenameColumnGenerator} is replaced with a subclass that generates
 * <code>ALTER TABLE ... RENAME COLUMN</code> SQL for DB2. This relies on internal
 * Liquibase APIs, accessed partly through reflection.
 */
public class DB2ColumnRenameEnabler {
    // -------------------
    // Properties (Beans)
    // -------------------

    private DataSource dataSource = null;

    // --------------------------
    // Initialization and Health
    // --------------------------

    /**
     * Registers the DB2-enabled rename column generator if the database is DB2 (or cannot be
     * determined) and Liquibase does not support column renaming on DB2 by itself.
     */
    public void init() {
        // The shared factory from getInstance() is modified below, so the replacement affects
        // every later Liquibase use of this factory.
        SqlGeneratorFactory generatorFactory = SqlGeneratorFactory.getInstance();

        // Default to DB2 if we can't determine anything
        boolean tryToOverride = true;
        
        // Try to determine if the database is DB2 and, if we can't tell, just assume it
        if (this.dataSource != null) {
            // Without a data source, or when the lookup throws an SQLException, tryToOverride
            // stays true and DB2 is assumed.
            Connection conn = null;
            try {
                conn = this.dataSource.getConnection();
                DatabaseMetaData meta = conn.getMetaData();
                String productName = meta.getDatabaseProductName();
                if (productName != null) {
                    // This is a case-insensitive substring match. A null product name leaves the
                    // DB2 assumption in place.
                    tryToOverride = productName.toLowerCase().contains("db2");
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    try {
                        // The connection is opened only to read the product name and is closed
                        // here even after a failed lookup.
                        conn.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The RenameColumnStatement constructor differs between Liquibase versions
        RenameColumnStatement renameStmt = null;
        // This is set only when the catalog-taking constructor exists. The generator uses the same
        // flag to pick which escaping signatures to call, so the two are treated as changing
        // together.
        boolean supportsCatalogArgument = false;
        try {
            try {
                // Constructor without a catalog argument
                Constructor<RenameColumnStatement> ctor = RenameColumnStatement.class.getConstructor(
                        String.class, String.class, String.class, String.class, String.class);
                // This all-null statement is only passed to supports() below, as a probe for the
                // installed Liquibase.
                renameStmt = ctor.newInstance(null, null, null, null, null);
            } catch (NoSuchMethodException e) {
                // Constructor with a catalog argument
                supportsCatalogArgument = true;
                Constructor<RenameColumnStatement> ctor = RenameColumnStatement.class.getConstructor(
                        String.class, String.class, String.class, String.class, String.class, String.class);
                renameStmt = ctor.newInstance(null, null, null, null, null, null);
            }
        } catch (Exception e) {
            // If neither constructor works, init() fails with this exception and no generator is
            // replaced.
            throw new RuntimeException("Unable to construct RenameColumnStatement", e);
        }

        if (tryToOverride) {
            // This is checked against a fresh DB2Database even when DB2 was only assumed. If
            // Liquibase already handles the statement, the default generator stays registered and
            // only a warning is printed.
            if (!generatorFactory.supports(renameStmt, new DB2Database())) {
                // The default generator is removed before the subclass is registered, so rename
                // requests reach the subclass. Other databases still get the default logic through
                // super.
                generatorFactory.unregister(RenameColumnGenerator.class);
                generatorFactory.register(new DB2EnabledRenameColumnGenerator(supportsCatalogArgument));
                System.out.println("Liquibase configured to allow column renaming on DB2.  Consider upgrading Liquibase.");
            } else {
                System.err.println("Liquibase supports native column renaming on DB2.  Please disable " + this.getClass().getCanonicalName());
            }
        }
    }

    // ---------------------
    // Property Set Methods
    // ---------------------
    
    /**
     * Sets the {@link DataSource} for determining the database platform.
     * @param ds the {@link DataSource} to set
     */
    public void setDataSource(DataSource ds) {
        this.dataSource = ds;
    }

    /**
     * Rename column generator that generates <code>ALTER TABLE ... RENAME COLUMN</code> SQL
     * for DB2 and delegates to the default generator for other databases.
     */
    private static class DB2EnabledRenameColumnGenerator extends RenameColumnGenerator {
        private boolean supportsCatalogArgument = false;
        public DB2EnabledRenameColumnGenerator(boolean supportsCatalogArgument) {
            this.supportsCatalogArgument = supportsCatalogArgument;
        }

        @Override
        public Sql[] generateSql(RenameColumnStatement stmt, Database database, SqlGeneratorChain generatorChain) {
            Sql[] sql;
            // Only DB2 gets hand-built SQL; every other database goes through the inherited
            // generator.
            if (database instanceof DB2Database) {
                UnparsedSql alterTableQuery;
                try {
                    // The escaping methods take a catalog argument only in some Liquibase versions
                    alterTableQuery =  this.supportsCatalogArgument
                            ? getUnparsedSql(stmt, database)
                            : getUnparsedSqlLegacy(stmt, database);
                } catch (Exception e) {
                    throw new RuntimeException("Error generating SQL", e);
                }
                sql = new Sql[] { alterTableQuery };
            } else {
                sql = super.generateSql(stmt, database, generatorChain);
            }
            return sql;
        }

        @Override
        public boolean supports(RenameColumnStatement statement, Database database) {
            // DB2 is claimed regardless of the inherited check; other databases keep the inherited
            // answer.
            if (database instanceof DB2Database || super.supports(statement, database)) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Generates unparsed rename column SQL, calling the escaping methods of the
         * {@link Database} object that take a catalog argument through reflection.
         * 
         * @param stmt the rename column statement
         * @param database the {@link Database} definition
         * @return unparsed SQL
         * @throws Exception
         */
        private UnparsedSql getUnparsedSql(RenameColumnStatement stmt, Database database) throws Exception {
            Class<? extends Database> dbClass = database.getClass();
            // getDeclaredMethod finds only methods declared by the runtime class itself, not
            // inherited ones. The concrete Database class must declare both overloads, or the
            // NoSuchMethodException is wrapped by generateSql.
            Method escapeTableNameMethod = dbClass.getDeclaredMethod("escapeTableName", String.class, String.class, String.class);
            Method escapeColumnNameMethod = dbClass.getDeclaredMethod("escapeColumnName", String.class, String.class, String.class, String.class);

            // The catalog argument is passed as null in every call. Example: schema S, table T,
            // old column A and new column B give ALTER TABLE <escaped S/T> RENAME COLUMN <escaped
            // A> TO <escaped B>, with all escaping done by the Database object.
            return new UnparsedSql("ALTER TABLE "
                    + escapeTableNameMethod.invoke(database, null, stmt.getSchemaName(), stmt.getTableName())
                    + " RENAME COLUMN "
                    + escapeColumnNameMethod.invoke(database, null, stmt.getSchemaName(), stmt.getTableName(), stmt.getOldColumnName())
                    + " TO "
                    + escapeColumnNameMethod.invoke(database, null, stmt.getSchemaName(), stmt.getTableName(), stmt.getNewColumnName()));
        }

        /**
         * Generates unparsed rename column SQL using the escaping methods without a catalog argument.
         * 
         * @see #getUnparsedSql(RenameColumnStatement, Database)
         * @param stmt
         * @param database
         * @return unparsed SQL
         * @throws Exception
         */
        private UnparsedSql getUnparsedSqlLegacy(RenameColumnStatement stmt, Database database) throws Exception {
            Class<? extends Database> dbClass = database.getClass();
            // This is the same lookup as in getUnparsedSql, with one String parameter fewer per
            // method.
            Method escapeTableNameMethod = dbClass.getDeclaredMethod("escapeTableName", String.class, String.class);
            Method escapeColumnNameMethod = dbClass.getDeclaredMethod("escapeColumnName", String.class, String.class, String.class);

            return new UnparsedSql("ALTER TABLE "
                    + escapeTableNameMethod.invoke(database, stmt.getSchemaName(), stmt.getTableName())
                    + " RENAME COLUMN "
                    + escapeColumnNameMethod.invoke(database, stmt.getSchemaName(), stmt.getTableName(), stmt.getOldColumnName())
                    + " TO "
                    + escapeColumnNameMethod.invoke(database, stmt.getSchemaName(), stmt.getTableName(), stmt.getNewColumnName()));
        }
    }
}
