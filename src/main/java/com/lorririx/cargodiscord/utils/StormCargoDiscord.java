/*
 * Lets an external StormPlugin manager control this plugin: reload goes through Utils, and enable
 * and disable pass Main's instance to Bukkit.
 */
package com.lorririx.cargodiscord.utils;

import com.lorririx.cargodiscord.Main;
import com.stormplugins.manager.object.StormPlugin;

import org.bukkit.Bukkit;

public class StormCargoDiscord implements StormPlugin {
    @Override
    public void reloadPlugin() {
        Utils.reloadSpigotPlugin();
    }

    @Override
    public void enablePlugin() {
        Bukkit.getPluginManager().enablePlugin(Main.getInstance());
    }

    @Override
    public void disablePlugin() {
        Bukkit.getPluginManager().disablePlugin(Main.getInstance());
    }
}
