/*
 * Opens and keeps a JDBC connection for the plugin, picking either a URL assembled from host, port
 * and database around fixed pieces from a string table, or a ready URL. The constructor connects,
 * runs the table-creation statement once and disables the plugin if connecting fails.
 * `getConnection` reopens the link whenever `isConnected` reports it unusable, and `execute`
 * relies on that to run parameterised statements on the supplied executor. Both static tables are
 * filled in the static initializer, integers first, because the string table's size and slots are
 * read from the integer table.
 */
package com.lorririx.cargodiscord.playerdata;

import com.lorririx.cargodiscord.Main;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;

public class MySQL implements Sql {
    private Connection connection;

    private final String host;
    private final String database;
    private final String username;
    private final String password;
    private final String url;
    private final int port;
    private final boolean useUrl;
    private final Executor executor;

    private static String[] stringTable;
    private static int[] intTable;

    static {
        initIntTable();
        initStringTable();
    }

    public MySQL(String host, int port, String database, String username, String password, boolean useUrl, String url, Executor executor) {
        this.host = host;
        this.port = port;
        this.database = database;
        this.username = username;
        this.password = password;
        this.useUrl = useUrl;
        this.url = url;
        this.executor = executor;

        try {
            // Pick the URL to use
            String connectionUrl;
            // When `useUrl` is false the URL is built from the parts; when true the given `url` is
            // used unchanged.
            if (isZero(useUrl ? 1 : 0)) {
                // Build the URL from the parameters
                connectionUrl = String.valueOf(new StringBuilder()
                    .append(stringTable[intTable[0]])
                    .append(host)
                    .append(stringTable[intTable[1]])
                    .append(port)
                    .append(stringTable[intTable[2]])
                    .append(database)
                    .append(stringTable[intTable[3]]));
            } else {
                // Use the given URL
                connectionUrl = url;
            }

            // Plain connection
            this.connection = DriverManager.getConnection(connectionUrl, username, password);

            // Runs only after a successful connect, so the table statement is issued once per
            // instance, not on later reconnects.
            this.createTable();

            Bukkit.getConsoleSender().sendMessage(stringTable[intTable[4]]);
        } catch (SQLException e) {
            Bukkit.getConsoleSender().sendMessage(stringTable[intTable[5]]);
            // A failed connect stops the whole plugin; the object is still returned but holds no
            // connection.
            Bukkit.getPluginManager().disablePlugin(Main.getPlugin(Main.class));
        }
    }

    @Override
    public Connection getConnection() {
        try {
            // Reconnects only when the current connection is null, closed or fails validation, so
            // a live connection is reused as is.
            if (isZero(isConnected() ? 1 : 0)) {
                // Plain connection URL
                String connectionUrl;
                if (isZero(useUrl ? 1 : 0)) {
                    connectionUrl = String.valueOf(new StringBuilder()
                        .append(stringTable[intTable[6]])
                        .append(host)
                        .append(stringTable[intTable[7]])
                        .append(port)
                        .append(stringTable[intTable[8]])
                        .append(database)
                        .append(stringTable[intTable[9]]));
                } else {
                    connectionUrl = url;
                }
                this.connection = DriverManager.getConnection(connectionUrl, username, password);
            }
        } catch (SQLException e) {
            // On failure the stack trace is printed and the previous, possibly closed or null,
            // connection is returned.
            e.printStackTrace();
        }

        return connection;
    }

