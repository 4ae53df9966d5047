/*
 * Builds a per-player chest menu for linking a Minecraft player to a Discord account, and handles
 * clicks on it. The constructor reads the title, size, slots, icons and lore from ConfigManager's
 * data map. It fills a status icon with the player's name, Discord tag and last link date, places
 * one more configured item and opens the inventory. Bukkit click events on that inventory are
 * cancelled and passed to the slot-based onClick, which unlinks the account, asks for chat input
 * or sends a clickable URL. Config keys and placeholders come from static index and string tables,
 * and the listener unregisters itself when its player closes the menu or quits.
 */
package com.lorririx.cargodiscord.menus;

import com.lorririx.cargodiscord.listeners.PlayerListeners;
import com.lorririx.cargodiscord.managers.RoleManager;
import com.lorririx.cargodiscord.objects.MapType;
import com.lorririx.cargodiscord.playerdata.PlayerData;
import com.lorririx.cargodiscord.utils.ConfigManager;
import com.lorririx.cargodiscord.utils.ItemUtils;
import com.lorririx.cargodiscord.utils.Menu;
import com.lorririx.cargodiscord.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.dv8tion.jda.api.entities.User;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

public class LinkMenu extends Menu {

    private final ConfigManager configManager;
    private final RoleManager roleManager;
    /**
     * Looked up once here; the slot-based onClick reads this same instance to check and clear the
     * link.
     */
    private final PlayerData pd;

    public LinkMenu(Player p, ConfigManager configManager, RoleManager roleManager) {
        // The title is a config string with the player's name put in for a placeholder, and the
        // inventory size is a config integer. The static tables are already filled at this point,
        // because the static initializer runs before any constructor.
        super(p, ((String) configManager.getDados().get(strings[ints[0]])).replace(strings[ints[1]], p.getName()), (int) configManager.getDados().get(strings[ints[2]]));
        this.configManager = configManager;
        this.roleManager = roleManager;
        pd = PlayerData.get(p.getUniqueId());
        // With no loaded player data, the constructor returns early, so no items are placed and no
        // inventory is opened.
        if (pd == null || !pd.isLoaded()) {
            return;
        }
        int linked;
        String discordTag;
        User discordUser;
        String lastLink;
        String playerName = p.getName();
        if (ItemUtils.getSlotItemMenu(configManager, strings[ints[3]], strings[ints[4]]) > ints[0]) {
            if (pd.getAccountId() != null && pd.getDiscordMember() != null) {
                // linked is only ever ints[1] or ints[0], and later lines compare it against
                // ints[0] to branch between the linked and unlinked cases.
                linked = ints[1];
            } else {
                linked = ints[0];
            }
            // The Discord user is read only in the linked case, because getDiscordMember() is
            // known to be non-null only there.
            discordUser = ints[0] != linked ? pd.getDiscordMember().getUser() : null;
            // The tag joins the user name and discriminator with a separator from the table. For
            // an unlinked player it is a fixed fallback string instead.
            discordTag = ints[0] != linked ? discordUser.getName() + strings[ints[5]] + discordUser.getDiscriminator() : strings[ints[6]];
            // A stored last-link time above ints[0] is formatted with the shared date formatter.
            // Any other value shows a fallback string.
            lastLink = (pd.getLastLink() > ints[0]) ? Utils.getDateFormatter().format(pd.getLastLink()) : strings[ints[7]];
            // The lore list key is built from three table parts, and the middle part differs
            // between linked and unlinked, so each state has its own lore. The name and every lore
            // line get the same three placeholders: player name, tag and last link.
            getInventory().setItem(ItemUtils.getSlotItemMenu(configManager, strings[ints[8]], strings[ints[9]]), ItemUtils.getIcon(p, ((String) configManager.getDados().get(strings[ints[10]])).replace(strings[ints[11]], playerName).replace(strings[ints[12]], discordTag).replace(strings[ints[13]], lastLink), (String) configManager.getDados().get(strings[ints[14]]), ((List<String>) configManager.getDados().get(strings[ints[15]] + ((ints[0] != linked) ? strings[ints[16]] : strings[ints[17]]) + strings[ints[18]])).stream().map(s -> s.replace(strings[ints[36]], playerName).replace(strings[ints[37]], discordTag).replace(strings[ints[38]], lastLink)).collect(Collectors.toList())));
        }
        if (ItemUtils.getSlotItemMenu(configManager, strings[ints[19]], strings[ints[20]]) > ints[0]) {
            getInventory().setItem(ItemUtils.getSlotItemMenu(configManager, strings[ints[21]], strings[ints[22]]), ItemUtils.getItemMenu(configManager, strings[ints[23]], strings[ints[24]], p));
        }
        p.openInventory(getInventory());
    }

