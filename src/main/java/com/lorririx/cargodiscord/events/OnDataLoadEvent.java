/*
 * A Bukkit event that carries the player whose stored data has just loaded; one static HandlerList
 * is shared by all instances and returned by both getHandlers and getHandlerList, the pair Bukkit
 * looks up when registering listeners and firing the event.
 */
package com.lorririx.cargodiscord.events;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

// Called on the server thread once a player's data has been loaded.
public class OnDataLoadEvent extends Event {

    private static final HandlerList handlers = new HandlerList();

    private final OfflinePlayer player;

    public OnDataLoadEvent(OfflinePlayer player) {
        this.player = player;
    }

    public OfflinePlayer getPlayer() {
        return player;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
