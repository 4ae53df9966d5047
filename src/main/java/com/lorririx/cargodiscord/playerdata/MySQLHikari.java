/*
 * Provides pooled SQL access for the plugin through a Hikari data source that the constructor
 * configures with credentials, a JDBC URL, seven data-source properties and a pool size. The
 * constructor then runs a table-creation statement and reports the outcome on the console,
 * disabling the plugin if setup throws. Every URL piece, property, message and the table statement
 * is read from a static string table, which three decoding helpers fill at class load once the
 * integer constant table exists. Writes go through execute on the supplied executor, and
 * deconnection closes the pool.
 */
package com.lorririx.cargodiscord.playerdata;

import com.lorririx.cargodiscord.Main;
import com.zaxxer.hikari.HikariDataSource;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;

public class MySQLHikari implements Sql {
    static {
        // The string table is indexed through the constants, so those come first.
        initConstants();
        initStrings();
    }
    /**
     * Runs every statement passed to execute; getExecutor exposes it so callers can schedule their
     * own database work on it.
     */
    private final Executor executor;
    /**
     * Created with the instance and closed only by deconnection; once closed it stays closed for
     * this object.
     */
    private final HikariDataSource dataSource = new HikariDataSource();
    /**
     * Holds 21 entries, indexes 0 to 20, filled by initStrings; a helper that fails leaves null in
     * its slot.
     */
    private static String[] decodedStrings;
    /**
     * Each slot holds its own index (constants[n] == n), so constants[n] reads the same as the
     * literal n.
     */
    private static int[] constants;

    public MySQLHikari(String host, int port, String database, String username, String password, boolean useUrl, String url, Executor executor) {
        this.executor = executor;

        try {
            dataSource.setUsername(username);
            dataSource.setPassword(password);

            // When useUrl is false, the URL is built from four table strings placed around host,
            // port and database; when true, the given url is used as is.
            dataSource.setJdbcUrl(useUrl ? url : (decodedStrings[constants[0]]+host+decodedStrings[constants[1]]+port+decodedStrings[constants[2]]+database+decodedStrings[constants[3]]));
            dataSource.addDataSourceProperty(decodedStrings[constants[4]], decodedStrings[constants[5]]);
            dataSource.addDataSourceProperty(decodedStrings[constants[6]], decodedStrings[constants[7]]);
            dataSource.addDataSourceProperty(decodedStrings[constants[8]], decodedStrings[constants[9]]);
            dataSource.addDataSourceProperty(decodedStrings[constants[10]], decodedStrings[constants[11]]);
            dataSource.addDataSourceProperty(decodedStrings[constants[12]], decodedStrings[constants[13]]);
            dataSource.addDataSourceProperty(decodedStrings[constants[14]], decodedStrings[constants[15]]);
            dataSource.addDataSourceProperty(decodedStrings[constants[16]], decodedStrings[constants[17]]);

            // constants[3] holds 3, so the pool keeps at most three connections.
            dataSource.setMaximumPoolSize(constants[3]);
            createTable();
            Bukkit.getConsoleSender().sendMessage(decodedStrings[constants[18]]);
        } catch (Exception ignored){
            Bukkit.getConsoleSender().sendMessage(decodedStrings[constants[19]]);
            Bukkit.getPluginManager().disablePlugin(Main.getPlugin(Main.class));
        }

    }

    @Override
    public Connection getConnection() {
        try {
            return dataSource.getConnection();
        } catch (SQLException e) {
            return null;
        }
    }

    @Override
    public boolean deconnection() {
        if (isConnected()) {
            dataSource.close();
            return constants[1] != 0;
        }
        return constants[0] != 0;
    }

    public boolean isConnected() {
        // A closed pool picks constants[0], which is 0, so the result is false; an open pool gives
        // 1 and true.
        return (dataSource.isClosed() ? constants[0] : constants[1]) != 0;
    }

