/*
 * Builds and logs in a Discord bot through JDA, then loads embed templates from the plugin config
 * and fills them in for a given user. An instance comes only from of(), and register() must run
 * first: it sets bot and guild and fills the embeds list that createEmbed reads by position.
 * Config keys, console messages and placeholder tokens are read from the static string table s.
 * The static block fills s through the index table i, so s is ready before any instance exists.
 */
package com.lorririx.cargodiscord.managers;

import com.lorririx.cargodiscord.Main;
import com.lorririx.cargodiscord.objects.Embed;
import com.lorririx.cargodiscord.objects.Field;
import com.lorririx.cargodiscord.utils.ConfigManager;
import com.lorririx.cargodiscord.utils.Utils;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.utils.Compression;

import org.bukkit.Bukkit;

/**
 * Lombok builds equals and hashCode from every non-static field, including bot, guild and the
 * embeds list, so an instance's hash changes once register or a setter runs.
 */
@EqualsAndHashCode
public class DiscordManager {

    @Getter private final Main main;
    @Getter private final ConfigManager configManager;

    /**
     * Both stay null until register succeeds or a setter is called. If build succeeds but
     * awaitReady throws, bot is set while guild stays null.
     */
    @Getter private JDA bot; private Guild guild;
    /**
     * Templates are stored in config key order, and createEmbed's id is a position in this list,
     * not the config key. A skipped template moves every later one down by one, and calling
     * register twice appends a second copy of all templates.
     */
    @Getter private final List<Embed> embeds = new LinkedList<>();

    /**
     * Logs a start message, builds the client from the configured token, waits for it to be ready,
     * resolves the guild, then parses every template under the embed section. A failed login is
     * only logged and parsing still goes on.
     */
    public DiscordManager register() {
        var console = Bukkit.getConsoleSender();
        console.sendMessage(s[0]);

        var builder = JDABuilder.createDefault((String) configManager.getDados().get(s[1]));
        // i[0] is 0, so this passes false. The same test passes false to getKeys below, which
        // lists only direct child keys.
        builder.setBulkDeleteSplittingEnabled(i[0] != 0);
        builder.setCompression(Compression.NONE);

        var game = (String) configManager.getDados().get(s[2]);
        // The activity is set only when the configured text matches neither s[3] exactly nor s[4]
        // ignoring case. A missing value throws here, before the client is built.
        if (!(game.equals(s[3])) && !(game.equalsIgnoreCase(s[4]))) {
            builder.setActivity(Activity.playing(game));
        }

        try {
            bot = builder.build();
            // awaitReady blocks until JDA has logged in. getGuildById returns null when the bot is
            // not in a guild with that id.
            guild = bot.awaitReady().getGuildById((String) configManager.getDados().get(s[5]));
        } catch (Exception ex) {
            console.sendMessage(s[6]);
        }

        var section = main.getConfigMain().getConfig().getConfigurationSection(s[7]);
        for (var id : section.getKeys(i[0] != 0)) {
            var title = section.getString(id + s[8]);
            var description = section.getString(id + s[9]);
            var colorCode = section.getString(id + s[10]);
            var thumbnail = section.getString(id + s[11]);
            var footer = section.getString(id + s[12]);

            List<Field> fields = new LinkedList<>();
            Color color;

            try {
                // Color.decode takes forms such as "#FF0000", "0xFF0000" or a decimal number;
                // "#ff0000" gives red. A missing or invalid colour throws, and the whole template
                // is skipped with a console message.
                color = Color.decode(colorCode.toLowerCase());
            } catch (Exception ex) {
                Bukkit.getConsoleSender().sendMessage(s[13] + id + s[14]);
                continue;
            }

            var fieldsSection = section.getConfigurationSection(id + s[15]);
            try {
                for (var key : fieldsSection.getKeys(i[0] != 0)) {
                    var name = fieldsSection.getString(key + s[16]);
                    var value = fieldsSection.getString(key + s[17]);
                    var isInline = fieldsSection.getBoolean(key + s[18]);

                    // A field is dropped when its name or value matches s[19]–s[22]. A missing
                    // name or value throws here and ends the field loop through the catch below,
                    // so every stored field has a non-null name and value.
                    if ((name.equalsIgnoreCase(s[19])) || name.equals(s[20])
                            || (value.equalsIgnoreCase(s[21])
                            || value.equals(s[22]))) continue;
                    fields.add(new Field(name, value, isInline));
                }
            } catch (Exception ex) {
                // a missing or broken fields section leaves the embed with the fields read so far
            }

            // title, description, thumbnail and footer may be null when their keys are absent;
            // createEmbed checks each before use.
            embeds.add(new Embed(title, description, thumbnail, footer, color, fields));
        }
        console.sendMessage(s[23]);

        return this;
    }

