package com.lorririx.cargodiscord.playerdata;

import java.sql.Connection;
import java.util.concurrent.Executor;

public interface Sql {

    Connection getConnection();

    boolean deconnection();

    // Runs the statement with the data as its parameters, on the executor.
    void execute(String query, boolean async, Object... data);

    /**
     * PlayerData loads every player on this executor.
     */
    Executor getExecutor();
}
