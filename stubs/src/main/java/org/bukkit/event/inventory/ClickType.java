// Stand-in for the Bukkit API's org.bukkit.event.inventory.ClickType: the clicks the plug-in tells apart.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT,
    RIGHT
}
