// Stand-in for the Bukkit API's org.bukkit.event.HandlerList: the listeners registered for one kind of event.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL_LISTS = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> listeners = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL_LISTS.add(this);
    }

    public void register(RegisteredListener listener) {
        // There are no priorities and no duplicate check here, so the same listener added twice
        // runs twice, where Bukkit throws IllegalStateException.
        listeners.add(listener);
    }

    public RegisteredListener[] getRegisteredListeners() {
        return listeners.toArray(new RegisteredListener[0]);
    }

    public static void unregisterAll(Listener listener) {
        ALL_LISTS.forEach(list -> list.listeners.removeIf(registered -> registered.getListener() == listener));
    }

    public static void unregisterAll(Plugin plugin) {
        ALL_LISTS.forEach(list -> list.listeners.removeIf(registered -> registered.getPlugin() == plugin));
    }

    public static ArrayList<RegisteredListener> getRegisteredListeners(Plugin plugin) {
        ArrayList<RegisteredListener> registered = new ArrayList<>();
        ALL_LISTS.forEach(list -> list.listeners.stream().filter(listener -> listener.getPlugin() == plugin).forEach(registered::add));
        return registered;
    }
}
