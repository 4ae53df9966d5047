// Stand-in for the Bukkit API's org.bukkit.Sound: the sound the plug-in plays.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP
}
