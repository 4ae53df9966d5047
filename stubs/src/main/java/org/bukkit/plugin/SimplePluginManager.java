// Stand-in for Bukkit's org.bukkit.plugin.SimplePluginManager: the server's plug-ins by name, their
// enabling and disabling, and event listeners.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.command.CommandMap;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPluginLoader;

public final class SimplePluginManager implements PluginManager {
    private final Server server;
    private final CommandMap commandMap;
    private final File pluginsFolder;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public SimplePluginManager(Server server, CommandMap commandMap, File pluginsFolder) {
        this.server = server;
        this.commandMap = commandMap;
        this.pluginsFolder = pluginsFolder;
    }

    // Loads a plug-in jar (or folder) by its plugin.yml; its data folder is plugins/<name>/.
    public Plugin loadPlugin(File file) throws Exception {
        Plugin plugin = JavaPluginLoader.loadPlugin(server, file, pluginsFolder);
        plugins.put(plugin.getDescription().getName(), plugin);
        return plugin;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            System.out.println(label(plugin) + "Enabling " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
            JavaPluginLoader.setEnabled(plugin, true);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            System.out.println(label(plugin) + "Disabling " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
            JavaPluginLoader.setEnabled(plugin, false);
            // Only listeners are dropped, while Bukkit also cancels the plug-in's tasks and
            // unregisters its services.
            HandlerList.unregisterAll(plugin);
        }
    }

    private static String label(Plugin plugin) {
        return "[" + plugin.getDescription().getName() + "] ";
    }

    // Public and own methods marked @EventHandler with one event parameter, private ones included.
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Registers even for a plug-in that isn't enabled, where Bukkit throws
        // IllegalPluginAccessException.
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            // A method marked @EventHandler with the wrong parameters is skipped silently, while
            // Bukkit logs it as an error.
            if (method.getAnnotation(EventHandler.class) == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            handlerListOf(method.getParameterTypes()[0]).register(new RegisteredListener(listener, method, plugin));
        }
    }

    private static HandlerList handlerListOf(Class<?> eventClass) {
        for (Class<?> type = eventClass; type != null; type = type.getSuperclass()) {
            try {
                Method getter = type.getDeclaredMethod("getHandlerList");
                getter.setAccessible(true);
                return (HandlerList) getter.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
        throw new IllegalArgumentException(eventClass.getName() + " has no static getHandlerList method");
    }

    // An exception in one listener is printed and the others still run.
    @Override
    public void callEvent(Event event) {
        // Listeners run in registration order, with no priorities, locking or thread check, while
        // Bukkit orders them by priority and rejects an asynchronous event on the main thread.
        for (RegisteredListener registered : event.getHandlers().getRegisteredListeners()) {
            if (!registered.getPlugin().isEnabled()) {
                continue;
            }
            try {
                registered.callEvent(event);
            } catch (InvocationTargetException e) {
                e.getCause().printStackTrace();
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }
    }
}
