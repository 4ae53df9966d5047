// Stand-in for a Bukkit/Spigot server, the plug-in's host: plug-ins loaded from their jars, a console that prints
// to standard output and reads commands from standard input, a command map, a scheduler and inventories.
// It has no worlds, no network and no players.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer implements Server, BukkitScheduler {
    private static final long TICK_MILLIS = 50;

    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final SimplePluginManager pluginManager;
    private final ConsoleCommandSender console = new Console();
    private final ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor(daemon("Server thread"));
    private final ScheduledExecutorService asyncThreads = Executors.newScheduledThreadPool(2, daemon("Async task"));

    public StandInServer(File pluginsFolder) {
        this.pluginManager = new SimplePluginManager(this, commandMap, pluginsFolder);
        Bukkit.setServer(this);
    }

    // Loads and enables the plug-in jars given, runs console commands until "stop" or the end of input,
    // then disables the plug-ins.
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("plugins"));
        for (String jar : args) {
            try {
                server.pluginManager.loadPlugin(new File(jar));
            } catch (Exception e) {
                System.out.println("Could not load " + jar + ": " + e);
            }
        }
        for (Plugin plugin : server.pluginManager.getPlugins()) {
            server.pluginManager.enablePlugin(plugin);
        }
        System.out.println("Done; type \"stop\" to stop the server.");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            if (!line.isBlank() && !server.dispatchCommand(server.console, line)) {
                System.out.println("Unknown command.");
            }
        }
        System.out.println("Stopping the server");
        for (Plugin plugin : server.pluginManager.getPlugins()) {
            server.pluginManager.disablePlugin(plugin);
        }
        server.serverThread.shutdown();
        server.asyncThreads.shutdown();
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    @Override
    public SimplePluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.emptyList();
    }

    @Override
    public Player getPlayerExact(String name) {
        return null;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return commandMap.dispatch(sender, commandLine);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand ? (PluginCommand) command : null;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // Any size is taken and the holder and title are dropped, while Bukkit rejects a size that
        // isn't a multiple of 9.
        ItemStack[] contents = new ItemStack[size];
        return (index, item) -> contents[index] = item;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // Tasks run on a thread of their own, not the one that enables plug-ins and dispatches
        // console commands, so they can overlap with those, while in Bukkit all three share the
        // main thread.
        return taskOf(serverThread.schedule(task, 0, TimeUnit.MILLISECONDS));
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        // The plug-in argument is ignored, so its tasks aren't cancelled when it is disabled,
        // unlike Bukkit.
        return taskOf(asyncThreads.schedule(task, delay * TICK_MILLIS, TimeUnit.MILLISECONDS));
    }

    private static BukkitTask taskOf(ScheduledFuture<?> future) {
        return () -> future.cancel(false);
    }

    // The console has every permission.
    private static class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            System.out.println(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }
}