    @Override
    public void execute(final String request, final boolean async, final Object... params) {
        // The work always goes to the executor, whatever async holds; the try-with-resources
        // returns the connection to the pool after each run.
        executor.execute(() -> {
            try (Connection connection = dataSource.getConnection()) {
                PreparedStatement statement = connection.prepareStatement(request);
                int i = constants[0];
                while (isLessThan(i, params.length)) {
                    // JDBC parameter indexes start at 1, so params ("a", 5) bind "a" to index 1
                    // and 5 to index 2.
                    statement.setObject(i + constants[1], params[i]);
                    i++;
                }
                statement.execute();
                statement.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Errors are printed and not rethrown, so the constructor continues to its success message
     * when this statement fails.
     */
    private void createTable() {
        try (Connection connection = dataSource.getConnection()) {
            connection.createStatement().execute(decodedStrings[constants[20]]);
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public Executor getExecutor() {
        return executor;
    }

    /**
     * Each slot is written once at class load; the constructor, createTable and the fixed console
     * messages read them by index afterwards.
     */
    private static void initStrings() {
        decodedStrings = new String[constants[21]];
        decodedStrings[constants[0]] = decodeXor("", "");
        decodedStrings[constants[1]] = decryptWithDigestKey("", "");
        decodedStrings[constants[2]] = decryptDes("", "");
        decodedStrings[constants[3]] = decodeXor("", "");
        decodedStrings[constants[4]] = decryptDes("", "");
        decodedStrings[constants[5]] = decodeXor("", "");
        decodedStrings[constants[6]] = decryptWithDigestKey("", "");
        decodedStrings[constants[7]] = decodeXor("", "");
        decodedStrings[constants[8]] = decryptWithDigestKey("", "");
        decodedStrings[constants[9]] = decodeXor("", "");
        decodedStrings[constants[10]] = decryptWithDigestKey("", "");
        decodedStrings[constants[11]] = decodeXor("", "");
        decodedStrings[constants[12]] = decodeXor("", "");
        decodedStrings[constants[13]] = decryptWithDigestKey("", "");
        decodedStrings[constants[14]] = decryptWithDigestKey("", "");
        decodedStrings[constants[15]] = decryptDes("", "");
        decodedStrings[constants[16]] = decryptWithDigestKey("", "");
        decodedStrings[constants[17]] = decryptDes("", "");
        decodedStrings[constants[18]] = decryptWithDigestKey("", "");
        decodedStrings[constants[19]] = decryptDes("", "");
        decodedStrings[constants[20]] = decodeXor("", "");
    }

    // Decrypts a Base64 value with a key derived from the digest of keyString.
    private static String decryptWithDigestKey(String string, String keyString) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(keyString.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(constants[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Base64-decodes the text and XORs it with the repeated characters of the key.
    private static String decodeXor(String text, String key) {
        // The Base64 bytes are read as UTF-8 text first, so the XOR works on chars, not raw bytes.
        text = new String(Base64.getDecoder().decode(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder stringBuilder = new StringBuilder();
        final char[] keyChars = key.toCharArray();
        int keyIndex = constants[0];
        final char[] textChars = text.toCharArray();
        int length = textChars.length;
        int i = constants[0];
        while (isLessThan(i, length)) {
            final char c = textChars[i];
            // keyIndex wraps with the key length, so a two-char key ab is applied as a, b, a, b
            // across the text.
            stringBuilder.append((char)(c ^ keyChars[keyIndex % keyChars.length]));
            ++keyIndex;
            ++i;
        }
        return String.valueOf(stringBuilder);
    }

    // Decrypts a Base64 value with DES, keyed by the first 8 bytes of the key's digest.
    private static String decryptDes(String value, String key) {
        try {
            // constants[8] is 8, trimming the digest to the 8 bytes a DES key needs; constants[2]
            // below is 2, Cipher.DECRYPT_MODE.
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), constants[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(constants[2], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(value.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Must run before initStrings, since every string slot index and array size is read from this
     * table.
     */
    private static void initConstants() {
        constants = new int[22];
        constants[0] = 0;
        constants[1] = 1;
        constants[2] = 2;
        constants[3] = 3;
        constants[4] = 4;
        constants[5] = 5;
        constants[6] = 6;
        constants[7] = 7;
        constants[8] = 8;
        constants[9] = 9;
        constants[10] = 10;
        constants[11] = 11;
        constants[12] = 12;
        constants[13] = 13;
        constants[14] = 14;
        constants[15] = 15;
        constants[16] = 16;
        constants[17] = 17;
        constants[18] = 18;
        constants[19] = 19;
        constants[20] = 20;
        constants[21] = 21;
    }

    /**
     * Used by both loops as their only bound check, so each stops once the index reaches the
     * length.
     */
    private static boolean isLessThan(final int value, final int comparison) {
        return value < comparison;
    }


}
