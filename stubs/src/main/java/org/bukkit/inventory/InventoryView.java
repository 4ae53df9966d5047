// Stand-in for the Bukkit API's org.bukkit.inventory.InventoryView: an open inventory window.
package org.bukkit.inventory;

public abstract class InventoryView {
}
