/*
 * Keeps each player's Discord link in a static map by UUID and loads it from storage off the
 * server thread. createNew puts the entry in the map before the load starts, so get finds it at
 * once while its fields still hold defaults. load reads the stored row on the storage executor,
 * fetches the Discord member, sets loaded and then fires OnDataLoadEvent on the server thread.
 * save writes the fields back only once loaded is set, and remove drops the entry from the map.
 */
package com.lorririx.cargodiscord.playerdata;

import com.lorririx.cargodiscord.Main;
import com.lorririx.cargodiscord.events.OnDataLoadEvent;
import com.lorririx.cargodiscord.managers.DiscordManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.dv8tion.jda.api.entities.Member;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class PlayerData {

    /**
     * One entry per UUID; createNew replaces any earlier entry for the same player.
     */
    private static final Map<UUID, PlayerData> players = new ConcurrentHashMap<>();

    private final OfflinePlayer player;
    /**
     * Volatile: load writes the fields before setting this on the executor thread, so a thread
     * that reads true here also sees those fields.
     */
    private volatile boolean loaded;
    private String accountId;
    private Member discordMember;
    private long lastLink;
    private boolean linked;

    private PlayerData(OfflinePlayer player) {
        this.player = player;
    }

    // For players already online: keeps the entry a player has.
    public static PlayerData create(Player player, Main main, DiscordManager discordManager) {
        final PlayerData playerData = players.get(player.getUniqueId());
        // The entry returned may still be loading; check isLoaded before trusting its fields.
        return playerData != null ? playerData : createNew(player, main, discordManager);
    }

    // For a player who joins: always a fresh entry, loaded from the storage.
    public static PlayerData createNew(Player player, Main main, DiscordManager discordManager) {
        final PlayerData playerData = new PlayerData(player);
        // Put in the map first, so the entry is reachable while the asynchronous load below is
        // still running.
        players.put(player.getUniqueId(), playerData);
        playerData.load(main, discordManager);
        return playerData;
    }

    private void load(Main main, DiscordManager discordManager) {
        Main.getStorage().getExecutor().execute(() -> {
            // If the storage returns no connection, prepareStatement throws, the catch below
            // prints it and the entry never becomes loaded.
            final Connection connection = Main.getStorage().getConnection();
            // A pooled connection goes back to its pool; MySQL and SQLite keep their one shared connection open.
            try (Connection pooled = Main.getStorage() instanceof MySQLHikari ? connection : null;
                 PreparedStatement statement = connection.prepareStatement("SELECT account_id, last_link, linked FROM cargodiscord_players WHERE uuid = ?")) {
                statement.setString(1, player.getUniqueId().toString());
                try (ResultSet result = statement.executeQuery()) {
                    // With no row the player was never stored: the fields keep null, 0 and false,
                    // and the entry still counts as loaded.
                    if (result.next()) {
                        accountId = result.getString("account_id");
                        lastLink = result.getLong("last_link");
                        linked = result.getBoolean("linked");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Returning here leaves loaded false, so save never writes this entry and no
                // OnDataLoadEvent fires.
                return;
            }

            if (accountId != null) {
                try {
                    // complete() blocks the storage thread until Discord answers; any failure,
                    // including a missing guild, leaves no member.
                    discordMember = discordManager.getGuild().retrieveMemberById(accountId).complete();
                } catch (Exception e) {
                    discordMember = null;
                }
            }

            loaded = true;
            // runTask moves the event onto the server thread, where Bukkit expects listeners to
            // run.
            new BukkitRunnable() {
                @Override
                public void run() {
                    Bukkit.getPluginManager().callEvent(new OnDataLoadEvent(player));
                }
            }.runTask(main);
        });
    }

    // An entry that never loaded is not written, so it can't overwrite the stored link.
    public void save() {
        if (!loaded) {
            return;
        }
        // REPLACE overwrites the row with the same uuid key, or inserts it when there is none.
        Main.getStorage().execute("REPLACE INTO cargodiscord_players (uuid, account_id, last_link, linked) VALUES (?, ?, ?, ?)",
                false, player.getUniqueId().toString(), accountId, lastLink, linked);
    }

    public static PlayerData get(UUID uuid) {
        return players.get(uuid);
    }

    public static Collection<PlayerData> values() {
        return players.values();
    }

    public static void remove(UUID uuid) {
        players.remove(uuid);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Member getDiscordMember() {
        return discordMember;
    }

    public void setDiscordMember(Member discordMember) {
        this.discordMember = discordMember;
    }

    public long getLastLink() {
        return lastLink;
    }

    public void setLastLink(long lastLink) {
        this.lastLink = lastLink;
    }

    public boolean isLinked() {
        return linked;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }
}
