// Stand-in for the Bukkit API's org.bukkit.scheduler.BukkitRunnable: a task that schedules itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

    public BukkitTask runTask(Plugin plugin) {
        // Scheduling twice is allowed here; Bukkit throws IllegalStateException.
        return Bukkit.getScheduler().runTask(plugin, this);
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, long delay) {
        return Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, this, delay);
    }
}
