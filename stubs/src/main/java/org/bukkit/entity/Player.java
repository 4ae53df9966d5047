// Stand-in for the Bukkit API's org.bukkit.entity.Player. The stand-in server has no players.
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    Location getLocation();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void resetTitle();

    Spigot spigot();

    class Spigot {
        public void sendMessage(BaseComponent... components) {
            // Always throws here, unlike Spigot, which shows the components in the player's chat.
            throw new UnsupportedOperationException("this player takes no chat components");
        }
    }
}
