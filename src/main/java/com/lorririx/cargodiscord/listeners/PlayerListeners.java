/*
 * Links a Minecraft player to a Discord account and keeps each player's data in step with joining
 * and leaving. Joining creates the player's data. When the data-load event arrives for an online
 * player, their Discord roles are applied and, if enabled, a clickable reminder to link is sent.
 * Chat from a player listed in awaitingInput is taken as a Discord tag or user ID; the matching
 * guild member gets a DM with two reactions, and the request waits in onAproveLink for 60 seconds.
 * Config keys and reaction values come from $(), which reads a table the static initializer
 * decrypts once.
 */
package com.lorririx.cargodiscord.listeners;

import com.lorririx.cargodiscord.Main;
import com.lorririx.cargodiscord.events.OnDataLoadEvent;
import com.lorririx.cargodiscord.managers.DiscordManager;
import com.lorririx.cargodiscord.managers.RoleManager;
import com.lorririx.cargodiscord.objects.MapType;
import com.lorririx.cargodiscord.playerdata.PlayerData;
import com.lorririx.cargodiscord.utils.ConfigManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.dv8tion.jda.api.MessageBuilder;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.PrivateChannel;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.requests.ErrorResponse;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class PlayerListeners implements Listener {

    private final Main main;
    private final ConfigManager configManager;
    private final DiscordManager discordManager;
    private final RoleManager roleManager;

    private final boolean isSendNoAccountWarn;
    private final String linkAccountCommand;
    /**
     * Keyed by the online Player; element 0 of each list is a MapType. Nothing in this class adds
     * entries, so they arrive through getAwaitingInput. It is concurrent because onChat runs off
     * the main thread.
     */
    private static final Map<Player, List<Object>> awaitingInput = new ConcurrentHashMap<>();
    /**
     * Pending link approvals keyed by Discord user ID, each holding [DM message ID, Player].
     * Entries expire 60 seconds after they are stored.
     */
    private static final Map<String, List<Object>> onAproveLink = new ConcurrentHashMap<>();

    public PlayerListeners(Main main, ConfigManager configManager, DiscordManager discordManager, RoleManager roleManager, boolean isSendNoAccountWarn, String linkAccountCommand) {
        this.main = main;
        this.configManager = configManager;
        this.discordManager = discordManager;
        this.roleManager = roleManager;
        this.isSendNoAccountWarn = isSendNoAccountWarn;
        this.linkAccountCommand = linkAccountCommand;
    }

    public static Map<Player, List<Object>> getAwaitingInput() {
        return awaitingInput;
    }

    public static Map<String, List<Object>> getOnAproveLink() {
        return onAproveLink;
    }

    @EventHandler
    private void onJoin(final PlayerJoinEvent event) {

        final Player player = event.getPlayer();
        PlayerData.createNew(player, main, discordManager);
    }

    @EventHandler
    private void onDataLoad(final OnDataLoadEvent event) {

        final OfflinePlayer offlinePlayer = event.getPlayer();

        // The event carries an OfflinePlayer, so the cast below is only valid once isOnline() has
        // been checked.
        if (!offlinePlayer.isOnline())
            return;

        final Player player = (Player) offlinePlayer;
        final PlayerData playerData = PlayerData.get(player.getUniqueId());
        if (isNull(playerData))
            return;

        // Roles are applied whenever a guild member is known, whether or not the no-account
        // warning is sent.
        if (isNotNull(playerData.getDiscordMember()))
            this.roleManager.setRoles(playerData.getDiscordMember(), player);

        if (isSendNoAccountWarn && isNull(playerData.getAccountId())) {

            // One hover text and one click action are shared by every line of the configured
            // message list. Clicking runs $(1) followed by the configured link command.
            final HoverEvent hoverEvent = new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder($(0)).create());
            final ClickEvent clickEvent = new ClickEvent(ClickEvent.Action.RUN_COMMAND, $(1) + linkAccountCommand);

            for (final String message : configManager.getMessageList($(2))) {

                final TextComponent textComponent = new TextComponent(message);
                textComponent.setHoverEvent(hoverEvent);
                textComponent.setClickEvent(clickEvent);
                player.spigot().sendMessage(textComponent);
            }
        }
    }

    @EventHandler
    private void onQuit(final PlayerQuitEvent event) {

        final Player player = event.getPlayer();
        // Drops any pending chat prompt so a stale Player key does not stay in the static map.
        awaitingInput.remove(player);
        final PlayerData playerData = PlayerData.get(player.getUniqueId());
        if (isNotNull(playerData)) {

            // The data is saved before it is removed from the cache so nothing loaded for this
            // player is lost.
            playerData.save();
            playerData.remove(player.getUniqueId());
        }
    }

    @EventHandler
    private void onKick(final PlayerKickEvent event) {

        final Player player = event.getPlayer();
        // Same cleanup as onQuit: clear the prompt, then save and uncache the data. The null check
        // skips players with no cached data.
        awaitingInput.remove(player);
        final PlayerData playerData = PlayerData.get(player.getUniqueId());
        if (isNotNull(playerData)) {

            playerData.save();
            playerData.remove(player.getUniqueId());
        }
    }

    @EventHandler
    private void onChat(final AsyncPlayerChatEvent event) {

        final Player player = event.getPlayer();

        // Chat from players who are not being prompted passes through untouched.
        if (!awaitingInput.containsKey(player))
            return;

        // Cancelling keeps the typed answer, which may be a Discord tag or ID, out of public chat.
        event.setCancelled(true);
        final String message = event.getMessage();

        // The cancel word ($(3)) is matched ignoring case. It ends the prompt without a lookup.
        if (message.equalsIgnoreCase($(3))) {

            player.sendMessage(configManager.getMessage($(4)));
            awaitingInput.remove(player);
            return;
        }

        // The null check covers another thread removing the entry between containsKey and this
        // remove. Because the entry is removed before the type is checked, each chat message
        // answers the prompt only once.
        final List<Object> inputData = awaitingInput.remove(player);
        if (isNull(inputData))
            return;

        final MapType mapType = (MapType) inputData.get(0);

        // Only LINK_ACCOUNT is handled. Other prompt types are consumed and their message is
        // cancelled, with no reply.
        if (mapType.equals(MapType.LINK_ACCOUNT)) {

            try {

                // Input containing $(5) is treated as a tag; any other input is treated as a
                // numeric user ID below.
                if (message.contains($(5))) {

                    // The text before the first $(6) is used as a name prefix, and at most 100
                    // guild members are fetched. The callback runs later on a JDA thread, so the
                    // return below exits before the lookup finishes.
                    discordManager.getGuild().retrieveMembersByPrefix(message.split($(6))[0], 100).onSuccess(members -> {

                        // The prefix search can return several members, so only one whose full tag
                        // equals the whole input is accepted.
                        final Member member = members.stream().filter(m -> m.getUser().getAsTag().equals(message)).findFirst().orElse(null);
                        if (isNull(member)) {
                            player.sendMessage(configManager.getMessage($(16)));
                            return;
                        }

                        final User user = member.getUser();
                        if (user.isBot()) {
                            player.sendMessage(configManager.getMessage($(17)));
                            return;
                        }

                        final PlayerData playerData = PlayerData.get(player.getUniqueId());
                        // If the data is missing or not yet loaded, nothing is sent and the prompt
                        // is already gone.
                        if (isNotNull(playerData) && playerData.isLoaded()) {

                            // Refuses to re-link the account that is already stored for this
                            // player.
                            if (user.getId().equals(playerData.getAccountId())) {

                                player.sendMessage(configManager.getMessage($(18)));
                                return;
                            }

                            try {

                                // complete() blocks the JDA callback thread until the DM channel
                                // opens and the embed is sent. A failure, such as closed DMs,
                                // lands in the catch below.
                                final PrivateChannel privateChannel = user.openPrivateChannel().complete();
                                final Message linkMessage = privateChannel.sendMessage(new MessageBuilder().setEmbeds(discordManager.createEmbed(0, player.getName(), user)).build()).complete();
                                final String messageId = linkMessage.getId();
                                // The two reactions are queued without waiting for them, so a
                                // failed reaction does not reach the catch.
                                linkMessage.addReaction($(19)).queue();
                                linkMessage.addReaction($(20)).queue();

                                for (final String messageToSend : configManager.getMessageList($(21)))
                                    player.sendMessage(messageToSend);

                                player.playSound(player.getLocation(), configManager.getSOUND_LEVELUP(), 1, 1);
                                // The list is [messageId, player], the same shape used in the ID
                                // branch.
                                final List<Object> linkData = Arrays.asList(messageId, player);
                                onAproveLink.put(user.getId(), linkData);
                                // 60 * 20 ticks is 1200 ticks, or 60 seconds at 20 ticks per
                                // second. The two-argument remove deletes the entry only if it is
                                // still this exact list, so a newer request for the same user
                                // survives.
                                new BukkitRunnable() {

                                    @Override
                                    public void run() {

                                        onAproveLink.remove(user.getId(), linkData);
                                    }
                                }.runTaskLaterAsynchronously(main, 60 * 20);
                            }
                            catch (final Exception exception) {

                                player.sendMessage(configManager.getMessage($(22)));
                                // Removes by key alone, so any pending request for this user is
                                // cleared.
                                onAproveLink.remove(user.getId());
                            }
                        }
                    });
                    return;
                }

                // awaitReady and complete() block the async chat thread until the bot is ready and
                // the user is fetched. An input that is not a valid ID throws and is answered by
                // the outer catch with $(15).
                final User user = discordManager.getBot().awaitReady().retrieveUserById(message).complete();
                // A missing user or a bot gets $(8) at the end. A valid user whose player data is
                // not loaded gets no reply.
                if (isNotNull(user) && !user.isBot()) {

                    final PlayerData playerData = PlayerData.get(player.getUniqueId());
                    if (isNotNull(playerData) && playerData.isLoaded()) {

                        if (user.getId().equals(playerData.getAccountId())) {

                            player.sendMessage(configManager.getMessage($(9)));
                            return;
                        }

                        // UNKNOWN_MEMBER is turned into null so that a user outside the guild gets
                        // $(10) instead of the generic error. Other errors still throw.
                        final Member member = discordManager.getGuild().retrieveMember(user).onErrorMap(ErrorResponse.UNKNOWN_MEMBER::test, error -> null).complete();
                        if (isNull(member)) {

                            player.sendMessage(configManager.getMessage($(10)));
                            return;
                        }

                        try {

                            // Same DM, reaction, reply and timed-expiry sequence as the tag
                            // branch, using this branch's own message keys $(11) to $(14).
                            final PrivateChannel privateChannel = user.openPrivateChannel().complete();
                            final Message linkMessage = privateChannel.sendMessage(new MessageBuilder().setEmbeds(discordManager.createEmbed(0, player.getName(), user)).build()).complete();
                            final String messageId = linkMessage.getId();
                            linkMessage.addReaction($(11)).queue();
                            linkMessage.addReaction($(12)).queue();

                            for (final String messageToSend : configManager.getMessageList($(13))) {

                                player.sendMessage(messageToSend);
                            }

                            player.playSound(player.getLocation(), configManager.getSOUND_LEVELUP(), 1, 1);
                            final List<Object> linkData = Arrays.asList(messageId, player);
                            onAproveLink.put(user.getId(), linkData);
                            // The entry expires after 1200 ticks (60 seconds) unless it has been
                            // replaced by a newer list for the same user.
                            new BukkitRunnable() {

                                @Override
                                public void run() {

                                    onAproveLink.remove(user.getId(), linkData);
                                }
                            }.runTaskLaterAsynchronously(main, 60 * 20);
                        }
                        catch (final Exception exception) {

                            player.sendMessage(configManager.getMessage($(14)));
                            onAproveLink.remove(user.getId());
                        }
                    }
                    return;
                }

                player.sendMessage(configManager.getMessage($(8)));
            }
            catch (final Exception exception) {

                player.sendMessage(configManager.getMessage($(15)));
            }
        }
    }

    // Slot table for the string constants; entry 7 is the member lookup limit, not a string slot.
    private static int[] stringIndices;
    /**
     * Decrypted values; slot stringIndices[i] holds the value returned by $(i).
     */
    private static String[] strings;

    static {

        // stringIndices must be filled first, because initStrings and the decrypt methods read it
        // for the array size, slot positions, loop start, cipher mode and key length.
        initStringIndices();
        initStrings();
    }

    private static void initStrings() {
        // stringIndices[23] is 22, giving slots 0 to 21. $(0) to $(6) map to slots 0 to 6, and
        // $(8) to $(22) map to slots 7 to 21, so each slot is filled exactly once.
        strings = new String[stringIndices[23]];
        strings[stringIndices[0]] = desDecrypt(
                "", "");
        strings[stringIndices[1]] = desDecrypt(
                "", "");
        strings[stringIndices[2]] = xorDecrypt("", "");
        strings[stringIndices[3]] = digestKeyDecrypt(
                "", "");
        strings[stringIndices[4]] = xorDecrypt("",
                "");
        strings[stringIndices[5]] = xorDecrypt("", "");
        strings[stringIndices[6]] = desDecrypt(
                "", "");
        strings[stringIndices[8]] = digestKeyDecrypt(
                "",
                "");
        strings[stringIndices[9]] = desDecrypt(
                "", "");
        strings[stringIndices[10]] = digestKeyDecrypt(
                "", "");
        strings[stringIndices[11]] = desDecrypt(
                "", "");
        strings[stringIndices[12]] = desDecrypt(
                "", "");
        strings[stringIndices[13]] = desDecrypt(
                "", "");
        strings[stringIndices[14]] = desDecrypt(
                "", "");
        strings[stringIndices[15]] = desDecrypt(
                "", "");
        strings[stringIndices[16]] = desDecrypt(
                "", "");
        strings[stringIndices[17]] = digestKeyDecrypt(
                "", "");
        strings[stringIndices[18]] = desDecrypt(
                "", "");
        strings[stringIndices[20]] = desDecrypt(
                "", "");
        strings[stringIndices[19]] = desDecrypt(
                "", "");
        strings[stringIndices[21]] = xorDecrypt("", "");
        strings[stringIndices[22]] = digestKeyDecrypt(
                "", "");
    }

    /**
     * Base64-decodes the input, then XORs each character with the key character at the same
     * position modulo the key length. For example, with a 3-character key, character 4 uses key
     * character 1.
     */
    private static String xorDecrypt(String input, String key) {

        input = new String(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder output = new StringBuilder();
        char[] keyChars = key.toCharArray();
        // stringIndices[0] is 0, so both the key position and the loop start at the first
        // character.
        int keyIndex = stringIndices[0];
        char[] inputChars = input.toCharArray();
        int length = inputChars.length;
        for (int i = stringIndices[0]; isLessThan(i, length); i++) {
            char current = inputChars[i];
            output.append((char) (current ^ keyChars[keyIndex % keyChars.length]));
            keyIndex++;
        }
        return String.valueOf(output);
    }



    /**
     * Hashes the key text and keeps the first stringIndices[9] = 8 bytes as the DES key. It then
     * Base64-decodes the input and decrypts it as UTF-8 text. On any failure it prints the stack
     * trace and returns null, leaving that slot null.
     */
    private static String desDecrypt(String input, String keyText) {

        try {

            final SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(keyText.getBytes(StandardCharsets.UTF_8)), stringIndices[9]), "DES");
            final Cipher cipher = Cipher.getInstance("DES");
            // stringIndices[2] is 2, the value of Cipher.DECRYPT_MODE.
            cipher.init(stringIndices[2], key);
            final byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8)));
            return new String(decrypted, StandardCharsets.UTF_8);

        } catch (final Exception exception) {

            exception.printStackTrace();
            return null;
        }
    }



    /**
     * Like desDecrypt, except that the whole digest is used as the key and the key and cipher
     * algorithms are taken from the given names. On failure it also returns null after printing
     * the stack trace.
     */
    private static String digestKeyDecrypt(String input, String keyText) {

        try {

            final SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("").digest(keyText.getBytes(StandardCharsets.UTF_8)), "");
            final Cipher cipher = Cipher.getInstance("");
            cipher.init(stringIndices[2], key);
            final byte[] decrypted = cipher
                    .doFinal(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8)));
            return new String(decrypted, StandardCharsets.UTF_8);
        }
        catch (final Exception exception) {

            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Looks up two levels: for example, $(16) reads stringIndices[16] = 15 and returns
     * strings[15], which initStrings fills through stringIndices[16].
     */
    private static String $(int index) {
        return strings[stringIndices[index]];
    }

    private static void initStringIndices() {
        // Most entries are the identity up to 6 and then shift down by one. Entry 23 (22) is the
        // size of the strings array.
        stringIndices = new int[24];
        stringIndices[0] = 0;
        stringIndices[1] = 1;
        stringIndices[2] = 2;
        stringIndices[3] = 3;
        stringIndices[4] = 4;
        stringIndices[5] = 5;
        stringIndices[6] = 6;
        // Holds 100, the member lookup limit. $(7) is never called, so this entry never indexes
        // strings.
        stringIndices[7] = 100;
        stringIndices[8] = 7;
        stringIndices[9] = 8;
        stringIndices[10] = 9;
        stringIndices[11] = 10;
        stringIndices[12] = 11;
        stringIndices[13] = 12;
        stringIndices[14] = 13;
        stringIndices[15] = 14;
        stringIndices[16] = 15;
        stringIndices[17] = 16;
        stringIndices[18] = 17;
        stringIndices[19] = 18;
        stringIndices[20] = 19;
        stringIndices[21] = 20;
        stringIndices[22] = 21;
        stringIndices[23] = 22;
    }

    private static boolean isLessThan(int value, int limit) {
        return value < limit;
    }

    private static boolean isNotNull(Object o) {
        return o != null;
    }

    private static boolean isNull(Object o) {
        return o == null;
    }
}
