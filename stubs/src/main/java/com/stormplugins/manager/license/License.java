// Stand-in for the plug-in manager's licence check: the licence server is not to be had, so every licence is
// refused and the licensed task never runs.
package com.stormplugins.manager.license;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class License {

    public static class BukkitTester {
        public static void test(JavaPlugin plugin, Runnable task) {
            String name = plugin.getDescription().getName();
            Bukkit.getConsoleSender().sendMessage("[" + name + "] The licence of " + name + " was refused.");
        }
    }
}
