/*
 * Base for one player's inventory menu: the constructor builds an inventory with no holder from
 * the given size and title, and each subclass decides in onClick what a clicked item does.
 */
package com.lorririx.cargodiscord.utils;

import com.lorririx.cargodiscord.Main;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

// An inventory menu for one player; it listens to the server's events from its creation.
public abstract class Menu implements Listener {

    private final Player player;
    private final Inventory inventory;

    public Menu(Player player, String title, int size) {
        this.player = player;
        // Bukkit rejects a chest size that is not a multiple of 9, such as 10.
        this.inventory = Bukkit.createInventory(null, size, title);
        Bukkit.getPluginManager().registerEvents(this, Main.getInstance());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Player getPlayer() {
        return player;
    }

    public abstract void onClick(Player player, ItemStack item);
}
