/*
 * Drops a unique constraint whose name is not known in advance, found from a table and column, as
 * a Liquibase custom change. generateStatements reads the JDBC product name and picks one of three
 * catalog lookups: an Oracle DDL scan, a DB2 SYSCAT join, or an INFORMATION_SCHEMA join for
 * anything else. It stores the found name in constraintName and returns either one drop statement
 * or none. getConfirmationMessage reads that stored name, so it reflects the last
 * generateStatements call. With debug on, each lookup first prints catalog contents to standard
 * output.
 */
package com.melnenix.sync.server.dataAccess.db.liquibase;

import java.lang.reflect.Constructor;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.regex.Pattern;

import liquibase.change.custom.CustomSqlChange;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.DropUniqueConstraintStatement;

public class DropAnonymousUniqueConstraint implements CustomSqlChange {
    /**
     * Bound as a query parameter in every lookup and passed to the drop statement, so its letter
     * case must match how the catalog stores it.
     */
    private String tableName;
    /**
     * The DB2 and generic lookups compare this exactly, while the Oracle lookup lowercases both it
     * and the DDL text.
     */
    private String columnName;
    /**
     * Read through Boolean.valueOf, so null or any text other than "true" in any letter case
     * leaves debugging off.
     */
    private String debug;
    /**
     * Holds the name found by the last generateStatements call, or null when none was found.
     */
    private String constraintName;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDebug() {
        return debug;
    }

    /**
     * Sets whether to print the results of the constraint lookup queries.
     *
     * @param debug "true" to turn on debugging output
     */
    public void setDebug(String debug) {
        this.debug = debug;
    }

    public String getConfirmationMessage() {
        // Before generateStatements has run, constraintName is null, so the "No unique constraint
        // found" text is returned.
        return this.constraintName != null
                ? "Dropped unique constraint [" + this.constraintName + "] from [" + tableName + "." + columnName + "]"
                : "No unique constraint found for [" + tableName + "." + columnName + "]";
    }

    public void setFileOpener(ResourceAccessor resourceAccessor) {}

    public void setUp() throws SetupException {}

    public ValidationErrors validate(Database database) {
        return new ValidationErrors();
    }

    public SqlStatement[] generateStatements(Database db) throws CustomChangeException {
        // Determine the database product
        JdbcConnection conn = null;
        boolean isOracle = false;
        boolean isDb2 = false;

        try {
            // Any Throwable raised while detecting the product is rethrown wrapped in a
            // CustomChangeException.
            conn = getConnection(db);
            String productName = conn.getDatabaseProductName();
            // A null product name leaves both flags false, so the INFORMATION_SCHEMA lookup is
            // used. Matching is a lowercase substring test, so any name containing "DB2" in any
            // case selects the DB2 lookup.
            if (productName != null) {
                isOracle = productName.toLowerCase().contains("oracle");
                isDb2 = productName.toLowerCase().contains("db2");
            }
        } catch (Throwable t) {
            throw new CustomChangeException(t);
        }

        // Choose the best method to retrieve the constraint name
        this.constraintName = isOracle 
                ? findOracleConstraintName(db)
                : isDb2
                    ? findDb2ConstraintName(db)
                    : findConstraintName(db);

        SqlStatement[] result;

        // A null name means no matching constraint. The empty array then lets the change complete
        // without running any SQL.
        if (this.constraintName != null) {
            // Attempt to drop the constraint
            Class<DropUniqueConstraintStatement> clazz = DropUniqueConstraintStatement.class;
            DropUniqueConstraintStatement duStatement;

            try {
                // The constructor differs between Liquibase versions: the three-argument form
                // takes schema, table and constraint, and the four-argument form adds a leading
                // catalog. Both forms get null for the leading names. The outer catch turns any
                // reflection failure, including a missing four-argument constructor, into a
                // RuntimeException rather than a CustomChangeException.
                try {
                    // Constructor without a catalog argument
                    Constructor<DropUniqueConstraintStatement> duConstructor = clazz.getConstructor(
                            String.class, String.class, String.class);
                    duStatement = duConstructor.newInstance(null, tableName, constraintName);
                } catch (NoSuchMethodException e) {
                    // Constructor with a catalog argument
                    Constructor<DropUniqueConstraintStatement> duConstructor = clazz.getConstructor(
                            String.class, String.class, String.class, String.class);
                    duStatement = duConstructor.newInstance(null, null, tableName, constraintName);
                }
            } catch (Exception e) {
                throw new RuntimeException("Unable to construct DropUniqueConstraintStatement", e);
            }

            result = new SqlStatement[] { duStatement };
        } else {
            // Don't do anything
            result = new SqlStatement[0];
        }

        return result;
    }

