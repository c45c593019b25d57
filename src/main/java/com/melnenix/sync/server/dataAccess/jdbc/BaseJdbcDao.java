package com.melnenix.sync.server.dataAccess.jdbc;

import com.melnenix.sync.common.SynchronizationServiceRuntimeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseJdbcDao {
    // Data source used to obtain connections.
    private DataSource dataSource;

    // Enum for database dialects.
    protected enum Dialect {
        ORACLE,
        DB2,
        HSQL,
        MYSQL,
        UNKNOWN
    }

    // Maximum number of statements to include in a batch query/update/etc.
    protected int maxBatchSize = 500;

    // Stores the detected database dialect.
    protected volatile Dialect currentDialect = null;

    // Maintains transaction information.
    private static final ThreadLocal<TxHandle> txHandles = new ThreadLocal<>();

    // Logging.
    private static final Logger LOG = LoggerFactory.getLogger(BaseJdbcDao.class);

    /**
     * Initializes the bean.
     */
    protected abstract void init();

    /**
     * Obtains a connection to the database.
     * @return Connection
     * @throws SQLException
     */
    protected Connection getConnection() throws SQLException {
        TxHandle handle = null;
        // While this thread has an open transaction, its connection is shared, so callers must not
        // close it. releaseConnection leaves it open because auto-commit is off.
        if ((handle = txHandles.get()) != null) {
            return handle.con;
        } else {
            return dataSource.getConnection();
        }
    }

    /**
     * Starts a new transaction and sets the connection object
     * to a centrally maintained handle.  This is NOT a public
     * method to prevent application code from polluting the
     * transaction.
     * @return TxHandle
     * @throws SQLException
     */
    protected TxHandle startTransaction() throws SQLException {
        // Transactions do not nest. If this thread already holds one, the caller gets null, and
        // only the outermost caller ends the transaction; txConnectionExceptionHandlerFinally
        // ignores null.
        TxHandle ctx = txHandles.get();
        if (ctx == null) {
            Connection con = null;
            try {
                con = dataSource.getConnection();
                con.setAutoCommit(false);
                ctx = new TxHandle(con);
            } catch (SQLException sqe) {
                if (con != null) {
                    // Auto-commit is restored before the connection is closed, even if restoring
                    // it fails.
                    try { con.setAutoCommit(true); } finally { con.close(); }
                }
                throw sqe;
            }
            // Store the transaction handle in the thread local.
            txHandles.set(ctx);
            return ctx;
        } else {
            return null;
        }
    }

    /**
     * Class used to represent transaction information.  END your transactions by
     * calling "endTransaction"!
     */
    protected static class TxHandle {
        /** Main connection field.  Each connection should be used by a single thread at a time. **/
        protected Connection con;
        private Boolean supportsReadCommittedTransaction = null;

        // Indicators
        private boolean isError = false;
        private boolean didRollback = false;

        public TxHandle(Connection con) throws SQLException {
            this.con = con;

            // Check if we support read committed isolation.
            if (supportsReadCommittedTransaction == null) {
                // This field is per instance and always null here, so the metadata is queried for
                // every new transaction.
                supportsReadCommittedTransaction = con.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED);
            }
            if (supportsReadCommittedTransaction) {
                con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            }
        }

        // Call to indicate an error happened.  When processing, we will roll-back.
        public void setError() {
            isError = true;
        }
        public void setDidRollback() {
            didRollback = true;
        }
        public boolean isError() {
            // A handle counts as failed once either flag is set.
            return (isError || didRollback) ? true : false;
        }

        // Called by the application to close the connection when done.
        public void endTransaction() throws SQLException {
            try {
                try {
                    // If everything is A-OK!
                    if (!isError) {
                        // When a handler has already rolled back, the error flag is also set. This
                        // skips both the commit and a second rollback.
                        con.commit();
                    } else if (!didRollback) {
                        // We had an error, we're responsible for rolling back.
                        con.rollback();
                        didRollback = true;
                    }
                } catch (SQLException sqe) {
                    throw sqe;
                } finally {
                    // Restore auto-commit and close the connection, even if restoring fails. After a
                    // failed rollback auto-commit stays off, since turning it on would commit the work.
                    try {
                        if (!isError || didRollback) {
                            con.setAutoCommit(true);
                        }
                    } finally {
                        con.close();
                    }
                }
            } finally {
                // Remove the transaction handle from the thread local.
                txHandles.remove();
            }
        }
    }

    /**
     * Handler for exceptions that occur on a connection that was retrieved using
     * startTransaction().  This MUST be called by the DAO when any type of exception
     * is going to be bubbled up.
     * @param con Connection
     * @param sqe SQLException
     * @return SynchronizationServiceRuntimeException
     */
    protected SynchronizationServiceRuntimeException txConnectionExceptionHandler(Connection con, SQLException sqe) {
        // The exception is returned, not thrown; callers must throw it themselves. If the rollback
        // itself fails, that failure is thrown instead and the original exception is not wrapped.
        try {
        	TxHandle handle = txHandles.get();
        	if (handle != null) {
                // Inside a transaction, the error is recorded before the rollback, so
                // endTransaction will not commit even when con is null.
                handle.setError();
                if (con != null) {
                    con.rollback();
                    handle.setDidRollback();
                }
            } else {
            	if (con != null) {
            		con.rollback();
            	}
            }
        } catch (SQLException e) {
            throw new SynchronizationServiceRuntimeException(e);
        }

        // Bubble up the original exception.
        return new SynchronizationServiceRuntimeException(sqe);
    }

    protected void txConnectionExceptionHandlerFinally(TxHandle txh) {
        try {
            if (txh != null) {
                txh.endTransaction();
            }
        } catch (SQLException sqe) {
            throw new SynchronizationServiceRuntimeException(sqe);
        }
    }

    /**
     * Client method for setting the dataSource object.
     * @param dataSource DataSource
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    protected DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Method that closes a database connection. Should be called from the "finally"
     * block of your DAO methods.
     * @param con
     * @param statements
     * @throws SQLException
     */
    protected void releaseConnection(Connection con, Statement ... statements) throws SQLException {
        SQLException e = null;

        // Close our connection only if we're not in a transaction.
        if (con != null) {
            try {
                // A connection with auto-commit off belongs to an open transaction and is closed
                // by endTransaction, not here.
                if (con.getAutoCommit()) {
                    con.close();
                }
            } catch (SQLException sqe) {
                e = sqe;
            }
        }

        // Close each statement.
        if (statements != null) {
            // Every statement is closed even after a failure. Only the first exception, connection
            // errors included, is thrown at the end.
            for (Statement s : statements) {
                try {
                    closeStatement(s);
                } catch (SQLException sqe) {
                    if (e == null) e = sqe;
                }
            }
        }
        if (e != null) throw e;
    }

    /**
     * Method that closes a database statement.  Should be called from the "finally"
     * block of your DAO methods.
     * @param stmt
     * @throws SQLException
     */
    protected void closeStatement(Statement stmt) throws SQLException {
        if (stmt != null) {
            stmt.close();
        }
    }

    /**
     * Sets the maximum batch size.
     * @param size
     */
    public void setMaxBatchSize(int size) {
        maxBatchSize = size;
    }

    /**
     * Returns the dialect of the current database.
     * @return Dialect
     */
    protected Dialect getDialect() {
        // This is a double-checked read: the volatile field allows the lock to be skipped once the
        // dialect is known.
        if (currentDialect == null) {
            getDialectInternal();
        }
        return currentDialect;
    }

    /**
     * Attempts to detected the dialect of the database currently being
     * used.
     * @return Dialect
     */
    private synchronized Dialect getDialectInternal() {
        if (currentDialect == null) {
            Connection con = null;

            try {
                // Get a connection and obtain the JDBC metadata.
                con = getConnection();
                String rdbmsVendor = con.getMetaData().getDatabaseProductName();
                if (rdbmsVendor != null) {
                    // Compare to known sub-strings of RDBMS vendors.
                    rdbmsVendor = rdbmsVendor.toLowerCase();
                    // Checks run in this order and the first substring match wins.
                    if (rdbmsVendor.contains("oracle")) {
                        currentDialect = Dialect.ORACLE;
                    }
                    else if (rdbmsVendor.contains("db2")) {
                        currentDialect = Dialect.DB2;
                    }
                    else if (rdbmsVendor.contains("hsql")) {
                        currentDialect = Dialect.HSQL;
                    }
                    else if (rdbmsVendor.contains("mysql")) {
                        currentDialect = Dialect.MYSQL;
                    }
                }

            } catch (SQLException e) {
                // After a metadata failure the dialect falls back to UNKNOWN, and that value is
                // cached for the life of this object.
                LOG.error("Error determining database dialect.", e);
            } finally {
                // Close the connection unless it belongs to an open transaction.
                if (con != null) {
                    try {
                        if (con.getAutoCommit()) {
                            con.close();
                        }
                    } catch (SQLException e) {
                        LOG.error("Error closing database connection.", e);
                    }
                }
            }

            // If we didn't find it, set to UNKNOWN.
            if (currentDialect == null) {
                currentDialect = Dialect.UNKNOWN;
            }
        }
        return currentDialect;
    }

    /**
     * Reads an entire CLOB into a String.
     * @param clob     Clob
     * @return
     * @throws IOException
     * @throws SQLException
     */
    protected String readClob(Clob clob) throws IOException, SQLException {
        // The argument -1 means the whole stream is read.
        return readClob(clob, -1);
    }


    /**
     * Reads n characters from a clob into a string.  To read the entire
     * contents, pass -1 for n.
     * @param clob     Clob
     * @return
     * @throws IOException
     * @throws SQLException
     */
    protected String readClob(Clob clob, int charsToRead) throws IOException, SQLException {
        BufferedReader clobReader = null;
        // A null clob gives null, while a charsToRead of 0 or any negative other than -1 gives an
        // empty string.
        if (clob != null) {
            try {
                clobReader = new BufferedReader(clob.getCharacterStream());
                StringBuilder sb = new StringBuilder();
                final int buffSize = 1024;
                char[] buff = new char[buffSize];

                // Read the fixed number of chars.
                if (charsToRead > 0) {
                    int read = -1;
                    // Each read is capped by the remaining count, and the count drops by what was
                    // actually read. For example, 2500 gives reads of at most 1024, 1024 and 452.
                    // The loop stops early at the end of the stream.
                    for (int remainingAllowed = charsToRead; remainingAllowed > 0 &&
                            (read = clobReader.read(buff, 0, Math.min(buffSize, remainingAllowed))) != -1; remainingAllowed -= read) {
                        sb.append(buff, 0, read);
                    }
                }
                // Read the entire contents.
                else if (charsToRead == -1) {
                    int read = -1;
                    while ( (read = clobReader.read(buff, 0, buffSize)) != -1) {
                        sb.append(buff, 0, read);
                    }
                }
                return sb.toString();
            }
            finally {
                if (clobReader != null) clobReader.close();
            }
        }
        return null;
    }
}