    /**
     * Left empty; clicks reach the slot-based overload below through the InventoryClickEvent
     * handler.
     */
    @Override
    public void onClick(Player p, ItemStack item) {

    }

    /**
     * The slot is compared against configured slots, so moving an item in the config changes which
     * click does what without any code change.
     */
    public void onClick(Player p, final int slot, ClickType clickType) {
        if (slot == ItemUtils.getSlotItemMenu(configManager, strings[ints[25]], strings[ints[26]])) {
            final int linked;
            if (pd.getAccountId() != null && pd.getDiscordMember() != null) {
                linked = ints[1];
            } else {
                linked = ints[0];
            }
            if (ints[0] != linked && ints[0] == (clickType.equals(ClickType.LEFT) ? ints[1] : ints[0])) {
                if (ints[0] != (clickType.equals(ClickType.RIGHT) ? ints[1] : ints[0])) {
                    p.closeInventory();
                    p.sendMessage(configManager.getMessage(strings[ints[29]]));
                    p.playSound(p.getLocation(), configManager.getSOUND_LEVELUP(), ints[1], ints[1]);
                    // Discord roles are removed before the member reference is cleared, because
                    // removeRoles needs the member.
                    roleManager.removeRoles(pd.getDiscordMember());
                    pd.setAccountId(null);
                    pd.setDiscordMember(null);
                    pd.setLastLink(ints[0]);
                }
                return;
            }
            // A player already waiting for input gets a message instead of a second prompt.
            if (ints[0] != (PlayerListeners.getAwaitingInput().containsKey(p) ? ints[1] : ints[0])) {
                p.sendMessage(configManager.getMessage(strings[ints[27]]));
                return;
            }
            p.closeInventory();
            for (String s : configManager.getMessageList(strings[ints[28]])) {
                p.sendMessage(s);
            }
            PlayerListeners.getAwaitingInput().put(p, Collections.singletonList(MapType.LINK_ACCOUNT));
        } else if (slot == ItemUtils.getSlotItemMenu(configManager, strings[ints[30]], strings[ints[31]])) {
            p.closeInventory();
            String url = (String) configManager.getDados().get(strings[ints[32]]);
            // The message is converted from legacy colour codes to components after the URL
            // placeholder is replaced. The hover text and click action are then set on the
            // wrapping component.
            TextComponent textComponent = new TextComponent(TextComponent.fromLegacyText(configManager.getMessage(strings[ints[33]]).replace(strings[ints[34]], url)));
            textComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(strings[ints[35]]).create()));
            textComponent.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
            p.spigot().sendMessage(textComponent);
        }
    }

    @EventHandler
    private void onClick(InventoryClickEvent e) {
        // Only events on this menu's inventory are handled. Cancelling the event stops items from
        // being taken out or moved in.
        if (ints[0] != (getInventory().equals(e.getInventory()) ? ints[1] : ints[0])) {
            e.setCancelled(ints[1] != 0);
            // Forwards only clicks on a real item, by this menu's own player, in the menu itself
            // rather than the player's inventory below it.
            if (!(e.getCurrentItem() == null || e.getCurrentItem().getType() == Material.AIR) && ints[0] != (e.getWhoClicked() instanceof Player ? ints[1] : ints[0]) && getPlayer() == e.getWhoClicked() && getInventory().equals(e.getClickedInventory())) {
                onClick((Player) e.getWhoClicked(), e.getSlot(), e.getClick());
            }
        }
    }

    @EventHandler
    private void onClose(InventoryCloseEvent e) {
        if (ints[0] != (getInventory().equals(e.getInventory()) ? ints[1] : ints[0]) && e.getPlayer() == getPlayer()) {
            // Unregistering on close stops this instance from getting events for inventories it no
            // longer shows.
            HandlerList.unregisterAll(this);
        }
    }

    @EventHandler
    private void onQuit(PlayerQuitEvent e) {
        if (e.getPlayer() == getPlayer()) {
            // A quit may not fire a close event for this menu, so the listener is also removed
            // here.
            HandlerList.unregisterAll(this);
        }
    }

    // Index and string tables (config keys, placeholders), filled when the class loads
    static {
        // initInts must run first, because initStrings indexes by ints and the decoders read ints
        // too.
        initInts();
        initStrings();
    }

    /**
     * Index table; nearly every lookup into strings goes through it, and ints[39] gives the size
     * of strings.
     */
    private static int ints[];
    private static String strings[];

    /**
     * Fills all 40 entries by constant expressions; ints[1] is 1 and ints[8] is 1 << 3.
     */
    private static void initInts() {
        ints = new int[40];

        ints[0] = ((0x3e ^ 0x1f) << 1 ^ (0xa ^ 0x59)) << (1 << 1) & (((0x9b ^ 0x84) << (1 << 1) ^ (0x3d ^ 0x50)) << (1 << 1) ^ -1);
        ints[1] = 1;
        ints[2] = 1 << 1;
        ints[3] = 3;
        ints[4] = 1 << (1 << 1);
        ints[5] = (0x75 ^ 0x60) << 3 ^ 89 + 2 - 85 + 167;
        ints[6] = 3 << 1;
        ints[7] = (0x2f ^ 0x3a) << (1 << 1) ^ (0x38 ^ 0x6b);
        ints[8] = 1 << 3;
        ints[9] = 0x38 ^ 0x31;
        ints[10] = (0x85 ^ 0x80) << 1;
        ints[11] = 0x94 ^ 0x9f;
        ints[12] = 3 << (1 << 1);
        ints[13] = (0x67 ^ 0x7a) << 1 ^ (0x75 ^ 0x42);
        ints[14] = (0x39 ^ 0x3e) << 1;
        ints[15] = 0x71 ^ 0x4c ^ (0x3e ^ 0x27) << 1;
        ints[16] = 1 << (1 << (1 << 1));
        ints[17] = 0x59 ^ 0x48;
        ints[18] = (0x97 ^ 0x9e) << 1;
        ints[19] = 0x76 ^ 0x65;
        ints[20] = (0 ^ 5) << (1 << 1);
        ints[21] = 0x4a ^ 7 ^ (0x90 ^ 0x9b) << 3;
        ints[22] = (0x52 ^ 0x59) << 1;
        ints[23] = 93 + 41 - -35 + 0 ^ (0x24 ^ 0x7b) << 1;
        ints[24] = 3 << 3;
        ints[25] = 0x76 ^ 0x6f;
        ints[26] = ((0xd1 ^ 0xc2) << 3 ^ 66 + 99 - 47 + 31) << 1;
        ints[27] = (0x81 ^ 0x88) << (1 << (1 << 1)) ^ 18 + 18 - -101 + 2;
        ints[28] = (0x51 ^ 0x56) << (1 << 1);
        ints[29] = 0x57 ^ 0x4a;
        ints[30] = ((0x10 ^ 0x19) << 1 ^ (0x13 ^ 0xe)) << 1;
        ints[31] = 0xc ^ 0x79 ^ (0x50 ^ 0x65) << 1;
        ints[32] = 1 << ((0xd ^ 0x5a) << 1 ^ 146 + 107 - 188 + 106);
        ints[33] = 0x3d ^ 0x1c;
        ints[34] = (0x6d ^ 0x2c ^ (0xa3 ^ 0xa6) << (1 << (1 << 1))) << 1;
        ints[35] = 0xe6 ^ 0xc5;
        ints[36] = ((0x1e ^ 7) << (1 << 1) ^ (0x55 ^ 0x38)) << (1 << 1);
        ints[37] = (0x56 ^ 5) << 1 ^ 91 + 58 - 62 + 44;
        ints[38] = ((0x3f ^ 0x3a) << (1 << 1) ^ (0x1a ^ 0x1d)) << 1;
        ints[39] = 0x1d ^ 0x3a;
    }

    private static void initStrings() {
        // The array is sized by ints[39]. Entries are set through ints[0] to ints[38], so each key
        // used elsewhere has a slot.
        strings = new String[ints[39]];

        // Each entry is filled by one of three decoders. A decoder that fails leaves null in that
        // slot.
        strings[ints[0]] = decryptCipher("", "");
        strings[ints[1]] = decryptCipher("", "");
        strings[ints[2]] = decryptDesKeyed("", "");
        strings[ints[3]] = xorDecode("", "");
        strings[ints[4]] = decryptDesKeyed("", "");
        strings[ints[5]] = xorDecode("", "");
        strings[ints[6]] = decryptCipher("", "");
        strings[ints[7]] = xorDecode("", "");
        strings[ints[8]] = decryptCipher("", "");
        strings[ints[9]] = decryptDesKeyed("", "");
        strings[ints[10]] = decryptDesKeyed("", "");
        strings[ints[11]] = decryptDesKeyed("", "");
        strings[ints[12]] = xorDecode("", "");
        strings[ints[13]] = decryptDesKeyed("", "");
        strings[ints[14]] = decryptDesKeyed("", "");
        strings[ints[15]] = xorDecode("", "");
        strings[ints[16]] = xorDecode("", "");
        strings[ints[17]] = xorDecode("", "");
        strings[ints[18]] = xorDecode("", "");
        strings[ints[19]] = decryptCipher("", "");
        strings[ints[20]] = decryptDesKeyed("", "");
        strings[ints[21]] = decryptDesKeyed("", "");
        strings[ints[22]] = xorDecode("", "");
        strings[ints[23]] = decryptCipher("", "");
        strings[ints[24]] = decryptDesKeyed("", "");
        strings[ints[25]] = decryptDesKeyed("", "");
        strings[ints[26]] = decryptDesKeyed("", "");
        strings[ints[27]] = xorDecode("", "");
        strings[ints[28]] = decryptCipher("", "");
        strings[ints[29]] = xorDecode("", "");
        strings[ints[30]] = decryptCipher("", "");
        strings[ints[31]] = decryptCipher("", "");
        strings[ints[32]] = decryptCipher("", "");
        strings[ints[33]] = decryptCipher("", "");
        strings[ints[34]] = decryptDesKeyed("", "");
        strings[ints[35]] = decryptCipher("", "");
        strings[ints[36]] = decryptDesKeyed("", "");
        strings[ints[37]] = decryptDesKeyed("", "");
        strings[ints[38]] = decryptDesKeyed("", "");
    }

    /**
     * The key is a digest of the key string, and the value is Base64-decoded before decryption.
     * Any exception is printed and null is returned, so callers get null rather than an exception.
     */
    private static String decryptCipher(String value, String key) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(value.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String decryptDesKeyed(String value, String key) {
        try {
            // The digest is cut to ints[8], which is eight bytes, the key length DES takes.
            SecretKeySpec desKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), ints[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, desKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(value.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * After Base64 decoding, each character is XORed with the key character at the running index
     * modulo the key length. For example, with a two-character key "ab", positions 0, 1 and 2 use
     * a, b and a again.
     */
    private static String xorDecode(String value, String key) {
        value = new String(Base64.getDecoder().decode(value.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder decrypted = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = ints[0];
        for (char c : value.toCharArray()) {
            decrypted.append((char) (c ^ keyChars[keyIndex++ % keyChars.length]));
        }
        return decrypted.toString();
    }

}