    /**
     * id outside 0..embeds.size()-1 throws IndexOutOfBoundsException. authorID wraps the user's id
     * between s[24] and s[25], and creationDate is the current time in the shared formatter's
     * pattern. The same three tokens are replaced in each text part.
     */
    public MessageEmbed createEmbed(int id, String authorName, User author) {
        var format = Utils.getDateFormatter();
        var authorID = s[24] + author.getId() + s[25];
        var creationDate = format.format(System.currentTimeMillis());

        var embed = embeds.get(id);
        var builder = new EmbedBuilder();

        if (embed.getTitle() != null) {
            builder.setTitle(embed.getTitle()
                            .replace(s[26], authorName)
                            .replace(s[27], authorID)
                            .replace(s[28], creationDate));
        }

        if (embed.getDescription() != null) {
            builder.setDescription(embed.getDescription()
                                    .replace(s[29], authorName)
                                    .replace(s[30], authorID)
                                    .replace(s[31], creationDate));
        }

        // Only the author-name token is replaced in the thumbnail.
        if (embed.getThumbnail() != null) builder.setThumbnail(embed.getThumbnail().replace(s[32], authorName));

        // The colour was already checked at register time, so every stored template has one.
        builder.setColor(embed.getColor());
        if (embed.getFooter() != null) {
            builder.setFooter(embed.getFooter()
                            .replace(s[33], authorName)
                            .replace(s[34], authorID)
                            .replace(s[35], creationDate));
        }

        // No null check is needed, because register only stores fields whose name and value are
        // non-null.
        for (var field : embed.getFields()) {
            builder.addField(
                    field.getName()
                            .replace(s[36], authorName)
                            .replace(s[37], authorID)
                            .replace(s[38], creationDate),

                    field.getValue()
                            .replace(s[39], authorName)
                            .replace(s[40], authorID)
                            .replace(s[41], creationDate),

                    field.isInline()
            );
        }

        return builder.build();
    }

    /**
     * Base64-decodes the input, reads it as UTF-8, then XORs each character with the key character
     * at position index mod key length, so the key repeats. With a two-character key, characters
     * 0, 2 and 4 use the first key character.
     */
    private static String xorDecode(String encoded, String key) {
        var decoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        var builder = new StringBuilder();
        for (int i = 0, j = 0, keyLength = key.toCharArray().length; i < decoded.toCharArray().length; i++, j++) {
            builder.append((char) (decoded.toCharArray()[i] ^ key.toCharArray()[j % keyLength]));
        }
        return builder.toString();
    }

    /**
     * Hashes the key with MessageDigest, uses the digest bytes as the cipher key, and decrypts the
     * Base64-decoded input. Any exception is printed and the method returns null, so that table
     * slot in s becomes null.
     */
    private static String decryptDigestBase64(String encrypted, String key) {
        try {
            byte[] digestOfPassword = MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8));

            SecretKeySpec keySpec = new SecretKeySpec(digestOfPassword, "");

