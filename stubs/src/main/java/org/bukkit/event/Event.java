// Stand-in for the Bukkit API's org.bukkit.event.Event: each kind of event keeps a static HandlerList.
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();
}