    @Override
    public boolean deconnection() {
        // Returns false without touching the connection if it is already unusable; true only when
        // `close` succeeds, false if it throws.
        if (isZero(isConnected() ? 1 : 0)) {
            return intTable[0] != 0; // false
        }

        try {
            this.connection.close();

            return intTable[1] != 0; // true
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return intTable[0] != 0; // false
    }

    public boolean isConnected() {
        try {
            // The combined condition selects slot 1 or 0 of `intTable`; slot 1 holds 1 and slot 0
            // holds 0, so the masked value gives true or false. `isValid` waits up to
            // `intTable[5]`, which is 5 seconds.
            return (intTable[isNotNull(this.connection) && isZero(this.connection.isClosed() ? 1 : 0) && isNonZero(this.connection.isValid(intTable[5]) ? 1 : 0) ? 1 : 0] & 1) != 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return intTable[0] != 0; // false
    }

    @Override
    public void execute(String query, boolean onReload, Object... data) {
        executor.execute(() -> {
            // Each call runs later on the executor, so errors are only printed there and the
            // caller gets no result or exception back.
            try (PreparedStatement preparedStatement = this.getConnection().prepareStatement(query)) {

                // JDBC parameters are 1-based, so element f of `data` is bound at f + 1; for two
                // values, indices 0 and 1 go to parameters 1 and 2.
                for (int f = intTable[0]; isLessThan(f, data.length); f++) {
                    preparedStatement.setObject(f + intTable[1], data[f]);
                }

                preparedStatement.execute();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    private void createTable() {
        // Uses the field directly rather than `getConnection`, so it depends on the constructor
        // having just connected.
        try (Statement statement = this.connection.createStatement()) {
            statement.execute(stringTable[intTable[10]]); // Runs the table creation query
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Executor getExecutor() {
        return this.executor;
    }

    private static void initStringTable() {
        // `intTable[11]` is 11, giving slots 0 to 10, one per entry assigned below.
        stringTable = new String[intTable[11]];
        stringTable[intTable[0]] = decryptAesString("", "");
        stringTable[intTable[1]] = decryptDesString("", "");
        stringTable[intTable[2]] = decryptAesString("", "");
        stringTable[intTable[3]] = decryptAesString("", "");
        stringTable[intTable[4]] = decryptAesString("", "");
        stringTable[intTable[5]] = xorDecodeString("", "");
        stringTable[intTable[6]] = decryptDesString("", "");
        stringTable[intTable[7]] = xorDecodeString("", "");
        stringTable[intTable[8]] = decryptAesString("", "");
        stringTable[intTable[9]] = decryptAesString("", "");
        stringTable[intTable[10]] = xorDecodeString("", "");
    }

    private static String decryptAesString(String encryptedString, String secret) {
        try {
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("").digest(secret.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            // `intTable[2]` is 2, the value of `Cipher.DECRYPT_MODE`, so the cipher is set up to
            // decrypt.
            cipher.init(intTable[2], key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedString.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure in hashing, cipher setup or Base64 decoding yields null, which would then
        // sit in the string table.
        return null;
    }

    private static String xorDecodeString(String encodedString, String secret) {
        // Base64-decodes first, then XORs each character with the key character at position i
        // modulo the key length; with a three-character key, the fourth character reuses the first
        // key character.
        encodedString = new String(Base64.getDecoder().decode(encodedString.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder decodedString = new StringBuilder();
        char[] key = secret.toCharArray();
        int i = intTable[0];
        for (char c : encodedString.toCharArray()) {
            decodedString.append((char) (c ^ key[i++ % key.length]));
        }
        return String.valueOf(decodedString);
    }

    private static String decryptDesString(String encryptedString, String secret) {
        try {
            // The digest is truncated or padded to `intTable[8]`, that is 8 bytes, the key length
            // DES takes.
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(secret.getBytes(StandardCharsets.UTF_8)), intTable[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(intTable[2], key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedString.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void initIntTable() {
        intTable = new int[12];
        intTable[0] = 0;
        // `0x15 ^ 0x14` evaluates to 1 and `0x2 ^ 0x0` to 2, so every slot n holds the value n.
        intTable[1] = 0x15 ^ 0x14;
        intTable[2] = 0x2 ^ 0x0;
        intTable[3] = 3;
        intTable[4] = 4;
        intTable[5] = 5;
        intTable[6] = 6;
        intTable[7] = 7;
        intTable[8] = 8;
        intTable[9] = 9;
        intTable[10] = 10;
        intTable[11] = 11;
    }

    private static boolean isLessThan(int n, int n2) {
        return n < n2;
    }

    private static boolean isNotNull(Object object) {
        return object != null;
    }

    private static boolean isNonZero(int n) {
        return n != 0;
    }

    private static boolean isZero(int n) {
        return n == 0;
    }
}
