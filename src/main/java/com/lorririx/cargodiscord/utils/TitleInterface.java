/*
 * Common contract for the title senders that TitleUtils chooses between by server version.
 */
package com.lorririx.cargodiscord.utils;

import org.bukkit.entity.Player;

public interface TitleInterface {
	public void clearTitle(Player player);

	public void resetTitle(Player player);

	public void send(Player player, String title, String subtitle);
}
