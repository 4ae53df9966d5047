package com.lorririx.cargodiscord.utils;

import com.lorririx.cargodiscord.Main;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Sound;

public class ConfigManager {

    private final Main main;
    /**
     * Keys are full dotted paths, such as roles.member.priority.
     */
    private final Map<String, Object> dados = new HashMap<>();

    private ConfigManager(Main main) {
        this.main = main;
    }

    public static ConfigManager of(Main main) {
        return new ConfigManager(main);
    }

    // Gives the plug-in its config.yml on the first call, then (again on a reload) takes every value of it by its full path.
    public ConfigManager register() {
        if (main.getConfigMain() == null) {
            main.setConfigMain(new ConfigMain(main));
        }

        // Cleared first, so keys taken out of the file don't linger after a reload.
        dados.clear();
        dados.putAll(main.getConfigMain().getConfig().getValues(true));
        return this;
    }

    public Map<String, Object> getDados() {
        return dados;
    }

    public String getMessage(String key) {
        // A missing key or a value that is not a string throws instead of giving a default.
        return colour((String) dados.get(key));
    }

    @SuppressWarnings("unchecked")
    public List<String> getMessageList(String key) {
        // A missing key throws here.
        return ((List<String>) dados.get(key)).stream().map(ConfigManager::colour).collect(Collectors.toList());
    }

    public Sound getSOUND_LEVELUP() {
        return Sound.ENTITY_PLAYER_LEVELUP;
    }

    // Translates the '&' colour codes of a text.
    static String colour(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
