package com.lorririx.cargodiscord.utils;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

// A menu's items are read from config.yml under <menu>.<item>: slot, name, material and lore.
public class ItemUtils {

    // -1 when the item has no slot, so the menu leaves it out.
    public static int getSlotItemMenu(ConfigManager configManager, String menu, String item) {
        // A missing slot, or one written as text such as '12', gives -1.
        final Object slot = configManager.getDados().get(menu + "." + item + ".slot");
        return slot instanceof Integer ? (Integer) slot : -1;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack getItemMenu(ConfigManager configManager, String menu, String item, Player player) {
        final String path = menu + "." + item;
        return getIcon(player,
                (String) configManager.getDados().get(path + ".name"),
                (String) configManager.getDados().get(path + ".material"),
                (List<String>) configManager.getDados().get(path + ".lore"));
    }

    // A player head shows the player.
    public static ItemStack getIcon(Player player, String name, String material, List<String> lore) {
        // The material must name a Material constant exactly; an unknown or missing name throws.
        final ItemStack item = new ItemStack(Material.valueOf(material));
        // AIR has no meta, so an AIR material throws at setDisplayName.
        final ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ConfigManager.colour(name));
        // A missing lore list throws here.
        meta.setLore(lore.stream().map(ConfigManager::colour).collect(Collectors.toList()));
        if (meta instanceof SkullMeta) {
            ((SkullMeta) meta).setOwningPlayer(player);
        }
        item.setItemMeta(meta);
        return item;
    }
}
