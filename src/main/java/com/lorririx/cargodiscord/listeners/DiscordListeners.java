/*
 * Turns reactions that Discord users add to their private link prompts into a linked or refused
 * account between that user and a Minecraft player. Each reaction is matched to a pending entry in
 * PlayerListeners.getOnAproveLink(), keyed by the user's Discord ID and holding the prompt's
 * message ID and the player. The emoji in messages[0] approves and the one in messages[2] refuses;
 * either way the entry is removed, the prompt is deleted and both sides are told. Approval also
 * moves roles to the new guild member through RoleManager, updates PlayerData and, on a first
 * link, runs the configured console commands on the server thread. Static tables of small integers
 * and strings back every lookup, and constants must be filled before messages.
 */
package com.lorririx.cargodiscord.listeners;

import com.lorririx.cargodiscord.Main;
import com.lorririx.cargodiscord.managers.DiscordManager;
import com.lorririx.cargodiscord.managers.RoleManager;
import com.lorririx.cargodiscord.playerdata.PlayerData;
import com.lorririx.cargodiscord.utils.ConfigManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.dv8tion.jda.api.MessageBuilder;
import net.dv8tion.jda.api.entities.ChannelType;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.message.react.MessageReactionAddEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;

public class DiscordListeners extends ListenerAdapter {

    private final Main main;
    private final ConfigManager configManager;
    private final DiscordManager discordManager;
    private final RoleManager roleManager;
    /**
     * Console commands run only when a PlayerData becomes linked for the first time; each is run
     * after the placeholder text is replaced with the player's name.
     */
    private final List<String> commandsOnLink;

    public DiscordListeners(final Main main, final ConfigManager configManager, final DiscordManager discordManager, final RoleManager roleManager, List<String> commandsOnLink) {
        this.main = main;
        this.configManager = configManager;
        this.discordManager = discordManager;
        this.roleManager = roleManager;
        this.commandsOnLink = commandsOnLink;
    }

