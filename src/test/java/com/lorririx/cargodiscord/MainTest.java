/*
 * Each test gets a new temporary plugins folder, loads Main into StandInServer from the folder or
 * jar its classes come from, and enables it; after the test it is disabled again. The tests check
 * that the first start writes config.yml and, with the licence refused, leaves storage, API and
 * listeners unset; that running the guarded task directly disables the plug-in; that the
 * StormCargoDiscord hooks reload the config from disk and turn the plug-in off and on; and that
 * MySQLHikari gives an open connection from an in-memory HSQLDB.
 */
package com.lorririx.cargodiscord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorririx.cargodiscord.playerdata.MySQLHikari;
import com.lorririx.cargodiscord.utils.StormCargoDiscord;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.bukkit.event.HandlerList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

// The plug-in loaded by the stand-in server from its plugin.yml, with its data folder in a temporary folder.
class MainTest {

    @TempDir
    Path plugins;

    private StandInServer server;
    private Main main;

    @BeforeEach
    void enablePlugin() throws Exception {
        server = new StandInServer(plugins.toFile());
        // The code source location is where Main's classes are found, which the server loads as
        // the plug-in together with its plugin.yml.
        File classes = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        main = (Main) server.getPluginManager().loadPlugin(classes);
        server.getPluginManager().enablePlugin(main);
    }

    @AfterEach
    void disablePlugin() {
        server.getPluginManager().disablePlugin(main);
    }

    @Test
    void startWritesTheConfigAndTheRefusedLicenceSetsNothingUp() {
        assertTrue(plugins.resolve("CargoDiscord/config.yml").toFile().isFile());
        // getValues(true) keys every value by its full dotted path, so "roles.member.priority"
        // reaches the nested value.
        assertEquals(0, main.getConfigManager().getDados().get("roles.member.priority"));
        assertEquals("cargodiscord.role.member", main.getConfigManager().getDados().get("roles.member.permission"));

        assertTrue(main.isEnabled());
        assertNull(Main.getStorage());
        assertNull(Main.getApi());
        // Nothing was registered because the licensed task never ran.
        assertTrue(HandlerList.getRegisteredListeners(main).isEmpty());
    }

    // Tests begin behind the licence by running the task it guards.
    @Test
    void behindTheLicenceTheMissingDependencyDisablesThePlugin() throws Exception {
        // The test depends on Main having a method by exactly this name with one long parameter;
        // renaming it or changing its parameter breaks the test at this lookup.
        Method licensedTask = Main.class.getDeclaredMethod("lambda$onEnable$0", long.class);
        licensedTask.setAccessible(true);
        licensedTask.invoke(main, System.currentTimeMillis());

        // Running the task on this server disables the plug-in, and no storage is set up.
        assertFalse(main.isEnabled());
        assertNull(Main.getStorage());
    }

    @Test
    void managerHooksReloadTheConfigAndTurnThePluginOffAndOn() throws Exception {
        Path config = plugins.resolve("CargoDiscord/config.yml");
        // Every "member:" and every "priority: 0" in the file is replaced, so the reloaded map
        // must hold roles.vip.priority as 5.
        Files.writeString(config, Files.readString(config).replace("member:", "vip:").replace("priority: 0", "priority: 5"));
        StormCargoDiscord hooks = new StormCargoDiscord();

        hooks.reloadPlugin();
        assertEquals(5, main.getConfigManager().getDados().get("roles.vip.priority"));
        // register clears the old map first, so paths from the previous file don't linger.
        assertFalse(main.getConfigManager().getDados().containsKey("roles.member.priority"));

        hooks.disablePlugin();
        assertFalse(main.isEnabled());
        hooks.enablePlugin();
        assertTrue(main.isEnabled());
    }

    @Test
    void hikariStorageHandsOutAnOpenConnection() throws Exception {
        // Runnable::run as the executor runs each task on the calling thread.
        MySQLHikari storage = new MySQLHikari("localhost", 3306, "cargodiscord", "SA", "", true, "jdbc:hsqldb:mem:cargodiscord", Runnable::run);
        // try-with-resources closes the connection before deconnection shuts the storage down.
        try (Connection connection = storage.getConnection()) {
            assertFalse(connection.isClosed());
        }
        storage.deconnection();
    }
}