            Cipher cipher = Cipher.getInstance("");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);

            var result = cipher.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8)));
            return new String(result, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static String decryptDesBase64(String encrypted, String key) {
        try {
            byte[] digestOfPassword = MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8));
            // i[8] is 8, and DES needs an 8-byte key, so only the first 8 digest bytes are kept.
            byte[] keyBytes = Arrays.copyOf(digestOfPassword, i[8]);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            byte[] result = cipher.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8)));
            return new String(result, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // index table into the string table s
    private static int i[];

    static {
        // Most slots hold their own index. The exceptions are i[42]=59 and i[44]=42, so the
        // toString entries at i[43]–i[48] resolve to s[43], s[42], s[44] and so on.
        i = new int[50];
        i[0] = 0;
        i[1] = 1;
        i[2] = 2;
        i[3] = 3;
        i[4] = 4;
        i[5] = 5;
        i[6] = 6;
        i[7] = 7;
        i[8] = 8;
        i[9] = 9;
        i[10] = 10;
        i[11] = 11;
        i[12] = 12;
        i[13] = 13;
        i[14] = 14;
        i[15] = 15;
        i[16] = 16;
        i[17] = 17;
        i[18] = 18;
        i[19] = 19;
        i[20] = 20;
        i[21] = 21;
        i[22] = 22;
        i[23] = 23;
        i[24] = 24;
        i[25] = 25;
        i[26] = 26;
        i[27] = 27;
        i[28] = 28;
        i[29] = 29;
        i[30] = 30;
        i[31] = 31;
        i[32] = 32;
        i[33] = 33;
        i[34] = 34;
        i[35] = 35;
        i[36] = 36;
        i[37] = 37;
        i[38] = 38;
        i[39] = 39;
        i[40] = 40;
        i[41] = 41;
        i[42] = 59;
        i[43] = 43;
        i[44] = 42;
        i[45] = 44;
        i[46] = 45;
        i[47] = 46;
        i[48] = 47;
        i[49] = 48;
        // This must run after i is filled, because initStrings indexes through it. The declaration
        // of s below has no initializer, so the array set here is not overwritten later in class
        // initialization.
        initStrings();
    }

    private static String[] s;

    private static void initStrings() {
        // i[49] is 48, so s has slots 0 to 47, and each one is assigned below.
        s = new String[i[49]];
        s[i[0]] = xorDecode("", "");
        s[i[1]] = xorDecode("", "");
        s[i[2]] = decryptDigestBase64("", "");
        s[i[3]] = decryptDesBase64("", "");
        s[i[4]] = xorDecode("", "");
        s[i[5]] = decryptDigestBase64("", "");
        s[i[6]] = decryptDigestBase64("", "");
        s[i[7]] = decryptDesBase64("", "");
        s[i[8]] = decryptDesBase64("", "");
        s[i[9]] = xorDecode("", "");
        s[i[10]] = xorDecode("", "");
        s[i[11]] = decryptDigestBase64("", "");
        s[i[12]] = decryptDigestBase64("", "");
        s[i[13]] = decryptDesBase64("", "");
        s[i[14]] = decryptDigestBase64("", "");
        s[i[15]] = decryptDigestBase64("", "");
        s[i[16]] = xorDecode("", "");
        s[i[17]] = decryptDesBase64("", "");
        s[i[18]] = xorDecode("", "");
        s[i[19]] = decryptDigestBase64("", "");
        s[i[20]] = decryptDesBase64("", "");
        s[i[21]] = decryptDigestBase64("", "");
        s[i[22]] = decryptDesBase64("", "");
        s[i[23]] = decryptDigestBase64("", "");
        s[i[24]] = decryptDesBase64("", "");
        s[i[25]] = xorDecode("", "");
        s[i[26]] = decryptDigestBase64("", "");
        s[i[27]] = decryptDesBase64("", "");
        s[i[28]] = decryptDesBase64("", "");
        s[i[29]] = xorDecode("", "");
        s[i[30]] = decryptDigestBase64("", "");
        s[i[31]] = decryptDesBase64("", "");
        s[i[32]] = decryptDesBase64("", "");
        s[i[33]] = decryptDigestBase64("", "");
        s[i[34]] = xorDecode("", "");
        s[i[35]] = xorDecode("", "");
        s[i[36]] = decryptDesBase64("", "");
        s[i[37]] = decryptDigestBase64("", "");
        s[i[38]] = decryptDesBase64("", "");
        s[i[39]] = xorDecode("", "");
        s[i[40]] = xorDecode("", "");
        s[i[41]] = decryptDigestBase64("", "");
        s[i[44]] = decryptDesBase64("", "");
        s[i[43]] = decryptDesBase64("", "");
        s[i[45]] = xorDecode("", "");
        s[i[46]] = decryptDigestBase64("", "");
        s[i[47]] = xorDecode("", "");
        s[i[48]] = xorDecode("", "");
    }

    /**
     * Private, so instances come only from of().
     */
    private DiscordManager(Main main, ConfigManager configManager) {
        this.main = main;
        this.configManager = configManager;
    }

    public static DiscordManager of(Main main, ConfigManager configManager) {
        return new DiscordManager(main, configManager);
    }

    /**
     * Replacing the client or guild after register also changes equals and hashCode.
     */
    public void setBot(JDA bot) {
        this.bot = bot;
    }

    public void setGuild(Guild guild) {
        this.guild = guild;
    }

    public Guild getGuild() {
        return this.guild;
    }

    @Override
    public String toString() {
        // Joins the label strings s[42]–s[47] with main, the config manager, bot, guild and the
        // embeds list. The labels are reached through i, so s[i[44]] is s[42] and comes first.
        return s[i[44]] + getMain() + s[i[43]] + getConfigManager() + s[i[45]] + getBot() + s[i[46]]
                + getGuild() + s[i[47]] + getEmbeds() + s[i[48]];
    }
}