    /**
     * Retrieves the {@link JdbcConnection} from the database definition.
     * 
     * @param db the database definition
     * @return the connection, or null if it is not a JDBC connection
     */
    private JdbcConnection getConnection(Database db) {
        DatabaseConnection dbConnection = db.getConnection();
        JdbcConnection conn = null;
        // Any other DatabaseConnection type yields null. Callers use the result inside their
        // Throwable handlers, so a failure there surfaces as a CustomChangeException.
        if (dbConnection instanceof JdbcConnection) {
            conn = (JdbcConnection)dbConnection;
        }
        return conn;
    }

    private String findDb2ConstraintName(Database db) throws CustomChangeException {
        boolean doDebug = Boolean.valueOf(this.debug);
        String constraintName = null;

        try {
            JdbcConnection conn = getConnection(db);
            // This looks for a unique constraint (TYPE 'U') on tableName in the default schema
            // that uses columnName. The NOT EXISTS clause, using the same three values, leaves out
            // a constraint that also covers another column.
            String constraintNameQuery = "SELECT tc.CONSTNAME FROM SYSCAT.TABCONST tc, SYSCAT.KEYCOLUSE kc "
                    + "WHERE tc.TABSCHEMA = ? AND tc.TABNAME = ? AND tc.TYPE = 'U' AND kc.COLNAME = ? AND kc.CONSTNAME = tc.CONSTNAME "
                    + "AND NOT EXISTS (SELECT tc2.CONSTNAME FROM SYSCAT.TABCONST tc2, SYSCAT.KEYCOLUSE kc2 "
                        + "WHERE tc2.TABSCHEMA = ? AND tc2.TABNAME = ? AND tc2.TYPE = 'U' AND kc2.COLNAME <> ? AND kc2.CONSTNAME = tc2.CONSTNAME "
                        + "AND tc2.CONSTNAME = tc.CONSTNAME)";

            // Prints both catalog tables in full, then runs the lookup with the same six
            // parameters.
            if (doDebug) {
                generateDebugOutput(conn, constraintNameQuery, new String[] {
                                db.getDefaultSchemaName(), this.tableName, this.columnName,
                                db.getDefaultSchemaName(), this.tableName, this.columnName
                            }, new String[] {
                                "SELECT * FROM SYSCAT.TABCONST",
                                "SELECT * FROM SYSCAT.KEYCOLUSE"
                            });
            }

            PreparedStatement ps = null;
            ResultSet rs = null;

            try {
                ps = conn.prepareStatement(constraintNameQuery);
                // Parameters 4 to 6 repeat 1 to 3 for the NOT EXISTS subquery. Both use the
                // default schema, so a table in another schema is not found.
                ps.setString(1, db.getDefaultSchemaName());
                ps.setString(2, this.tableName);
                ps.setString(3, this.columnName);
                ps.setString(4, db.getDefaultSchemaName());
                ps.setString(5, this.tableName);
                ps.setString(6, this.columnName);
                rs = ps.executeQuery();
                // Only the first row is used. If several single-column unique constraints cover
                // the column, whichever DB2 returns first is dropped.
                if (rs.next()) {
                    Object result = rs.getObject("CONSTNAME");
                    if (result != null) {
                        constraintName = result.toString();
                    }
                }
            } finally {
                // Close failures are ignored, so they cannot replace the lookup result or an
                // exception already in flight.
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException e) {}
                }
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (SQLException e) {}
                }
            }
        } catch (Throwable t) {
            // Any failure, including SQL errors, becomes a CustomChangeException, so Liquibase
            // reports the change as failed.
            throw new CustomChangeException(t);
        }

        return constraintName;
    }

    private String findOracleConstraintName(Database db) throws CustomChangeException {
        boolean doDebug = Boolean.valueOf(this.debug);
        String constraintName = null;

        try {
            JdbcConnection conn = getConnection(db);
            // Fetch the DDL of every constraint on the table
            String constraintNameQuery = "SELECT CONSTRAINT_NAME, TO_CHAR(DBMS_METADATA.GET_DDL('CONSTRAINT', CONSTRAINT_NAME)) "
                    + "FROM ALL_CONSTRAINTS WHERE TABLE_NAME = ? AND OWNER = ?";

            // Without a default schema, the connection's user name is used as the owner, because
            // ALL_CONSTRAINTS is filtered by OWNER.
            String owner = db.getDefaultSchemaName();
            if (owner == null) {
                DatabaseMetaData dmd = conn.getMetaData();
                if (dmd != null) {
                    owner = dmd.getUserName();
                }
            }

            if (doDebug) {
                generateOracleDebugOutput(conn, constraintNameQuery, owner);
            }

            // Find the constraint whose DDL declares a unique constraint on the column
            PreparedStatement ps = null;
            ResultSet rs = null;

            try {
                ps = conn.prepareStatement(constraintNameQuery);
                ps.setString(1, this.tableName);
                ps.setString(2, owner);
                rs = ps.executeQuery();
                // The loop stops once a name is set, so the first matching row wins.
                while (rs.next() && constraintName == null) {
                    String ddl = rs.getString(2);
                    ddl = ddl.toLowerCase();
                    // Line breaks become spaces because "." in String.matches does not match line
                    // terminators, so multi-line DDL would otherwise never match the pattern.
                    ddl = ddl.replaceAll("\r", " ");
                    ddl = ddl.replaceAll("\n", " ");
                    String lowerColName = this.columnName.toLowerCase();
                    // Pattern.quote keeps regex characters in the column name literal. Example:
                    // DDL containing UNIQUE ("EMAIL") lowercases to unique ("email"), columnName
                    // "Email" becomes "email", and the pattern matches. A multi-column constraint
                    // also matches if the quoted column appears after "unique".
                    if (ddl.matches(".*unique.*\"" + Pattern.quote(lowerColName) + "\".*")) {
                        constraintName = rs.getString(1);
                    }
                }
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException e) {}
                }
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (SQLException e) {}
                }
            }
        } catch (Throwable t) {
            throw new CustomChangeException(t);
        }

        return constraintName;
    }

    /**
     * Runs the Oracle lookup with the same table and owner parameters. It prints every
     * constraint's name and DDL tab-separated, without applying the column filter.
     */
    private void generateOracleDebugOutput(JdbcConnection conn, String constraintNameQuery, String owner) throws CustomChangeException {
        System.out.println();
        System.out.println("******************");
        System.out.println(constraintNameQuery);
        System.out.println("******************");
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = conn.prepareStatement(constraintNameQuery);
            ps.setString(1, this.tableName);
            ps.setString(2, owner);
            rs = ps.executeQuery();

            print("CONSTRAINT");
            print("DDL");
            System.out.println();
            while (rs.next()) {
                print(rs.getString(1));
                print(rs.getString(2));
                System.out.println();
            }
        } catch (Throwable t) {
            // Debug failures abort the change just as lookup failures do.
            throw new CustomChangeException(t);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {}
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {}
            }
        }
    }

    private String findConstraintName(Database db) throws CustomChangeException {
        boolean doDebug = Boolean.valueOf(this.debug);
        String constraintName = null;

        try {
            JdbcConnection conn = getConnection(db);
            // Joins KEY_COLUMN_USAGE to TABLE_CONSTRAINTS on the constraint name, filtering on
            // table, column and type. It filters on neither schema nor column count, so a
            // multi-column unique constraint containing the column can be returned.
            String constraintNameQuery = "SELECT tc.CONSTRAINT_NAME FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE kcu, "
                    + "INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc WHERE kcu.TABLE_NAME = ? AND kcu.COLUMN_NAME = ?"
                    + "AND tc.CONSTRAINT_TYPE = 'UNIQUE' AND tc.CONSTRAINT_NAME = kcu.CONSTRAINT_NAME";

            if (doDebug) {
                generateDebugOutput(conn, constraintNameQuery, new String[] {
                                this.tableName, this.columnName
                            }, new String[] {
                                "SELECT * FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS",
                                "SELECT * FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE"
                            });
            }

            PreparedStatement ps = null;
            ResultSet rs = null;

            try {
                ps = conn.prepareStatement(constraintNameQuery);
                ps.setString(1, this.tableName);
                ps.setString(2, this.columnName);
                rs = ps.executeQuery();
                // As in the DB2 lookup, only the first row's name is used.
                if (rs.next()) {
                    Object result = rs.getObject("CONSTRAINT_NAME");
                    if (result != null) {
                        constraintName = result.toString();
                    }
                }
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException e) {}
                }
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (SQLException e) {}
                }
            }
        } catch (Throwable t) {
            throw new CustomChangeException(t);
        }

        return constraintName;
    }

    /**
     * Runs each otherQueries entry without parameters, then constraintNameQuery with queryParams
     * bound from index 1. For each query it prints a tab-separated header of column names, then
     * every row, with SQL null shown as NULL.
     */
    private void generateDebugOutput(JdbcConnection conn, String constraintNameQuery, String[] queryParams, String[] otherQueries) throws Exception {
        String[] queries = new String[otherQueries.length + 1];
        System.arraycopy(otherQueries, 0, queries, 0, otherQueries.length);
        // The lookup query goes last, so its result prints after the catalog dumps.
        queries[queries.length-1] = constraintNameQuery;

        for (String query : queries) {
            System.out.println();
            System.out.println("******************");
            System.out.println(query);
            System.out.println("******************");
            PreparedStatement ps = null;
            ResultSet rs = null;

            try {
                ps = conn.prepareStatement(query);
                // Identity comparison picks out the lookup query, which is the String object
                // stored last in the array. The dump queries take no parameters.
                if(query == constraintNameQuery) {
                    for (int param = 0; param < queryParams.length; param++) {
                        ps.setString(param + 1, queryParams[param]);
                    }
                }
                rs = ps.executeQuery();

                ResultSetMetaData rsmd = rs.getMetaData();
                int numCols = rsmd.getColumnCount();
                // JDBC result columns are numbered from 1, hence the loop bounds.
                for (int col = 1; col <= numCols; col++) {
                    print(rsmd.getColumnName(col));
                }

                System.out.println();
                while (rs.next()) {
                    for (int col = 1; col <= numCols; col++) {
                        Object value = rs.getObject(col);
                        String str = value != null ? value.toString() : "NULL";
                        print(str);
                    }
                    System.out.println();
                }
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException e) {}
                }
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (SQLException e) {}
                }
            }
        }
    }

    /**
     * Prints a value followed by a tab, without a newline; callers end each row with println.
     * Flushing makes partial rows appear as soon as they are printed.
     */
    private void print(String s) {
        System.out.print(s);
        System.out.print('\t');
        System.out.flush();
    }
}
