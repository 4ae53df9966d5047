/*
 * Sends titles through the Bukkit Player API directly, resetting first and passing the stored tick
 * times unchanged.
 */
package com.lorririx.cargodiscord.utils;

import org.bukkit.entity.Player;

public class TitleUtilsNew implements TitleInterface {

	private final int fadeInTime;
	private final int fadeOutTime;
	private final int stayTime;

	@Override
	public void clearTitle(Player player) {
		player.resetTitle();
	}

	@Override
	public void resetTitle(Player player) {
		player.resetTitle();
	}

	@Override
	public void send(Player player, String title, String subtitle) {
		resetTitle(player);
		// The constructor order is fade in, fade out, stay, but sendTitle takes fade in, stay,
		// fade out, hence the reordering.
		player.sendTitle(title, subtitle, fadeInTime, stayTime, fadeOutTime);
	}

	public TitleUtilsNew(int fadeInTime, int fadeOutTime, int stayTime) {
		this.fadeInTime = fadeInTime;
		this.fadeOutTime = fadeOutTime;
		this.stayTime = stayTime;
	}

}
