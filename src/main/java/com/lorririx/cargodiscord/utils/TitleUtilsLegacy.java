/*
 * Sends player titles by reflection on server classes reached through NMS and Reflection. Each
 * public method takes the player's handle and reads a connection field from it. It then builds a
 * PacketPlayOutTitle with one of the EnumTitleAction constants and invokes a send method on the
 * connection; the field and method names come from stringConstants. send resets first, optionally
 * sends timings, then sends the title and subtitle as JSON components built through the shared
 * jsonData map. The static block must fill intConstants before stringConstants, because the string
 * setup and the decoders index it.
 */
package com.lorririx.cargodiscord.utils;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class TitleUtilsLegacy implements TitleInterface {
    /**
     * When true, send multiplies the three times by 1 because they are already ticks; otherwise it
     * multiplies them by 20.
     */
    private final boolean ticks;
    private final int fadeInTime;
    private final int fadeOutTime;
    private final int stayTime;
    private final ChatColor color;
    private final ChatColor subcolor;
    /**
     * Scratch map shared by addJSON and toJSON; send fills it for one component at a time and
     * toJSON empties it, so title keys never reach the subtitle JSON.
     */
    private final HashMap<String, String> jsonData = new HashMap<>();

    @Override
    public void clearTitle(Player player) {
        try {
            Object nmsPlayer = Reflection.getHandle(player);
            assert nmsPlayer != null;
            Object connection = Reflection.getField(nmsPlayer.getClass(), stringConstants[0x0]).get(nmsPlayer);

            // intConstants[0x3] is 3, so this takes the fourth EnumTitleAction constant and sends
            // it with no text component.
            Object titleAction = NMS.PacketPlayOutTitle$EnumTitleAction.getEnumConstants()[intConstants[0x3]];
            Object packet = NMS.PacketPlayOutTitle.getConstructor(NMS.PacketPlayOutTitle$EnumTitleAction, NMS.IChatBaseComponent).newInstance(titleAction, null);
            connection.getClass().getMethod(stringConstants[0x1], NMS.Packet).invoke(connection, packet);
        } catch (Exception e) {
            // Any reflection failure is swallowed and only a fixed message is printed, so callers
            // never see an exception.
            System.out.println(stringConstants[0x2]);
        }
    }

    @Override
    public void resetTitle(Player player) {
        try {
            Object nmsPlayer = Reflection.getHandle(player);
            Object connection = Reflection.getField(nmsPlayer.getClass(), stringConstants[0x3]).get(nmsPlayer);

            // intConstants[0x4] is 4, the fifth constant; the steps are otherwise the same as
            // clearTitle, using string slots 3 to 5.
            Object titleAction = NMS.PacketPlayOutTitle$EnumTitleAction.getEnumConstants()[intConstants[0x4]];
            Object packet = NMS.PacketPlayOutTitle.getConstructor(NMS.PacketPlayOutTitle$EnumTitleAction, NMS.IChatBaseComponent).newInstance(titleAction, null);
            connection.getClass().getMethod(stringConstants[0x4], NMS.Packet).invoke(connection, packet);
        } catch (Exception e) {
            System.out.println(stringConstants[0x5]);
        }
    }


    @Override
    public void send(Player player, String title, String subtitle) {
        // resetTitle catches its own failures, so a failed reset is printed and send still goes
        // on.
        resetTitle(player);
        try {
            Object nmsPlayer = Reflection.getHandle(player);
            Object connection = Reflection.getField(nmsPlayer.getClass(), stringConstants[0x6]).get(nmsPlayer);
            Object[] actions = NMS.PacketPlayOutTitle$EnumTitleAction.getEnumConstants();
            // The five-argument constructor takes fade in, stay and fade out, and actions[2]
            // (intConstants[0x1]) is the timing action; for example, fadeInTime 2 with ticks false
            // gives 2 × 20 = 40, and with ticks true it stays 2.
            Constructor<?> constructor = NMS.PacketPlayOutTitle.getConstructor(NMS.PacketPlayOutTitle$EnumTitleAction, NMS.IChatBaseComponent, int.class, int.class, int.class);
            // times are multiplied by 20 unless they are already given in ticks
            Object packet = constructor.newInstance(actions[intConstants[0x1]], null,
                    fadeInTime * (this.ticks ? intConstants[0x2] : intConstants[0x7]),
                    stayTime * (this.ticks ? intConstants[0x2] : intConstants[0x7]),
                    fadeOutTime * (this.ticks ? intConstants[0x2] : intConstants[0x7]));

            // a time of -1 skips the timing packet
            if ((fadeInTime != intConstants[0x8]) && (fadeOutTime != intConstants[0x8]) && (stayTime != intConstants[0x8])) {
                // The timing packet is built even when it is skipped; a -1 (intConstants[0x8]) in
                // any time suppresses only this send, and the title and subtitle still go out.
                connection.getClass().getMethod(stringConstants[0x7], NMS.Packet).invoke(connection, packet);
            }

            // intConstants[0xb] is (0x6d ^ 0x7e) << 1 = 19 << 1 = 38, the '&' character, so "&aHi"
            // has its code turned into a colour code before it is stored.
            addJSON(stringConstants[0x8], ChatColor.translateAlternateColorCodes((char) intConstants[0xb], title));
            // The enum name is lower-cased, e.g. ChatColor.RED gives "red"; both entries sit in
            // jsonData until toJSON serialises and empties it.
            addJSON(stringConstants[0x9], color.name().toLowerCase());
            // The serializer method named by stringConstants[0xa] is invoked with a null receiver,
            // as a static method, to turn the JSON text into a component object.
            Object component = NMS.IChatBaseComponent$ChatSerializer.getMethod(stringConstants[0xa], String.class).invoke(null, toJSON());
            constructor = NMS.PacketPlayOutTitle.getConstructor(NMS.PacketPlayOutTitle$EnumTitleAction, NMS.IChatBaseComponent);
            // actions[0] (intConstants[0x0]) is used for the title text.
            packet = constructor.newInstance(actions[intConstants[0x0]], component);
            connection.getClass().getMethod(stringConstants[0xb], NMS.Packet).invoke(connection, packet);

            // Only a null subtitle is skipped; an empty string still sends a subtitle packet with
            // actions[1].
            if (isNotNull(subtitle)) {
                addJSON(stringConstants[0xc], ChatColor.translateAlternateColorCodes((char) intConstants[0xb], subtitle));
                addJSON(stringConstants[0xd], subcolor.name().toLowerCase());
                component = NMS.IChatBaseComponent$ChatSerializer.getMethod(stringConstants[0xe], String.class).invoke(null, toJSON());
                constructor = NMS.PacketPlayOutTitle.getConstructor(NMS.PacketPlayOutTitle$EnumTitleAction, NMS.IChatBaseComponent);
                packet = constructor.newInstance(actions[intConstants[0x2]], component);
                connection.getClass().getMethod(stringConstants[0xf], NMS.Packet).invoke(connection, packet);
            }
        } catch (Exception e) {
            // Unlike clearTitle and resetTitle, this path also prints the stack trace.
            e.printStackTrace();
            System.out.println(stringConstants[0x10]);
        }
    }

    /**
     * Builds the object from jsonData, then clears the map so the next component starts with no
     * keys.
     */
    private String toJSON() {
        JSONObject jsonObject = new JSONObject(jsonData);
        jsonData.clear();
        return jsonObject.toJSONString();
    }

    /**
     * put overwrites an existing key, so a repeated key keeps only the last value.
     */
    private void addJSON(String k, String v) {
        jsonData.put(k, v);
    }


    /**
     * Times are stored as given; send scales them and treats -1 specially.
     */
    public TitleUtilsLegacy(boolean ticks, int fadeInTime, int fadeOutTime, int stayTime, ChatColor color, ChatColor subcolor) {
        this.ticks = ticks;
        this.fadeInTime = fadeInTime;
        this.fadeOutTime = fadeOutTime;
        this.stayTime = stayTime;
        this.color = color;
        this.subcolor = subcolor;
    }

    /**
     * Filled once by the static block; index literals in this class go through these tables.
     */
    private static int[] intConstants;
    private static String[] stringConstants;


    static {
        // Ints come first, because initStringConstants sizes its array and picks each slot from
        // intConstants, and the decoders read it too.
        initIntConstants();
        initStringConstants();
    }

    private static void initStringConstants() {
        // Size 17 (intConstants[0x14]); the seventeen assignments cover slots 0 to 16, e.g.
        // intConstants[0x2] is 1, so the next line fills slot 1, and intConstants[0x9] is 7.
        stringConstants = new String[intConstants[0x14]];
        stringConstants[intConstants[0x0]] = decryptAes("", "");
        stringConstants[intConstants[0x2]] = decodeXor("", "");
        stringConstants[intConstants[0x1]] = decodeXor("", "");
        stringConstants[intConstants[0x3]] = decryptDes("", "");
        stringConstants[intConstants[0x4]] = decryptDes("", "");
        stringConstants[intConstants[0x5]] = decryptAes("", "");
        stringConstants[intConstants[0x6]] = decodeXor("", "");
        stringConstants[intConstants[0x9]] = decryptAes("", "");
        stringConstants[intConstants[0xa]] = decryptDes("", "");
        stringConstants[intConstants[0xc]] = decodeXor("", "");
        stringConstants[intConstants[0xd]] = decodeXor("", "");
        stringConstants[intConstants[0xe]] = decryptAes("", "");
        stringConstants[intConstants[0xf]] = decryptDes("", "");
        stringConstants[intConstants[0x10]] = decodeXor("", "");
        stringConstants[intConstants[0x11]] = decodeXor("", "");
        stringConstants[intConstants[0x12]] = decodeXor("", "");
        stringConstants[intConstants[0x13]] = decryptDes("", "");
    }

    /**
     * Hashes the key text, uses the digest as the secret key, runs the cipher in mode 2 (decrypt)
     * over the Base64-decoded input and reads the bytes as UTF-8; any exception prints its trace
     * and yields null.
     */
    private static String decryptAes(String base64edResource, String keyValue) {
        try {
            final SecretKeySpec k = new SecretKeySpec(MessageDigest.getInstance("").digest(keyValue.getBytes(StandardCharsets.UTF_8)), "");
            final Cipher c = Cipher.getInstance("");
            c.init(intConstants[0x1], k);
            return new String(c.doFinal(Base64.getDecoder().decode(base64edResource.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Base64-decodes the input to text, then XORs each character with the key character at j % key
     * length, so with key "ab" characters 0, 1, 2 use 'a', 'b', 'a'; nothing is caught here.
     */
    private static String decodeXor(String base64edResource, String key) {
        base64edResource = new String(Base64.getDecoder().decode(base64edResource.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder stringBuilder = new StringBuilder();
        final char[] keyChars = key.toCharArray();
        final char[] chars = base64edResource.toCharArray();
        for (int i = intConstants[0x0], j = intConstants[0x0], length = chars.length; isLessThan(i, length); ++i) {
            char c = chars[i];
            stringBuilder.append((char) (c ^ keyChars[j % keyChars.length]));
            ++j;
        }

        return String.valueOf(stringBuilder);
    }

    /**
     * Works as decryptAes does, but the digest is cut to its first 8 bytes (intConstants[0xa]),
     * the key length DES takes.
     */
    private static String decryptDes(String base64edResource, String keyValue) {
        try {
            final SecretKeySpec k = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(keyValue.getBytes(StandardCharsets.UTF_8)), intConstants[0xa]), "DES");
            final Cipher c = Cipher.getInstance("DES");
            c.init(intConstants[0x1], k);
            return new String(c.doFinal(Base64.getDecoder().decode(base64edResource.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void initIntConstants() {
        // 21 slots; some are written as string lengths, e.g. "   ".length() * "  ".length() = 3 ×
        // 2 = 6 and -" ".length() = -1.
        intConstants = new int[0x15];
        intConstants[0x0] = 0;
        intConstants[0x1] = 2;
        intConstants[0x2] = 1;
        intConstants[0x3] = "   ".length();
        intConstants[0x4] = 4;
        intConstants[0x5] = 5;
        intConstants[0x6] = "   ".length() * "  ".length();
        intConstants[0x7] = 20;
        intConstants[0x8] = -" ".length();
        intConstants[0x9] = 7;
        intConstants[0xa] = 8;
        intConstants[0xb] = (0x6d ^ 0x7e) << " ".length();
        intConstants[0xc] = 9;
        intConstants[0xd] = 10;
        intConstants[0xe] = 11;
        intConstants[0xf] = 12;
        intConstants[0x10] = 13;
        intConstants[0x11] = 14;
        intConstants[0x12] = 15;
        intConstants[0x13] = 16;
        intConstants[0x14] = 17;
    }

    /**
     * Plain comparison used as the decodeXor loop bound.
     */
    private static boolean isLessThan(int n, int n2) {
        return n < n2;
    }

    private static boolean isNotNull(Object o) {
        return o != null;
    }
}
