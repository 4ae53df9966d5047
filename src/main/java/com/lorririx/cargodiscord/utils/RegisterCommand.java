/*
 * Registers a Bukkit command at runtime without declaring it in the plugin descriptor. The
 * constructor stores the plugin, name, executor, optional tab completer and aliases, builds a
 * PluginCommand by reflection, then adds it to the server's command map, read from a field of the
 * plugin manager. Constructing an instance does all the work, so each instance registers one
 * command. The static initializer must fill intConstants before decryptedStrings, because
 * decryptString reads its key length from intConstants.
 */
package com.lorririx.cargodiscord.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class RegisterCommand {

    private final JavaPlugin plugin;
    private final CommandExecutor executor;
    private final TabCompleter tabCompleter;
    private final String command;
    private final List<String> aliases;
    /**
     * Stays null when reflective creation failed; registerPluginCommand then returns without
     * registering anything.
     */
    private final PluginCommand pluginCommand;

    public RegisterCommand(JavaPlugin plugin, String command, CommandExecutor executor, TabCompleter tabCompleter, List<String> aliases) {
        this.plugin = plugin;
        this.executor = executor;
        this.tabCompleter = tabCompleter;
        this.command = command;
        this.aliases = aliases;
        // Creation must come before registration, since registerPluginCommand reads this field.
        this.pluginCommand = this.createPluginCommand();
        this.registerPluginCommand();
    }

    // PluginCommand's constructor is protected, so it is created via reflection
    private PluginCommand createPluginCommand(){
        try {
            Constructor<PluginCommand> constructor = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
            constructor.setAccessible(true);
            final PluginCommand pluginCmd = constructor.newInstance(this.command, this.plugin);
            pluginCmd.setAliases(this.aliases);
            pluginCmd.setExecutor(this.executor);
            // When no completer is given, none is set on the command.
            if (isNotNull(this.tabCompleter))
                pluginCmd.setTabCompleter(this.tabCompleter);
            return pluginCmd;
        }catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    // Reads the server's command map from the plugin manager and registers the command in it
    private void registerPluginCommand(){
        if (isNull(this.pluginCommand))
            return;
        try {
            // getDeclaredField only sees fields declared on the plugin manager's exact runtime
            // class, not on its superclasses; the field name comes from decryptedStrings[0].
            final Field commandMapField = Bukkit.getPluginManager().getClass().getDeclaredField(decryptedStrings[0]);
            commandMapField.setAccessible(true);
            final CommandMap commandMap = (CommandMap) commandMapField.get(Bukkit.getPluginManager());
            // The plugin's name is the fallback prefix, so the command can also be typed as
            // "pluginname:command" if another plugin takes the plain label.
            commandMap.register(this.command, this.plugin.getDescription().getName(), this.pluginCommand);
        }catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static String[] decryptedStrings;
    private static int[] intConstants;

    static {
        initIntConstants();
        initDecryptedStrings();
    }

    private static void initIntConstants() {
        intConstants = new int[4];
        intConstants[0] = 2;
        intConstants[1] = 0;
        intConstants[2] = 1;
        // Index 3 holds 8, the DES key length in bytes that decryptString cuts the digest to.
        intConstants[3] = 8;
    }

    private static void initDecryptedStrings() {
        decryptedStrings = new String[1];
        decryptedStrings[0] = decryptString("", "");
    }

    /**
     * Hashes the key, keeps the first 8 bytes of the digest as a DES key, Base64-decodes the
     * input, decrypts it and reads the result as UTF-8. Any failure prints a trace and yields
     * null.
     */
    private static String decryptString(String input, String key) {
        try {
            MessageDigest md = MessageDigest.getInstance("");
            byte[] digestOfPassword = md.digest(key.getBytes(StandardCharsets.UTF_8));
            byte[] keyBytes = Arrays.copyOf(digestOfPassword, intConstants[3]);
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] decodedBytes = Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8));
            byte[] decryptedBytes = cipher.doFinal(decodedBytes);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static boolean isNotNull(Object object) {
        return object != null;
    }

    private static boolean isNull(Object object) {
        return object == null;
    }
}
