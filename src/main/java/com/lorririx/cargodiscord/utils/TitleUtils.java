/*
 * Sends on-screen titles to players through one TitleInterface implementation, picked once in the
 * constructor by testing the server's version package name against five decoded strings. Timings
 * (default 5, 5, 60), the tick flag and both colours are handed to that implementation when it is
 * built. Ints and flags are copied at that point, and the setters only reassign this object's
 * fields afterwards. clearTitle, resetTitle and send forward straight to the implementation. The
 * static initializer fills intConstants first, because initDecryptedStrings takes its array size,
 * indices and key length from it.
 */
package com.lorririx.cargodiscord.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

class TitleUtils {
	private boolean ticks = true;
	private int fadeInTime;
	private int fadeOutTime;
	private int stayTime;
	private ChatColor color = ChatColor.WHITE;
	private ChatColor subcolor = ChatColor.WHITE;

	private final TitleInterface titleInterface;

	public TitleUtils() {
		this.setTimes(5, 5, 60);

		// Picks the title implementation from the server's version package name
		final String packageName = Bukkit.getServer().getClass().getPackage().getName();
		// Keeps the text after the last dot: a name ending in ".xyz" gives "xyz". With no dot,
		// lastIndexOf returns -1 and the whole name is kept.
		final String version = packageName.substring(packageName.lastIndexOf('.') + 1);

		// Each test is true only when the version lacks that string, so TitleUtilsNew is chosen
		// only if none of the five match. Any single match selects TitleUtilsLegacy.
		if (isZero(version.contains(decryptedStrings[0]) ? 1 : 0) &&
				isZero(version.contains(decryptedStrings[1]) ? 1 : 0) &&
				isZero(version.contains(decryptedStrings[2]) ? 1 : 0) &&
				isZero(version.contains(decryptedStrings[3]) ? 1 : 0) &&
				!isNonZero(version.contains(decryptedStrings[4]) ? 1 : 0))
			titleInterface = new TitleUtilsNew(this.fadeInTime, this.fadeOutTime, this.stayTime);
		else
			titleInterface = new TitleUtilsLegacy(this.ticks, this.fadeInTime, this.fadeOutTime, this.stayTime, this.color, this.subcolor);
	}

	public void useTicks(boolean ticks) {
		this.ticks = ticks;
	}

	// A null argument keeps the current value
	public void setTimes(Integer fadeInTime, Integer fadeOutTime, Integer stayTime) {
		// A non-null argument is unboxed; a null one is never unboxed, so no NullPointerException
		// arises.
		this.fadeInTime = isNull(fadeInTime) ? this.fadeInTime : fadeInTime;
		this.fadeOutTime = isNull(fadeOutTime) ? this.fadeOutTime : fadeOutTime;
		this.stayTime = isNull(stayTime) ? this.stayTime : stayTime;
	}

	public void setTitleColor(char color) {
		// An unknown colour code gives null from getByChar, which is stored as is.
		this.color = ChatColor.getByChar(color);
	}

	public void setSubtitleColor(char color) {
		this.subcolor = ChatColor.getByChar(color);
	}

	public void clearTitle(Player player) {
		titleInterface.clearTitle(player);
	}

	public void resetTitle(Player player) {
		titleInterface.resetTitle(player);
	}

	public void send(Player player, String title, String subtitle) {
		titleInterface.send(player, title, subtitle);
	}

	private static String[] decryptedStrings;
	private static int[] intConstants;

	static {
		initIntConstants();
		initDecryptedStrings();
	}

	private static void initDecryptedStrings() {
		// Size comes from intConstants[1] = 5, and the index lookups below resolve to 0, 1, 2, 3
		// and 4, so every slot is filled once.
		decryptedStrings = new String[intConstants[1]];
		decryptedStrings[intConstants[4]] = decryptDes("", "");
		decryptedStrings[intConstants[0]] = xorDecode("", "");
		decryptedStrings[intConstants[5]] = decryptCipher("", "");
		decryptedStrings[intConstants[6]] = xorDecode("", "");
		decryptedStrings[intConstants[7]] = xorDecode("", "");
	}

	private static String decryptDes(String input, String key) {
		try {
			MessageDigest md = MessageDigest.getInstance("");
			byte[] digestedKey = md.digest(key.getBytes(StandardCharsets.UTF_8));
			// Cut to intConstants[8] = 8 bytes, the DES key length.
			byte[] truncatedKey = Arrays.copyOf(digestedKey, intConstants[8]);

			SecretKeySpec desKey = new SecretKeySpec(truncatedKey, "DES");
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, desKey);

			byte[] decodedBytes = Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8));
			byte[] decryptedBytes = cipher.doFinal(decodedBytes);
			return new String(decryptedBytes, StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Base64-decodes the input, then XORs each character with the key character at position i mod
	 * key length. With a 3-character key, the fifth character (i = 4) uses key[1]. Unlike the
	 * other two decoders, it catches nothing, so a failure escapes the static initializer.
	 */
	private static String xorDecode(String input, String key) {
		input = new String(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

		StringBuilder result = new StringBuilder();

		char[] keyChars = key.toCharArray();
		char[] inputChars = input.toCharArray();

		int index = intConstants[4];
		for (char inputChar : inputChars) {
			result.append((char) (inputChar ^ keyChars[index++ % keyChars.length]));
		}

		return String.valueOf(result);
	}

	/**
	 * Unlike decryptDes, the full digest is used as the key with no truncation. Any failure prints
	 * a trace and returns null.
	 */
	private static String decryptCipher(String input, String key) {
		try {
			SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
			Cipher cipher = Cipher.getInstance("");
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			return new String(cipher.doFinal(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static void initIntConstants() {
		intConstants = new int[9];
		intConstants[0] = 1;
		intConstants[1] = 5;
		intConstants[2] = 60;
		intConstants[3] = 46;
		intConstants[4] = 0;
		intConstants[5] = 2;
		intConstants[6] = 3;
		intConstants[7] = 4;
		intConstants[8] = 8;
	}

	/**
	 * isZero and isNonZero take the 1/0 flags the constructor makes from contains results.
	 */
	private static boolean isZero(int bool) {
		return bool == 0;
	}

	private static boolean isNonZero(int bool) {
		return bool != 0;
	}

	private static boolean isNull(Object object) {
		return object == null;
	}

}
