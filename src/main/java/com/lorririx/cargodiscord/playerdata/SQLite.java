/*
 * Stores player data in one SQLite file through a single shared connection that connect opens, and
 * reopens whenever it was closed. The constructor creates the players table at once, on the
 * caller's thread. execute hands each statement to the executor and binds the data in order as
 * parameters 1, 2 and so on; its async flag is not read. getConnection gives that same shared
 * connection, or null when it cannot be opened, and deconnection closes it.
 */
package com.lorririx.cargodiscord.playerdata;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Executor;

public class SQLite implements Sql {

    private final File file;
    private final Executor executor;
    /**
     * Only read and replaced inside the synchronized connect and deconnection.
     */
    private Connection connection;

    public SQLite(File file, Executor executor) {
        this.file = file;
        this.executor = executor;

        // A failure to open the file or create the table is only printed; the object is still
        // built.
        try (Statement statement = connect().createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS cargodiscord_players (uuid VARCHAR(36) PRIMARY KEY, account_id VARCHAR(32), last_link BIGINT, linked BOOLEAN)");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // Opens the file again when the connection was closed.
    private synchronized Connection connect() throws SQLException {
        // After deconnection, the next getConnection or execute opens the same file again.
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        }
        return connection;
    }

    @Override
    public Connection getConnection() {
        try {
            return connect();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public synchronized boolean deconnection() {
        try {
            if (connection == null || connection.isClosed()) {
                return false;
            }
            connection.close();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void execute(String query, boolean async, Object... data) {
        executor.execute(() -> {
            try (PreparedStatement statement = connect().prepareStatement(query)) {
                for (int i = 0; i < data.length; i++) {
                    // JDBC parameters start at 1: data ("a", null, 5L) binds to parameters 1, 2
                    // and 3.
                    statement.setObject(i + 1, data[i]);
                }
                statement.execute();
            } catch (SQLException e) {
                // The error is only printed; the caller has already returned and is never told.
                e.printStackTrace();
            }
        });
    }

    @Override
    public Executor getExecutor() {
        return executor;
    }
}
