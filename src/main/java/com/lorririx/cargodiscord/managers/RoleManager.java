/*
 * Keeps the Discord roles configured in config.yml and brings a linked member's roles and nickname
 * in line with a player's permissions. It is built with of, then register resolves each configured
 * role in the guild, sorts the list with RoleComparator and attaches DiscordListeners, handing it
 * this manager; setRoles and removeRoles walk that sorted list afterwards. The list is filled only
 * by register, so before it, or when there was no bot or guild, both sync methods send no request.
 * Both also return at once when syncRoles is false.
 */
package com.lorririx.cargodiscord.managers;

import com.lorririx.cargodiscord.Main;
import com.lorririx.cargodiscord.listeners.DiscordListeners;
import com.lorririx.cargodiscord.objects.Role;
import com.lorririx.cargodiscord.utils.ConfigManager;
import com.lorririx.cargodiscord.utils.RoleComparator;

import java.util.ArrayList;
import java.util.List;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class RoleManager {

    private final Main main;
    private final ConfigManager configManager;
    private final DiscordManager discordManager;
    private final boolean syncRoles;
    private final List<String> commandsOnLink;
    /**
     * The order after sorting matters: setRoles lets the first role in it that syncs nicknames
     * choose the member's nickname.
     */
    private final List<Role> roles = new ArrayList<>();

    private RoleManager(Main main, ConfigManager configManager, DiscordManager discordManager, Boolean syncRoles, List<String> commandsOnLink) {
        this.main = main;
        this.configManager = configManager;
        this.discordManager = discordManager;
        this.syncRoles = syncRoles;
        this.commandsOnLink = commandsOnLink;
    }

    public static RoleManager of(Main main, ConfigManager configManager, DiscordManager discordManager, Boolean syncRoles, List<String> commandsOnLink) {
        return new RoleManager(main, configManager, discordManager, syncRoles, commandsOnLink);
    }

    // Loads the roles of config.yml found in the guild, highest priority first, and listens to the bot;
    // without a bot or guild, neither.
    public RoleManager register() {
        final JDA bot = discordManager.getBot();
        final Guild guild = discordManager.getGuild();
        if (bot == null || guild == null) {
            return this;
        }

        final ConfigurationSection section = main.getConfigMain().getConfig().getConfigurationSection("roles");
        if (section != null) {
            for (String id : section.getKeys(false)) {
                // A config entry whose role-id names no role in this guild is left out without a
                // message, so that role is never added or removed.
                final net.dv8tion.jda.api.entities.Role role = guild.getRoleById(section.getString(id + ".role-id"));
                if (role != null) {
                    // Missing keys fall back to Bukkit's defaults, priority 0 and nickname sync
                    // off; the key is read as "sincronize-nickname", so a config must spell it
                    // that way.
                    roles.add(new Role(id, section.getString(id + ".permission"), section.getString(id + ".nickname"),
                            role, section.getInt(id + ".priority"), section.getBoolean(id + ".sincronize-nickname")));
                }
            }
        }
        roles.sort(new RoleComparator());

        // The listener is given this manager together with commandsOnLink.
        bot.addEventListener(new DiscordListeners(main, configManager, discordManager, this, commandsOnLink));
        return this;
    }

    // Gives the member each role the player has access to and takes the others away; the first of those
    // roles that syncs the nickname names the member.
    public void setRoles(Member member, Player player) {
        if (!syncRoles) {
            return;
        }

        final Guild guild = discordManager.getGuild();
        Role nicknameRole = null;
        for (Role role : roles) {
            if (role.hasAccess(player)) {
                // queue() sends each request asynchronously and returns at once, so the method
                // ends before Discord applies any change and failures are not seen here.
                guild.addRoleToMember(member, role.getRole()).queue();
                if (nicknameRole == null && role.isSincronizeNickname()) {
                    nicknameRole = role;
                }
            } else {
                guild.removeRoleFromMember(member, role.getRole()).queue();
            }
        }

        if (nicknameRole != null) {
            // For example, a nickname "[VIP] %player%" for player Steve sets "[VIP] Steve"; every
            // %player% in the text is replaced.
            guild.modifyNickname(member, nicknameRole.getNickName().replace("%player%", player.getName())).queue();
        }
    }

    public void removeRoles(Member member) {
        if (!syncRoles) {
            return;
        }

        for (Role role : roles) {
            // Every configured role is removed, whether the member holds it or not.
            discordManager.getGuild().removeRoleFromMember(member, role.getRole()).queue();
        }
    }
}
