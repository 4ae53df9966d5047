/*
 * Handles a command that opens the link menu for a player. The constructor registers this executor
 * under a command name and an alias list read from the config's data map, so the command exists as
 * soon as the object is built. A sender without the permission gets a configured message. A player
 * gets a new LinkMenu wired to the config and role managers, and any other sender gets a fixed
 * text reply.
 */
package com.lorririx.cargodiscord.cmds;

import com.lorririx.cargodiscord.Main;
import com.lorririx.cargodiscord.menus.LinkMenu;
import com.lorririx.cargodiscord.utils.RegisterCommand;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LinkCommand implements CommandExecutor {

    private final Main main;

    public LinkCommand(Main main) {
        this.main = main;
        // The name is read from the data map with key STRING_TABLE[0] and the aliases with key
        // STRING_TABLE[1]; both values are cast to the types RegisterCommand takes.
        new RegisterCommand(main, (String) main.getConfigManager().
                getDados().get(STRING_TABLE[INT_TABLE[0]]), this, null,
                (List<String>) main.getConfigManager().getDados().get(STRING_TABLE[INT_TABLE[1]]));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String s, String[] args) {
        // Every path ends by returning true, so Bukkit never sends the command's usage text.
        if (!sender.hasPermission(STRING_TABLE[INT_TABLE[2]]))
            sender.sendMessage(main.getConfigManager().getMessage(STRING_TABLE[INT_TABLE[3]]));
        else {
            if (sender instanceof Player) {
                new LinkMenu((Player) sender, main.getConfigManager(), main.getRoleManager());
                return true;
            } else {
                // A sender that is not a Player cannot be shown an inventory menu, so it only gets
                // a text reply.
                sender.sendMessage(STRING_TABLE[INT_TABLE[4]]);
            }
        }

        return true;
    }

    private static final int[] INT_TABLE = new int[6];
    private static final String[] STRING_TABLE = new String[5];

    // Fills the index table first, then decodes the string constants.
    static {
        initInts(); initStrings();
    }

    private static void initStrings() {
        STRING_TABLE[INT_TABLE[0]] = decryptXor("", "");
        STRING_TABLE[INT_TABLE[1]] = decryptXor("", "");
        STRING_TABLE[INT_TABLE[2]] = decryptXor("", "");
        STRING_TABLE[INT_TABLE[3]] = decryptCipher("", "");
        STRING_TABLE[INT_TABLE[4]] = decryptCipher("", "");
    }

    private static String decryptXor(final String encrypted, final String key) {
        final String data = new String(Base64.getDecoder().
                decode((((encrypted).getBytes(StandardCharsets.UTF_8)))), StandardCharsets.UTF_8);

        // Each decoded char is XORed with the key char at keyPos modulo the key length, so a
        // 3-char key is reused at positions 0, 1, 2, 0, 1, 2.
        final StringBuilder result = new StringBuilder(); final char[] charKey = (key).toCharArray();

        int keyPos = INT_TABLE[0];

        for (final char c : data.toCharArray()) {
            result.append((char) (c ^ charKey[keyPos % charKey.length])); keyPos++;
        }

        return String.valueOf(result);
    }

    private static String decryptCipher(final String encrypted, final String key) {
        try {
            // The whole digest of the key becomes the key bytes, with no trimming.
            final SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("").
                    digest((key).getBytes(StandardCharsets.UTF_8)), "");

            final Cipher cipher = Cipher.getInstance("");
            // INT_TABLE[2] is 2, the value of Cipher.DECRYPT_MODE.
            cipher.init(INT_TABLE[2], keySpec);

            return new String(cipher.doFinal(Base64.getDecoder().
                    decode(((encrypted).getBytes(StandardCharsets.UTF_8)))), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace(); return null;
        }
    }

    private static void initInts() {
        // Slots 0 to 5 hold 0, 1, 2, 3, 4 and 5. initStrings depends on these being set first.
        INT_TABLE[0] = 0; INT_TABLE[1] = 1; INT_TABLE[2] = 1 << 1; INT_TABLE[3] = 1 << 1 | 1;
        INT_TABLE[4] = 1 << 1 << 1; INT_TABLE[5] = 5;
    }

}
