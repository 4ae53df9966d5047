// Stand-in for the Bukkit API's org.bukkit.inventory.ItemStack: a type and its meta (name, lore, head owner).
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack {
    private final Material type;
    /**
     * The meta is shared, not copied as in Bukkit, and is skull meta for every type, which Bukkit
     * gives only to heads.
     */
    private ItemMeta meta = new Meta();

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public ItemMeta getItemMeta() {
        return meta;
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta;
        return true;
    }

    private static class Meta implements SkullMeta {
        private String displayName;
        private List<String> lore;
        private OfflinePlayer owner;

        @Override
        public void setDisplayName(String name) {
            this.displayName = name;
        }

        @Override
        public void setLore(List<String> lore) {
            this.lore = lore;
        }

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owner = owner;
            return true;
        }
    }
}
