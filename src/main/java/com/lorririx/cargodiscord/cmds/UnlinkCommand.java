/*
 * Lets a sender with permission remove another online player's account link by name. onCommand
 * checks the permission, requires exactly one argument, finds the online player and loads that
 * player's PlayerData. It stops without a message if the data is missing or not loaded, and tells
 * the sender when there is no account id or Discord member. Otherwise it confirms to the sender,
 * removes the member's roles through RoleManager, and then clears the account id, the member and
 * the last-link time. Tab completion offers online player names for the first argument when the
 * sender holds a permission.
 */
package com.lorririx.cargodiscord.cmds;

import com.lorririx.cargodiscord.managers.RoleManager;
import com.lorririx.cargodiscord.playerdata.PlayerData;
import com.lorririx.cargodiscord.utils.ConfigManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class UnlinkCommand implements CommandExecutor, TabCompleter {

    private final ConfigManager configManager;
    private final RoleManager roleManager;

    @Override
    public boolean onCommand(CommandSender sender, Command command, String s, String[] args) {
        if (!sender.hasPermission(STRING_TABLE[INT_TABLE[0]])) {
            sender.sendMessage(configManager.getMessage(STRING_TABLE[INT_TABLE[1]])); return true;
        }

        // INT_TABLE[1] is 1, so only a single player name is accepted; zero or two arguments get
        // the message at STRING_TABLE[2].
        if (args.length != INT_TABLE[1]) {
            sender.sendMessage(STRING_TABLE[INT_TABLE[2]]); return true;
        }

        // getPlayerExact matches only an online player with exactly this name, so offline players
        // cannot be unlinked this way.
        final Player player = Bukkit.getPlayerExact(args[INT_TABLE[0]]);

        if (player == null) {
            sender.sendMessage(configManager.getMessage(STRING_TABLE[INT_TABLE[3]])); return true;
        }

        final PlayerData playerData = PlayerData.get(player.getUniqueId());

        // Missing or not-yet-loaded data ends the command without any message to the sender.
        if (playerData == null || !playerData.isLoaded()) return true;

        if (playerData.getAccountId() == null || playerData.getDiscordMember() == null) {
            sender.sendMessage(configManager.getMessage(STRING_TABLE[INT_TABLE[4]]));
            return true;
        } else {
            // The confirmation is sent before the roles and fields are cleared below.
            sender.sendMessage(STRING_TABLE[INT_TABLE[5]] + player.getName() + STRING_TABLE[INT_TABLE[6]]);
        }

        // Roles are removed while the member reference is still set; clearing the member first
        // would pass null here.
        roleManager.removeRoles(playerData.getDiscordMember());
        playerData.setAccountId(null);
        playerData.setDiscordMember(null);
        playerData.setLastLink(0L);
        // INT_TABLE[1] is 1, so this returns true, as every earlier branch does.
        return INT_TABLE[1] != 0;
    }

    @Override
    public @NotNull List<String> onTabComplete(CommandSender sender, Command command, String s, String[] args) {
        // args.length == 1 means the first argument is being typed; at any other position the
        // result is an empty list.
        if (sender.hasPermission(STRING_TABLE[INT_TABLE[7]]) && args.length == INT_TABLE[1]) {
            return Bukkit.getOnlinePlayers().stream().map(HumanEntity::getName).collect(Collectors.toList());
        }

        return new ArrayList<>();
    }

    public UnlinkCommand(ConfigManager configManager, RoleManager roleManager) {
        this.configManager = configManager;
        this.roleManager = roleManager;
    }

    private static final int[] INT_TABLE = new int[9];
    private static final String[] STRING_TABLE = new String[8];

    // Fills the index table first, then decodes the string constants.
    static {
        initInts(); initStrings();
    }

    private static void initStrings() {
        STRING_TABLE[INT_TABLE[0]] = decryptXor("", "");
        STRING_TABLE[INT_TABLE[1]] = decryptCipher("", "");
        STRING_TABLE[INT_TABLE[2]] = decryptCipher("", "");
        STRING_TABLE[INT_TABLE[3]] = decryptXor("", "");
        STRING_TABLE[INT_TABLE[4]] = decryptDes("", "");
        STRING_TABLE[INT_TABLE[5]] = decryptDes("",
                "");
        STRING_TABLE[INT_TABLE[6]] = decryptDes("", "");
        STRING_TABLE[INT_TABLE[7]] = decryptXor("", "");
    }

    private static String decryptCipher(final String encrypted, final String key) {
        try {
            final SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("").
                    digest((key).getBytes(StandardCharsets.UTF_8)), "");

            final Cipher cipher = Cipher.getInstance("");
            cipher.init(INT_TABLE[2], keySpec);

            return new String(cipher.doFinal(Base64.getDecoder().
                    decode(((encrypted).getBytes(StandardCharsets.UTF_8)))), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace(); return null;
        }
    }

    private static String decryptXor(final String encrypted, final String key) {
        final String data = new String(Base64.getDecoder().
                decode((((encrypted).getBytes(StandardCharsets.UTF_8)))), StandardCharsets.UTF_8);

        final StringBuilder result = new StringBuilder(); final char[] charKey = (key).toCharArray();

        int keyPos = INT_TABLE[0];

        for (final char c : data.toCharArray()) {
            // Each decoded char is XORed with the key char at keyPos modulo the key length,
            // cycling through the key.
            result.append((char) (c ^ charKey[keyPos % charKey.length])); keyPos++;
        }

        return String.valueOf(result);
    }

    private static String decryptDes(final String encrypted, final String key) {
        try {
            // The digest of the key is cut or padded to INT_TABLE[8] = 8 bytes for the DES key.
            final SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").
                    digest((key).getBytes(StandardCharsets.UTF_8)), INT_TABLE[8]), "DES");

            final Cipher cipher = Cipher.getInstance("DES");
            // INT_TABLE[2] is 2, the value of Cipher.DECRYPT_MODE, the same mode decryptCipher
            // uses.
            cipher.init(INT_TABLE[2], keySpec);

            return new String(cipher.doFinal(Base64.getDecoder().
                    decode(((encrypted).getBytes(StandardCharsets.UTF_8)))), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            // Any failure prints the stack trace and stores null in that table slot.
            exception.printStackTrace(); return null;
        }
    }

    private static void initInts() {
        INT_TABLE[0] = 0;
        INT_TABLE[1] = 1; INT_TABLE[2] = 1 << 1; INT_TABLE[3] = 1 << 1 | 1; INT_TABLE[4] = 1 << 1 << 1;
        // Slots 0 to 7 hold their own index, and slot 8 holds 8, the DES key length used by
        // decryptDes.
        INT_TABLE[5] = 5; INT_TABLE[6] = 6; INT_TABLE[7] = 7; INT_TABLE[8] = 1 << 3;
    }

}