    @Override
    public void onMessageReactionAdd(@NotNull final MessageReactionAddEvent event) {
        try {
            super.onMessageReactionAdd(event);

            //get the message and check it still exists
            final Message message = event.retrieveMessage().complete();
            // complete() blocks this JDA event thread until the message is fetched; a null result
            // ends handling.
            if (isNull(message)) {
                return;
            }

            //check the reaction has been added by a user in a private channel
            final User user = event.getUser();
            // Only human reactions in direct messages count, so guild reactions and bot reactions,
            // including the bot's own, do nothing.
            if (isNotNull(user) && isFalse(user.isBot()) && isTrue(event.isFromType(ChannelType.PRIVATE))) {
                //check this message is an approve link message
                if (isFalse(PlayerListeners.getOnAproveLink().containsKey(user.getId()))) {
                    return;
                }

                // Index 0 (constants[0]) holds the prompt's message ID and index 1 holds the
                // OfflinePlayer; a reaction on any other message returns below.
                final List<Object> linkData = PlayerListeners.getOnAproveLink().get(user.getId());
                if (isFalse(linkData.get(constants[0]).equals(message.getId()))) {
                    return;
                }

                //find the player and delete the link data
                final OfflinePlayer player = (OfflinePlayer) linkData.get(constants[1]);
                // When the player is gone or offline the prompt is deleted, but the pending entry
                // stays in the map.
                if (isNull(player) || isFalse(player.isOnline())) {
                    message.delete().queue();
                    return;
                }

                final String emoji = event.getReactionEmote().getEmoji();
                // Any emoji other than the approve and deny ones is ignored and keeps the prompt
                // and entry, so the user can still choose.
                if (isFalse(emoji.equals(messages[constants[0]])) && isFalse(emoji.equals(messages[constants[2]]))) {
                    return;
                }
                // Removing the entry before acting means a second reaction on the same prompt
                // fails the containsKey check and returns.
                PlayerListeners.getOnAproveLink().remove(user.getId());

                //link aproved
                if (isTrue(emoji.equals(messages[constants[0]]))) {
                    //delete the link message
                    message.delete().queue();

                    try {
                        //get the channel of the user
                        user.openPrivateChannel().queue(privateChannel -> {
                            // The send runs later on JDA's callback thread; an exception there is
                            // swallowed and does not stop the player-side steps.
                            try {
                                //send a message to the user notificating that the player linked with them
                                privateChannel.sendMessage(new MessageBuilder().setEmbeds(discordManager.createEmbed(constants[2], player.getName(), user)).build()).queue();
                            } catch (final Exception ignored) {}
                        });

                        //check if the player is online or not
                        if (isTrue(player.isOnline())) {
                            //notificate the player
                            ((Player) player).sendMessage(configManager.getMessage(messages[constants[1]]));
                            ((Player) player).playSound(((Player) player).getLocation(), configManager.getSOUND_LEVELUP(), 1.0f, 1.0f);

                            //get the playerdata to replace the old data (roles and member)
                            final PlayerData playerData = PlayerData.get(player.getUniqueId());
                            // A missing or unloaded PlayerData stops here, after the player was
                            // already told of success, so nothing is stored.
                            if (isNull(playerData) || isFalse(playerData.isLoaded())) {
                                return;
                            }

                            final Member currentMember = playerData.getDiscordMember();
                            // complete() blocks again; the old member loses its roles first so
                            // relinking to another account leaves none behind.
                            final Member guildMember = discordManager.getGuild().retrieveMemberById(user.getId()).complete();

                            if (isNotNull(currentMember)) {
                                roleManager.removeRoles(currentMember);
                            }

                            // If the user is not in the guild, the saved account, link time,
                            // member and roles stay unchanged.
                            if (isNotNull(guildMember)) {
                                playerData.setAccountId(user.getId());
                                playerData.setLastLink(System.currentTimeMillis());
                                playerData.setDiscordMember(guildMember);
                                roleManager.setRoles(guildMember, (Player) player);

                                // The linked flag makes the commands run once per PlayerData; a
                                // later relink finds it true and skips them.
                                if (isFalse(playerData.isLinked())) {
                                    playerData.setLinked(true);
                                    // Bukkit.dispatchCommand belongs on the server's main thread
                                    // while this handler runs on a JDA thread, so the loop is
                                    // scheduled with runTask.
                                    new BukkitRunnable() {
                                        //text in the commands that gets replaced with the player name
                                        private final String placeholder = decryptBlowfish("", "");

                                        @Override
                                        public void run() {
                                            for (final String command : commandsOnLink) {
                                                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace(placeholder, player.getName()));
                                            }
                                        }
                                    }.runTask(main);
                                }
                            }
                        }
                    } catch (final Exception exception) {
                        // Failures during approval are printed, and the method still returns
                        // without reaching the deny branch.
                        exception.printStackTrace();
                    }
                    return;
                }

                //link denied
                if (isTrue(emoji.equals(messages[constants[2]]))) {
                    //delete the link message
                    message.delete().queue();

                    try {
                        //get the channel of the user
                        user.openPrivateChannel().queue(privateChannel -> {
                            try {
                                //send a message to the user about the result of the link
                                privateChannel.sendMessage(new MessageBuilder().setEmbeds(discordManager.createEmbed(constants[1], player.getName(), user)).build()).queue();
                            } catch (final Exception ignored) {}
                        });

                        //check if the player is online or not
                        if (isTrue(player.isOnline())) {
                            //notificate the player
                            ((Player) player).sendMessage(configManager.getMessage(messages[constants[3]]));
                        }
                    } catch (final Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        } catch (final Exception exception) {
            // This outer catch keeps any failure from propagating out of the listener into JDA.
            exception.printStackTrace();
        }
    }

    /**
     * Filled with 0, 1, 2, 3, 4 and 8, used as list indices, the messages array size, the cipher
     * mode and the DES key length.
     */
    private static int[] constants;

    static {
        // Static blocks run in textual order, so this one must stay above the messages block,
        // whose initMessages reads constants[4] and would throw on a null array.
        initConstants();
    }

    private static String[] messages;

    static {
        initMessages();
    }

    private static boolean isNotNull(Object object) {
        return object != null;
    }

    private static boolean isLessThan(int n, int n2) {
        return n < n2;
    }

    private static boolean isTrue(boolean value) {
        return value;
    }

    private static boolean isFalse(boolean value) {
        return !value;
    }

    private static boolean isNull(Object object) {
        return object == null;
    }

    private static void initMessages() {
        // Four entries: [0] the approve emoji, [1] the config message key shown on approval, [2]
        // the deny emoji, [3] the key shown on denial.
        messages = new String[constants[4]];
        messages[constants[0]] = decryptBlowfish("", "Wavwr");
        messages[constants[1]] = decryptDes("", "");
        messages[constants[2]] = decryptBlowfish("", "");
        messages[constants[3]] = decodeXor("", "");
    }

    /**
     * Hashes the secret, keeps the first constants[5] = 8 bytes as the DES key, Base64-decodes the
     * input and decrypts it with the provider's default DES transformation.
     */
    private static String decryptDes(final String cipherText, final String secretKey) {
        try {
            final SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(secretKey.getBytes(StandardCharsets.UTF_8)), constants[5]), "DES");
            final Cipher cipher = Cipher.getInstance("DES");
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(constants[2], key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure prints the trace and yields null, which then lands in messages or the
            // placeholder.
            e.printStackTrace();
            return null;
        }
    }

    private static String decryptBlowfish(final String cipherText, final String secretKey) {
        try {
            // Unlike the DES variant, the whole digest becomes the Blowfish key without
            // truncation.
            final SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("").digest(secretKey.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            final Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(constants[2], key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Base64-decodes to text, then XORs every character with the key character at n modulo the key
     * length, so the key repeats; with a 3-character key, positions 0 to 4 use key indices 0, 1,
     * 2, 0, 1.
     */
    private static String decodeXor(String encodedString, final String key) {
        encodedString = new String(Base64.getDecoder().decode(encodedString.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder builder = new StringBuilder();
        final char[] charArray = key.toCharArray();
        int n = constants[0];
        final char[] chars = encodedString.toCharArray();
        for (int i = constants[0]; isLessThan(i, chars.length); ++i) {
            final char c = chars[i];
            builder.append((char)(c ^ charArray[n % charArray.length]));
            ++n;
        }
        return String.valueOf(builder);
    }

    /**
     * Values are built by shifts: 1 << 1 = 2, (1 << 1) | 1 = 3, 1 << (1 << 1) = 4 and 1 << 3 = 8.
     */
    private static void initConstants() {
        constants = new int[6];
        constants[0] = 0;
        constants[1] = 1;
        constants[2] = 1 << 1;
        constants[3] = 1 << 1 | 1;
        constants[4] = 1 << (1 << 1);
        constants[5] = 1 << 3;
    }
}
