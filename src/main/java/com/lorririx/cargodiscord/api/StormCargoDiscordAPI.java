/*
 * Gives other code a shared entry point for looking up player link data. of() builds a new object,
 * register() stores it in the static instance field, and getInstance() returns that field, which
 * stays null until register() has run. Lookups go straight to PlayerData.get. hasLinkedAccount
 * counts a player as linked only when the data exists, is loaded and has an account id. A static
 * initializer fills an index table and then one decoded string, which toString returns.
 */
package com.lorririx.cargodiscord.api;

import com.lorririx.cargodiscord.playerdata.PlayerData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;

public class StormCargoDiscordAPI {

    /**
     * Set by register(); calling register() on another object replaces it.
     */
    private static StormCargoDiscordAPI instance;

    public StormCargoDiscordAPI register() {
        instance = this;
        return this;
    }

    public PlayerData getPlayerData(UUID uuid) {
        return PlayerData.get(uuid);
    }

    public boolean hasLinkedAccount(Player player) {
        PlayerData data = PlayerData.get(player.getUniqueId());
        // Short-circuit order keeps isLoaded() and getAccountId() from running on null data.
        return data != null && data.isLoaded() && data.getAccountId() != null;
    }

    private StormCargoDiscordAPI() {}

    public static StormCargoDiscordAPI of() {
        return new StormCargoDiscordAPI();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof StormCargoDiscordAPI)) return false;
        final StormCargoDiscordAPI other = (StormCargoDiscordAPI) o;
        // The class has no instance fields, so any two instances compare equal, and hashCode
        // returns the constant 1 to match.
        if (!other.canEqual(this)) return false; else return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof StormCargoDiscordAPI;
    }

    @Override
    public int hashCode() {
        int result = 1; return result;
    }

    @Override
    public String toString() {
        return STRING_TABLE[INT_TABLE[0]];
    }

    public static StormCargoDiscordAPI getInstance() {
        return instance;
    }

    private static final int[] INT_TABLE = new int[4];
    private static final String[] STRING_TABLE = new String[1];

    // Fills the index table first, then decodes the string constants.
    static {
        initInts(); initStrings();
    }

    private static void initStrings() {
        STRING_TABLE[INT_TABLE[0]] = decryptString("", "");
    }

    private static String decryptString(final String encryptedData, final String secret) {
        try {
            // The digest of the secret is cut or padded to INT_TABLE[2] = 8 bytes, the key length
            // DES takes.
            final SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").
                    digest((secret).getBytes(StandardCharsets.UTF_8)), INT_TABLE[2]), "DES");

            final Cipher cipher = Cipher.getInstance("DES");
            // INT_TABLE[3] is 2, the value of Cipher.DECRYPT_MODE.
            cipher.init(INT_TABLE[3], keySpec);

            return new String(cipher.doFinal(Base64.getDecoder().
                    decode(((encryptedData).getBytes(StandardCharsets.UTF_8)))), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            // On any failure the stack trace is printed and null is stored in the table slot.
            exception.printStackTrace(); return null;
        }
    }

    private static void initInts() {
        // This must run before initStrings, because every table slot is reached through these
        // indices.
        INT_TABLE[0] = 0; INT_TABLE[1] = 1; INT_TABLE[2] = 1 << 3; INT_TABLE[3] = 1 << 1;
    }

}
