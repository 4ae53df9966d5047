// Stand-in for the Bukkit API's org.bukkit.Material: the item types the plug-in names.
package org.bukkit;

public enum Material {
    /**
     * Other names throw in valueOf here, though Bukkit has them.
     */
    AIR,
    PLAYER_HEAD
}
