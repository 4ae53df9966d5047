/*
 * Handles a one-argument command that re-applies a player's Discord roles, and tab-completes it
 * with online player names. Every text it sends or checks comes from the static strings array,
 * which the static initializer fills by running decryptDes, decryptCipherWithDigest or xorDecode
 * over fixed inputs. The constants array supplies each index and numeric argument, so
 * initConstants must run before initStrings. onCommand finds the named online player and looks up
 * their PlayerData. When both an account id and a Discord member are present, it passes the member
 * and the player to RoleManager.setRoles.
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

public class UpdateRolesCommand implements CommandExecutor, TabCompleter {
   private final ConfigManager configManager;
   private final RoleManager roleManager;
   /**
    * Holds eight entries, indexed 0 to 7 through constants. A slot is null if its decoder threw.
    */
   private static String[] strings;
   /**
    * Holds 0 to 8 at the matching index, so constants[n] equals n. For example, constants[8] sizes
    * both strings and the DES key.
    */
   private static int[] constants;

   @Override
   public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
      if (sender.hasPermission(strings[constants[0]])) {
         // Requires exactly one argument, the exact name of an online player, read from args[0].
         if (args.length == constants[1]) {
            Player player = Bukkit.getPlayerExact(args[constants[0]]);
            if (player == null) {
               sender.sendMessage(this.configManager.getMessage(strings[constants[3]]));
               return constants[1] != 0;
            } else {
               PlayerData playerData = PlayerData.get(player.getUniqueId());
               if (playerData == null || !playerData.isLoaded()) {
                  return constants[1] != 0;
               } else {
                  // Both the linked account id and the Discord member must be non-null. Otherwise
                  // the message keyed by strings[4] is sent.
                  if (playerData.getAccountId() != null && playerData.getDiscordMember() != null) {
                     this.roleManager.setRoles(playerData.getDiscordMember(), player);
                     sender.sendMessage(strings[constants[5]] + player.getName() + strings[constants[6]]);
                     return constants[1] != 0;
                  }
                  sender.sendMessage(this.configManager.getMessage(strings[constants[4]]));
                  return constants[1] != 0;
               }
            }
         } else {
            sender.sendMessage(strings[constants[2]]);
            return constants[1] != 0;
         }
      } else {
         sender.sendMessage(this.configManager.getMessage(strings[constants[1]]));
         return constants[1] != 0;
      }
   }

   @NotNull
   @Override
   public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
      // Offers names only for the first argument and only to senders holding the permission in
      // strings[7]. Otherwise it returns a new empty list, never null.
      if (sender.hasPermission(strings[constants[7]]) && args.length == constants[1]) {
         return Bukkit.getOnlinePlayers().stream().map(HumanEntity::getName).collect(Collectors.toList());
      } else {
         return new ArrayList<>();
      }
   }

   public UpdateRolesCommand(ConfigManager configManager, RoleManager roleManager) {
      this.configManager = configManager;
      this.roleManager = roleManager;
   }

   private static void initStrings() {
      strings = new String[constants[8]];
      strings[(constants[0])] = decryptDes("", "");
      strings[(constants[1])] = decryptCipherWithDigest("", "");
      strings[(constants[2])] = xorDecode("", "");
      strings[(constants[3])] = xorDecode("", "");
      strings[(constants[4])] = xorDecode("", "");
      strings[(constants[5])] = decryptDes("", "");
      strings[(constants[6])] = decryptDes("", "");
      strings[(constants[7])] = decryptDes("", "");
   }

   private static String decryptDes(String string, String key) {
      try {
         byte[] digest = MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8));
         // Arrays.copyOf cuts the digest to 8 bytes, the key length DES takes, and would pad with
         // zeros if the digest were shorter.
         byte[] keyBytes = Arrays.copyOf(digest, constants[8]);
         SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "DES");
         Cipher cipher = Cipher.getInstance("DES");
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(constants[2], keySpec);
         // The input is Base64 text, decoded to bytes before decryption; the plaintext is then
         // read back as UTF-8.
         byte[] decodedBytes = Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8));
         byte[] decryptedBytes = cipher.doFinal(decodedBytes);
         return new String(decryptedBytes, StandardCharsets.UTF_8);
      } catch (Exception exception) {
         exception.printStackTrace();
         return null;
      }
   }

   private static String decryptCipherWithDigest(String string, String key) {
      try {
         MessageDigest digest = MessageDigest.getInstance("");
         byte[] keyBytes = digest.digest(key.getBytes(StandardCharsets.UTF_8));
         // Unlike decryptDes, this method uses the full digest as the key, without truncation.
         SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "");
         Cipher cipher = Cipher.getInstance("");
         cipher.init(constants[2], keySpec);
         byte[] decodedBytes = Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8));
         byte[] decryptedBytes = cipher.doFinal(decodedBytes);
         return new String(decryptedBytes, StandardCharsets.UTF_8);
      } catch (Exception exception) {
         exception.printStackTrace();
         return null;
      }
   }

   private static String xorDecode(String string, String key) {
      // Base64-decodes the input first, then XORs each char with the key char at the same position
      // modulo the key length. With a three-char key, the fifth char (index 4) uses key char 1.
      string = new String(Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
      StringBuilder sb = new StringBuilder();
      char[] keyChars = key.toCharArray();
      int keyIndex = constants[0];
      for (char c : string.toCharArray()) {
         sb.append((char)(c ^ keyChars[keyIndex % keyChars.length]));
         ++keyIndex;
      }
      return sb.toString();
   }

   private static void initConstants() {
      constants = new int[9];
      constants[0] = 0;
      constants[1] = 1;
      constants[2] = 2;
      constants[3] = 3;
      constants[4] = 4;
      constants[5] = 5;
      constants[6] = 6;
      constants[7] = 7;
      constants[8] = 8;
   }

   static {
      // Order matters: initStrings reads constants for every index and for the array size, so
      // running it first would throw a NullPointerException.
      initConstants();
      initStrings();
   }
}
