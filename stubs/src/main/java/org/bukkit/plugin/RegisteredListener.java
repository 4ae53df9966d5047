// Stand-in for the Bukkit API's org.bukkit.plugin.RegisteredListener: one event method of a listener.
package org.bukkit.plugin;

import java.lang.reflect.Method;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public class RegisteredListener {
    private final Listener listener;
    private final Method method;
    private final Plugin plugin;

    public RegisteredListener(Listener listener, Method method, Plugin plugin) {
        this.listener = listener;
        this.method = method;
        this.plugin = plugin;
    }

    public Listener getListener() {
        return listener;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void callEvent(Event event) throws ReflectiveOperationException {
        // Invokes directly, with no ignoreCancelled or event-type check as in Bukkit.
        method.invoke(listener, event);
    }
}
