/*
 * Wraps the plug-in's Bukkit configuration; every getter reads main.getConfig() at call time, so
 * after reloadConfig they return the values loaded from the file again.
 */
package com.lorririx.cargodiscord.utils;

import com.lorririx.cargodiscord.Main;

import org.bukkit.configuration.file.FileConfiguration;

// The plug-in's config.yml, written from the jar on the first start.
public class ConfigMain {

    private final Main main;

    public ConfigMain(Main main) {
        this.main = main;
        // saveDefaultConfig leaves a config.yml that already exists untouched.
        main.saveDefaultConfig();
    }

    public FileConfiguration getConfig() {
        return main.getConfig();
    }

    public void reloadConfig() {
        main.reloadConfig();
    }

    public boolean getBoolean(String path) {
        return getConfig().getBoolean(path);
    }

    public String getString(String path) {
        return getConfig().getString(path);
    }

    public int getInt(String path) {
        return getConfig().getInt(path);
    }
}
