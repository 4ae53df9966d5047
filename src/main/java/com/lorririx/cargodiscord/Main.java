/*
 * Starts a Bukkit plugin that links players with Discord accounts and syncs roles, and saves their
 * data when it shuts down. onEnable registers the config and the link command, then runs all
 * remaining setup inside a license-check callback. That setup picks a MySQL, pooled MySQL or
 * SQLite backend, builds the Discord and role managers, registers listeners and commands, and
 * creates player data for players already online. Static singletons hold the plugin, the storage
 * and the API for other classes to reach. Text keys and messages come from a string table that is
 * decrypted when the class loads, using an integer table built first.
 */
package com.lorririx.cargodiscord;

import com.lorririx.cargodiscord.api.StormCargoDiscordAPI;
import com.lorririx.cargodiscord.cmds.LinkCommand;
import com.lorririx.cargodiscord.cmds.UnlinkCommand;
import com.lorririx.cargodiscord.cmds.UpdateRolesCommand;
import com.lorririx.cargodiscord.listeners.PlayerListeners;
import com.lorririx.cargodiscord.managers.DiscordManager;
import com.lorririx.cargodiscord.managers.RoleManager;
import com.lorririx.cargodiscord.playerdata.MySQL;
import com.lorririx.cargodiscord.playerdata.MySQLHikari;
import com.lorririx.cargodiscord.playerdata.PlayerData;
import com.lorririx.cargodiscord.playerdata.SQLite;
import com.lorririx.cargodiscord.playerdata.Sql;
import com.lorririx.cargodiscord.utils.ConfigMain;
import com.lorririx.cargodiscord.utils.ConfigManager;
import com.lorririx.cargodiscord.utils.Reflection;
import com.lorririx.cargodiscord.utils.StormCargoDiscord;
import com.stormplugins.manager.license.License;
import com.stormplugins.manager.object.Plugin;
import com.stormplugins.manager.utils.PluginsManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {
	static {
		initIntTable();
		initStringTable();
	}
	
    /**
     * Assigned at the very start of onEnable, so getInstance returns null before the server
     * enables the plugin.
     */
    private static Main instance;
    /**
     * Chosen inside the license callback and null until that callback has run, so getStorage
     * callers must not assume it exists earlier.
     */
    private static Sql storage;
    
    /**
     * Only setConfigMain assigns this in this class, so it must be set before the license callback
     * reads storage settings from it.
     */
    private ConfigMain configMain;
    private ConfigManager configManager;
    
    private DiscordManager discordManager;
    private RoleManager roleManager;
    
    private static StormCargoDiscordAPI api;
    
    /**
     * Starts false because intTable[0] is 0. It only turns true at the end of a completed setup,
     * which lets onDisable tell whether there is anything to save.
     */
    private boolean isLoaded = intTable[0] != 0;
    
    @Override
    public void onEnable() {
    	final long startTime = System.currentTimeMillis();
        instance = this;
        
        // Registered before the license check, so the config exists even if the setup callback
        // never completes.
        configManager = ConfigManager.of(instance).register();
        
        new LinkCommand(this);
        
        // Everything below runs as a callback. If it returns early or fails, isLoaded stays false
        // and the managers and storage stay null.
        License.BukkitTester.test(this, () -> {
	        PluginManager pluginManager = getServer().getPluginManager();
	        
	        // A required plugin is missing, so this plugin disables itself and stops before
	        // touching storage.
	        if (isNull(pluginManager.getPlugin(stringTable[10]))) {
	            Bukkit.getConsoleSender().sendMessage(stringTable[11]);
	            Bukkit.getPluginManager().disablePlugin(this);
	            return;
	        }
	        
	        Bukkit.getConsoleSender().sendMessage(stringTable[12] + Reflection.getVersion() + stringTable[13]);
	        
	        // The shared common pool is passed to whichever storage backend is built, and it runs
	        // that backend's asynchronous work.
	        Executor executor = ForkJoinPool.commonPool();
	        
	        final boolean mysqlEnabled = configMain.getBoolean(stringTable[14]);
	        final boolean hikari = configMain.getBoolean(stringTable[15]);
	        
	        final boolean useSSL = configMain.getBoolean(stringTable[16]);
	        final String host = configMain.getString(stringTable[17]);
	        final String database = configMain.getString(stringTable[18]);
	        final String username = configMain.getString(stringTable[19]);
	        final String password = configMain.getString(stringTable[20]);
	        final String options = configMain.getString(stringTable[21]);
	        final int port = configMain.getInt(stringTable[22]);
	        
	        // Both flags on gives the pooled MySQL backend, MySQL alone gives the plain one, and
	        // anything else gives a local SQLite file. The hikari flag has no effect when MySQL is
	        // off.
	        if (isTrue(mysqlEnabled ? 1 : 0) && isTrue(hikari ? 1 : 0)) {
	            storage = new MySQLHikari(host, port, database, username, password, useSSL, options, executor);
	        } else if (isTrue(mysqlEnabled ? 1 : 0)) {
	            storage = new MySQL(host, port, database, username, password, useSSL, options, executor);
	        } else {
	            // The SQLite database file lives inside the plugin's data folder.
	            storage = new SQLite(new File(getDataFolder(), stringTable[23]), executor);
	        }
    
	        // Must run before registerEvents and registerCommands, because both of them pass the
	        // managers it creates.
	        setupUtils();
	        
	        // When the optional plugin is present, this plugin's entry in its manager gets an
	        // integration object. The entry is looked up by this plugin's name in lower case.
	        if (isNotNull(Bukkit.getPluginManager().getPlugin(stringTable[24]))) {
	        	((Plugin) PluginsManager.getPlugins().get(getDescription().getName().toLowerCase())).setStormPlugin(new StormCargoDiscord());
	        }
	        
	        registerEvents();
	        registerCommands();
	        
	        Bukkit.getConsoleSender().sendMessage(stringTable[25] + (System.currentTimeMillis() - startTime) + stringTable[26]);
	        
	        // intTable[1] is 1, so this sets isLoaded to true once every earlier setup step has
	        // finished.
	        isLoaded = intTable[1] != 0;
	        
    		// Players who are already online, for example after a reload, fire no join events, so
    		// their data is created here.
    		for (Player player : Bukkit.getOnlinePlayers()) {
    			PlayerData.create(player, this, discordManager);
    		}
        });
    }

    @Override
    public void onDisable() {
    	// Skips shutdown work when setup never completed, so nothing is saved through a null
    	// storage.
    	if (isFalse(isLoaded ? 1 : 0)) {
    		return;
    	}
    	
    	// Every player's data is saved before the connection is closed below.
    	PlayerData.values().forEach(PlayerData::save);
    	
        // Only the pooled backend is disconnected here; the plain MySQL and SQLite backends are
        // left as they are.
        if (isTrue(storage instanceof MySQLHikari ? 1 : 0)) {
        	storage.deconnection();
        }
    }
    
    private void setupUtils() {
    	// The Discord manager is built first because the role manager takes it as an argument.
    	discordManager = DiscordManager.of(this, configManager).register();
    	
    	// The raw config values are cast directly, so a value of another type in the config throws
    	// a ClassCastException during setup.
    	roleManager = RoleManager.of(this, configManager,
    								 discordManager, 
    								 (Boolean) configManager.getDados().get(stringTable[0]),
    								 (List<String>) configManager.getDados().get(stringTable[1])).register();
    	
    	api = StormCargoDiscordAPI.of().register();
    }
    
    private void registerEvents() {
    	PluginManager pluginManager = getServer().getPluginManager();
        
    	// The listener receives both managers and two config values, which are cast the same way
    	// as in setupUtils.
    	pluginManager.registerEvents(new PlayerListeners(this,
								    			configManager,
								    			discordManager,
								    			roleManager,
								    			(Boolean) configManager.getDados().get(stringTable[2]),
								    			(String) configManager.getDados().get(stringTable[3])), this);
    }
    
    private void registerCommands() {
		// The executor and the tab completer are separate instances, so they share no state with
		// each other.
		getCommand(stringTable[4]).setExecutor(new UpdateRolesCommand(configManager, roleManager));
		getCommand(stringTable[5]).setTabCompleter(new UpdateRolesCommand(configManager, roleManager));
		
		getCommand(stringTable[6]).setExecutor(new UnlinkCommand(configManager, roleManager));
		getCommand(stringTable[7]).setTabCompleter(new UnlinkCommand(configManager, roleManager));
    }
    
    // Registers a command at runtime through the server's command map, read from a field or, failing that, a getter.
    @SuppressWarnings("unused")
	private void registerCommand(String name, List<String> aliases, CommandExecutor executor) {
    	// Builds a PluginCommand through its non-public constructor, then adds it to the server's
    	// command map so it works without a plugin.yml entry.
    	PluginCommand pluginCommand = null;
    	Class<PluginCommand> pluginCommandClass = PluginCommand.class;
    	
    	Constructor<?> constructor = null;
    	
    	try {
    		constructor = pluginCommandClass.getDeclaredConstructor(String.class, org.bukkit.plugin.Plugin.class);
    		constructor.setAccessible(intTable[1] != 0);
    	} catch (NoSuchMethodException | SecurityException ex) {
    		ex.printStackTrace();
    	}
    	
    	try {
    		pluginCommand = (PluginCommand) constructor.newInstance(name, this);
    	} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
    		e.printStackTrace();
    	}
    	
    	try {
    		// First tries to read the server's command-map field directly.
    		Field f = getServer().getClass().getDeclaredField(stringTable[8]);
    		f.setAccessible(intTable[1] != 0);
    		CommandMap commands = (CommandMap) f.get(getServer());
    		pluginCommand.setAliases(aliases);
    		commands.register(name, pluginCommand);
    		pluginCommand.register(commands);
    		pluginCommand.setExecutor(executor);
    	} catch (Exception ex) {
    		try {
    			// If reading the field fails for any reason, the public getter is tried instead,
    			// and any failure there is ignored.
    			Method m = getServer().getClass().getMethod(stringTable[9]);
    			CommandMap commands = (CommandMap) m.invoke(getServer());
    			pluginCommand.setAliases(aliases);
    			commands.register(name, pluginCommand);
    			pluginCommand.register(commands);
    			pluginCommand.setExecutor(executor);
    		} catch (Exception ignored) {}
    		return;
    	}
    }
    
    public static Main getInstance() {
		return instance;
	}
    
	public static Sql getStorage() {
		return storage;
	}

	public ConfigMain getConfigMain() {
		return configMain;
	}
	
	public void setConfigMain(ConfigMain configMain) {
		this.configMain = configMain;
	}
	
	public ConfigManager getConfigManager() {
		return configManager;
	}

	public DiscordManager getDiscordManager() {
		return discordManager;
	}
	
	public RoleManager getRoleManager() {
		return roleManager;
	}

	public static StormCargoDiscordAPI getApi() {
		return api;
	}
	
	/**
	 * Both tables are filled once in the static initializer and only read after that.
	 */
	private static String[] stringTable;
	private static int[] intTable;
	private static void initStringTable() {
		// intTable[27] is 27, so the array has slots 0 to 26, one for each assignment below.
		stringTable = new String[intTable[27]];
		stringTable[intTable[0]] = _xor("", "");
		stringTable[intTable[1]] = _des("", "");
		stringTable[intTable[2]] = _cipher("", "");
		stringTable[intTable[3]] = _xor("", "");
		stringTable[intTable[4]] = _xor("", "");
		stringTable[intTable[5]] = _xor("", "");
		stringTable[intTable[6]] = _des("", "");
		stringTable[intTable[7]] = _cipher("", "");
		stringTable[intTable[8]] = _des("", "");
		stringTable[intTable[9]] = _cipher("", "");
		stringTable[intTable[10]] = _xor("", "");
		stringTable[intTable[11]] = _des("", "");
		stringTable[intTable[12]] = _cipher("", "");
		stringTable[intTable[13]] = _cipher("", "");
		stringTable[intTable[14]] = _des("", "");
		stringTable[intTable[15]] = _des("", "");
		stringTable[intTable[16]] = _cipher("", "");
		stringTable[intTable[17]] = _des("", "");
		stringTable[intTable[18]] = _des("", "");
		stringTable[intTable[19]] = _des("", "");
		stringTable[intTable[20]] = _xor("", "");
		stringTable[intTable[21]] = _des("", "");
		stringTable[intTable[22]] = _cipher("", "");
		stringTable[intTable[23]] = _cipher("", "");
		stringTable[intTable[24]] = _xor("", "");
		stringTable[intTable[25]] = _cipher("", "");
		stringTable[intTable[26]] = _cipher("", "");
	}
	
	// Base64-decodes the text and XORs it with the repeating key.
	private static String _xor(String text, String key) {
		// The input is Base64-decoded before the XOR, so it must be valid Base64.
		text = new String(Base64.getDecoder().decode(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		StringBuilder builder = new StringBuilder();
		char[] keyArray = key.toCharArray();
		int keyArrayIndex = intTable[0];
		char[] textArray = text.toCharArray();
		int length = textArray.length;
		// Each character is XORed with the key character at the same position modulo the key
		// length. With a three-character key, the fourth character reuses key[0].
		for (int index = intTable[0]; isLessThan(index, length); ++index) {
			builder.append((char) (textArray[index] ^ keyArray[keyArrayIndex % keyArray.length]));
			++keyArrayIndex;
		}
		return String.valueOf(builder);
	}

	// Decrypts Base64 text with DES, keyed by the first 8 bytes of the key's digest.
	private static String _des(String text, String key) {
		try {
			// intTable[8] is 8, so the digest is cut to the 8 bytes a DES key needs.
			SecretKeySpec secretKey = new SecretKeySpec(Arrays
					.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)),
							intTable[8]), "DES");
			Cipher cipher = Cipher.getInstance("DES");
			// intTable[2] is 2, which equals Cipher.DECRYPT_MODE.
			cipher.init(intTable[2], secretKey);
			return new String(cipher.doFinal(Base64.getDecoder().decode(text.getBytes(StandardCharsets.UTF_8))),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure prints a stack trace and returns null, which leaves a null entry in the
		// string table.
		return null;
	}
	
	// Decrypts Base64 text, keyed by the full digest of the key.
	private static String _cipher(String text, String key) {
		try {
			// Unlike _des, this uses the whole digest as the key bytes.
			SecretKeySpec secretKey = new SecretKeySpec(
					MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)),
					"");
			Cipher cipher = Cipher.getInstance("");
			cipher.init(intTable[2], secretKey);
			return new String(cipher.doFinal(Base64.getDecoder().decode(text.getBytes(StandardCharsets.UTF_8))),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static void initIntTable() {
		// Every entry equals its own index. For example, entry 3 is (1<<1)^1 = 3 and entry 12 is
		// 3<<2 = 12.
		intTable = new int[28]; 
		intTable[0] = 0; 
		intTable[1] = 1; 
		intTable[2] = 1 << 1; 
		intTable[3] = 1 << 1 ^ 1; 
		intTable[4] = 4; 
		intTable[5] = 5; 
		intTable[6] = (1 << 1 ^ 1) << 1; 
		intTable[7] = (1 << 1 ^ 1) << 1 ^ 1; 
		intTable[8] = 1 << (1 << 1 ^ 1); 
		intTable[9] = 9; 
		intTable[10] = 10; 
		intTable[11] = 11; 
		intTable[12] = (1 << 1 ^ 1) << (1 << 1); 
		intTable[13] = 0xC ^ 1; 
		intTable[14] = 14; 
		intTable[15] = 15; 
		intTable[16] = 1 << (1 << (1 << 1)); 
		// 0x79^0x7C = 5, and 5<<4 = 0x50. Then 0x35^0x50 = 0x65, and 0x74^0x65 = 0x11, which is
		// 17.
		intTable[17] = 0x74 ^ (0x35 ^ ((0x79 ^ 0x7C) << (1 << (1 << 1)))); 
		intTable[18] = (0x1A ^ 0x13) << 1; 
		intTable[19] = 19; 
		intTable[20] = 20; 
		intTable[21] = 21; 
		intTable[22] = (0xAF ^ 0xA4) << 1; 
		intTable[23] = 23; 
		intTable[24] = 24; 
		intTable[25] = 25; 
		intTable[26] = (0x51 ^ 0x5C) << 1; 
		intTable[27] = 27; 
	}
	
	private static boolean isLessThan(int value, int bound) {
		return value < bound;
	}
	
	private static boolean isNotNull(Object value) {
		return value != null;
	}
	
	private static boolean isNull(Object value) {
		return value == null;
	}
	
	/**
	 * Callers turn booleans into 1 or 0 first, so only 0 counts as false.
	 */
	private static boolean isTrue(int value) {
		return value != 0;
	}
	
	private static boolean isFalse(int value) {
		return value == 0;
	}
}
