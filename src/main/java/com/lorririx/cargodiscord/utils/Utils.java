/*
 * Holds static helpers shared across the plugin: one date formatter and one random generator, both
 * built once in the static initializer, plus a config reload action. The initializer fills an
 * integer table first, then a string table that is sized and indexed from it, and builds the
 * formatter from that table's first entry, so the order of those steps matters.
 */
package com.lorririx.cargodiscord.utils;

import com.lorririx.cargodiscord.Main;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Random;

public class Utils {

    private static final SimpleDateFormat dateFormatter;
    private static final Random random;

    /**
     * Reloads the main config before re-registering through the config manager, so registration
     * reads the fresh values.
     */
    public static void reloadSpigotPlugin() {
        Main plugin = Main.getInstance();
        plugin.getConfigMain().reloadConfig();
        plugin.getConfigManager().register();
    }

    // Base64-decodes the input, then XORs it with the repeating key
    private static String decodeString(String str, String key) {
        str = new String(Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder decodedStringBuilder = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = 0;
        char[] chars = str.toCharArray();
        int length = chars.length;
        int i = 0;
        while (isLessThan(i, length)) {
            char c = chars[i];
            // The key index wraps modulo key length, so a three-character key repeats every three
            // characters.
            decodedStringBuilder.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
            ++keyIndex;
            ++i;
        }
        return String.valueOf(decodedStringBuilder);
    }

    private static int[] intTable;
    private static String[] stringTable;

    static {
        // intTable must be filled before initStringTable, which reads it for the array size and
        // slot index.
        initIntTable();
        initStringTable();
        dateFormatter = new SimpleDateFormat(stringTable[0]);
        random = new Random();
    }

    private static void initStringTable() {
        stringTable = new String[Utils.intTable[1]];
        Utils.stringTable[Utils.intTable[0]] = Utils.decodeString("", "");
    }

    private static void initIntTable() {
        intTable = new int[2];
        Utils.intTable[0] = ((0x54 ^ 0x7b) << 1 ^ (0xf8 ^ 0xaf)) << 3 & ((8 ^ 0x25 ^ (0x49 ^ 0x40) << 2) << 3 ^ -1);
        Utils.intTable[1] = 1;
    }

    /**
     * Returns the one instance built at class load, which all callers share.
     */
    public static SimpleDateFormat getDateFormatter() {
        return dateFormatter;
    }

    public static Random getRandom() {
        return random;
    }

    private static boolean isLessThan(int n, int n2) {
        return n < n2;
    }

}
