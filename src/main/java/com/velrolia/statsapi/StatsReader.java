/*
 * Reads per-player statistics files from the world's stats folder and turns them into maps for
 * single-player lookup, server totals, leaderboards and per-player ranks. Each query starts from
 * the stats directory resolved at construction, reading either one player's file or every .json
 * file in it. Parsing goes to StatsParser, along with a display name from getPlayerName.
 * Leaderboards and ranks pull one number per player through getStatValue, which reads a field of a
 * nested section of the parsed map or, for other names, the custom section. Nothing is cached, so
 * each call without pre-fetched data reads all the files again; the overloads that take allStats
 * let several queries share one read.
 */
package com.velrolia.statsapi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads player statistics from Minecraft stats JSON files.
 */
public class StatsReader {

    private static final Logger LOGGER = LoggerFactory.getLogger("StatsAPI");

    private final MinecraftServer server;
    /**
     * Resolved once in the constructor from the server's world path; every later lookup reads
     * files from here on each call.
     */
    private final Path statsDirectory;
    /**
     * May be null, in which case getStatValue reports 0 for advancements_completed instead of
     * querying it.
     */
    private final AdvancementsReader advancementsReader;

    public StatsReader(MinecraftServer server, AdvancementsReader advancementsReader) {
        this.server = server;
        this.advancementsReader = advancementsReader;
        this.statsDirectory = server.getWorldPath(LevelResource.PLAYER_STATS_DIR);

        LOGGER.info("[Reader] Stats directory: {}", statsDirectory);
    }

    /**
     * Get stats for a specific player by UUID.
     * @param uuidString Player UUID (with or without dashes)
     * @return Player stats map, or null if not found
     */
    public Map<String, Object> getPlayerStats(String uuidString) {
        // Accepts a dashed UUID or 32 hex digits without dashes, in any case; both become the
        // lowercase dashed form used as the file name.
        String normalizedUuid = StatsUtils.normalizeUuid(uuidString);
        Path statsFile = statsDirectory.resolve(normalizedUuid + ".json");

        // A missing file gives null, the same result as a read failure below.
        if (!Files.exists(statsFile)) {
            LOGGER.debug("[Reader] Stats file not found for UUID: {}", normalizedUuid);
            return null;
        }

        try {
            // The name is looked up before parsing so the parser can store it in the result; this
            // uses the server's online player list and profile cache.
            String playerName = getPlayerName(normalizedUuid);
            return StatsParser.parseStatsFile(statsFile, normalizedUuid, playerName);
        } catch (IOException e) {
            LOGGER.error("[Reader] Failed to read stats for {}", normalizedUuid, e);
            return null;
        }
    }

    /**
     * Get stats for all players.
     * @return Map of UUID to player stats
     */
    public Map<String, Map<String, Object>> getAllPlayerStats() {
        Map<String, Map<String, Object>> allStats = new LinkedHashMap<>();

        // try-with-resources closes the directory stream, which Files.list keeps open until it is
        // closed.
        try (Stream<Path> files = Files.list(statsDirectory)) {
            files.filter(p -> p.toString().endsWith(".json"))
                    .forEach(statsFile -> {
                        // The map key is the file name with .json removed, not a normalized UUID;
                        // getRanksForPlayer later finds a player by looking up the normalized UUID
                        // among these keys.
                        String uuid = statsFile.getFileName().toString().replace(".json", "");
                        try {
                            String playerName = getPlayerName(uuid);
                            Map<String, Object> stats = StatsParser.parseStatsFile(statsFile, uuid, playerName);
                            // A file the parser returns null for is left out rather than stored as
                            // a null entry, so every value in the returned map is non-null.
                            if (stats != null) {
                                allStats.put(uuid, stats);
                            }
                        } catch (IOException e) {
                            // One unreadable file is logged and skipped, so it does not stop the
                            // remaining files from loading.
                            LOGGER.error("[Reader] Failed to read stats file: {}", statsFile, e);
                        }
                    });
        } catch (IOException e) {
            // If listing fails, the map is returned as filled so far, which is empty when the
            // failure happens at the start.
            LOGGER.error("[Reader] Failed to list stats directory", e);
        }

        return allStats;
    }

    /**
     * Get aggregate server statistics.
     * @return Server stats map with totals
     */
    public Map<String, Object> getServerStats() {
        // Reads every stats file on each call; use the overload below when the result of
        // getAllPlayerStats is already at hand.
        return getServerStats(getAllPlayerStats());
    }

    /**
     * Get aggregate server statistics from pre-fetched data.
     * @param allStats Pre-fetched map of all player stats
     * @return Server stats map with totals
     */
    public Map<String, Object> getServerStats(Map<String, Map<String, Object>> allStats) {
        return StatsParser.aggregateServerStats(allStats.values());
    }

    /**
     * Get leaderboard for a specific stat.
     * @param statName Stat name (e.g., "play_time", "kills", "blocks_mined")
     * @param limit Maximum number of results
     * @return List of player rankings
     */
    public List<Map<String, Object>> getLeaderboard(String statName, int limit) {
        // Every stats file is read again for each leaderboard request.
        Map<String, Map<String, Object>> allStats = getAllPlayerStats();

        return allStats.entrySet().stream()
                .map(entry -> {
                    Map<String, Object> stats = entry.getValue();
                    Map<String, Object> leaderboardEntry = new LinkedHashMap<>();
                    leaderboardEntry.put("uuid", entry.getKey());
                    leaderboardEntry.put("name", stats.get("name"));

                    // An unknown stat name gives 0 for every player instead of failing, so the
                    // board then lists players with value 0 in file-list order.
                    long value = getStatValue(stats, statName);
                    leaderboardEntry.put("value", value);

                    // Only time, distance and damage stats get a formatted field; for the others
                    // formatStatValue returns null and the key is left out.
                    String formatted = formatStatValue(statName, value);
                    if (formatted != null) {
                        leaderboardEntry.put("formatted", formatted);
                    }

                    return leaderboardEntry;
                })
                .sorted((a, b) -> Long.compare(
                        ((Number) b.get("value")).longValue(),
                        ((Number) a.get("value")).longValue()
                ))
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Get a specific stat value from player stats.
     */
    private long getStatValue(Map<String, Object> stats, String statName) {
        // Names are matched case-insensitively. Each case reads one field of a nested section of
        // the parsed map, and a missing section or field yields 0. Stored values must be Numbers,
        // because they are cast without a check.
        return switch (statName.toLowerCase()) {
            case "advancements_completed" -> {
                // The advancements reader is queried once per player each time this stat is looked
                // up, so a leaderboard or rank on it makes one query per stored player.
                String uuid = (String) stats.get("uuid");
                if (uuid != null && advancementsReader != null) {
                    Map<String, Object> advancements = advancementsReader.getPlayerAdvancements(uuid, false);
                    if (advancements != null) {
                        Number val = (Number) advancements.get("completed");
                        yield val != null ? val.longValue() : 0L;
                    }
                }
                yield 0;
            }
            case "blocks_mined", "total_blocks_mined" -> {
                @SuppressWarnings("unchecked")
                Map<String, Object> mining = (Map<String, Object>) stats.get("mining");
                if (mining != null) {
                    Number val = (Number) mining.get("total_blocks");
                    yield val != null ? val.longValue() : 0;
                }
                yield 0;
            }
            case "mob_kills", "kills", "total_mob_kills" -> {
                @SuppressWarnings("unchecked")
                Map<String, Object> combat = (Map<String, Object>) stats.get("combat");
                if (combat != null) {
                    Number val = (Number) combat.get("kills");
                    yield val != null ? val.longValue() : 0;
                }
                yield 0;
            }
            case "items_crafted", "total_items_crafted" -> {
                @SuppressWarnings("unchecked")
                Map<String, Object> crafting = (Map<String, Object>) stats.get("items_crafted");
                if (crafting != null) {
                    Number val = (Number) crafting.get("total_items");
                    yield val != null ? val.longValue() : 0;
                }
                yield 0;
            }
            case "items_used", "total_items_used" -> {
                @SuppressWarnings("unchecked")
                Map<String, Object> itemsUsed = (Map<String, Object>) stats.get("items_used");
                if (itemsUsed != null) {
                    Number val = (Number) itemsUsed.get("total");
                    yield val != null ? val.longValue() : 0;
                }
                yield 0;
            }
            case "distance", "total_distance" -> {
                @SuppressWarnings("unchecked")
                Map<String, Object> distance = (Map<String, Object>) stats.get("distance");
                if (distance != null) {
                    Number val = (Number) distance.get("total_km");
                    // Kilometres become whole centimetres (1 km = 100000 cm), and the cast
                    // truncates: 0.5 km gives 50000, and 0.0000123 km gives 1.
                    yield val != null ? (long) (val.doubleValue() * 100000) : 0; // Keep in cm for sorting
                }
                yield 0;
            }
            // The per-mode distance cases below use the same km-to-cm conversion, each reading its
            // own key of the distance section.
            case "walking_distance" -> {
                @SuppressWarnings("unchecked")
                Map<String, Object> distance = (Map<String, Object>) stats.get("distance");
                if (distance != null) {
                    Number val = (Number) distance.get("walking_km");
                    yield val != null ? (long) (val.doubleValue() * 100000) : 0;
                }
                yield 0;
            }
            case "sprinting_distance" -> {
                @SuppressWarnings("unchecked")
                Map<String, Object> distance = (Map<String, Object>) stats.get("distance");
                if (distance != null) {
                    Number val = (Number) distance.get("sprinting_km");
                    yield val != null ? (long) (val.doubleValue() * 100000) : 0;
                }
                yield 0;
            }
            case "swimming_distance" -> {
                @SuppressWarnings("unchecked")
                Map<String, Object> distance = (Map<String, Object>) stats.get("distance");
                if (distance != null) {
                    Number val = (Number) distance.get("swimming_km");
                    yield val != null ? (long) (val.doubleValue() * 100000) : 0;
                }
                yield 0;
            }
            case "flying_distance" -> {
                @SuppressWarnings("unchecked")
                Map<String, Object> distance = (Map<String, Object>) stats.get("distance");
                if (distance != null) {
                    Number val = (Number) distance.get("flying_km");
                    yield val != null ? (long) (val.doubleValue() * 100000) : 0;
                }
                yield 0;
            }
            case "elytra_distance" -> {
                @SuppressWarnings("unchecked")
                Map<String, Object> distance = (Map<String, Object>) stats.get("distance");
                if (distance != null) {
                    Number val = (Number) distance.get("elytra_km");
                    yield val != null ? (long) (val.doubleValue() * 100000) : 0;
                }
                yield 0;
            }
            case "horse_distance" -> {
                @SuppressWarnings("unchecked")
                Map<String, Object> distance = (Map<String, Object>) stats.get("distance");
                if (distance != null) {
                    Number val = (Number) distance.get("horse_km");
                    yield val != null ? (long) (val.doubleValue() * 100000) : 0;
                }
                yield 0;
            }
            case "boating_distance" -> {
                @SuppressWarnings("unchecked")
                Map<String, Object> distance = (Map<String, Object>) stats.get("distance");
                if (distance != null) {
                    Number val = (Number) distance.get("boating_km");
                    yield val != null ? (long) (val.doubleValue() * 100000) : 0;
                }
                yield 0;
            }
            // kills and its aliases read combat.kills; this case reads the separate player_kills
            // field.
            case "player_kills" -> {
                @SuppressWarnings("unchecked")
                Map<String, Object> combat = (Map<String, Object>) stats.get("combat");
                if (combat != null) {
                    Number val = (Number) combat.get("player_kills");
                    yield val != null ? val.longValue() : 0;
                }
                yield 0;
            }
            case "deaths" -> {
                @SuppressWarnings("unchecked")
                Map<String, Object> combat = (Map<String, Object>) stats.get("combat");
                if (combat != null) {
                    Number val = (Number) combat.get("deaths");
                    yield val != null ? val.longValue() : 0;
                }
                yield 0;
            }
            case "damage_dealt" -> {
                @SuppressWarnings("unchecked")
                Map<String, Object> combat = (Map<String, Object>) stats.get("combat");
                if (combat != null) {
                    Number val = (Number) combat.get("damage_dealt");
                    yield val != null ? val.longValue() : 0;
                }
                yield 0;
            }
            case "damage_taken" -> {
                @SuppressWarnings("unchecked")
                Map<String, Object> combat = (Map<String, Object>) stats.get("combat");
                if (combat != null) {
                    Number val = (Number) combat.get("damage_taken");
                    yield val != null ? val.longValue() : 0;
                }
                yield 0;
            }
            case "chests_opened" -> {
                @SuppressWarnings("unchecked")
                Map<String, Object> interactions = (Map<String, Object>) stats.get("interactions");
                if (interactions != null) {
                    Number val = (Number) interactions.get("chests_opened");
                    yield val != null ? val.longValue() : 0;
                }
                yield 0;
            }
            case "beds_slept_in" -> {
                @SuppressWarnings("unchecked")
                Map<String, Object> interactions = (Map<String, Object>) stats.get("interactions");
                if (interactions != null) {
                    Number val = (Number) interactions.get("beds_slept_in");
                    yield val != null ? val.longValue() : 0;
                }
                yield 0;
            }
            case "containers_looted" -> {
                @SuppressWarnings("unchecked")
                Map<String, Object> interactions = (Map<String, Object>) stats.get("interactions");
                if (interactions != null) {
                    Number val = (Number) interactions.get("containers_looted");
                    yield val != null ? val.longValue() : 0;
                }
                yield 0;
            }
            case "tools_broken" -> {
                @SuppressWarnings("unchecked")
                Map<String, Object> toolsBroken = (Map<String, Object>) stats.get("tools_broken");
                if (toolsBroken != null) {
                    Number val = (Number) toolsBroken.get("total");
                    yield val != null ? val.longValue() : 0;
                }
                yield 0;
            }
            default -> {
                // Try to find it in custom stats
                @SuppressWarnings("unchecked")
                Map<String, Object> custom = (Map<String, Object>) stats.get("custom");
                // With no custom section, any name not matched above yields 0.
                if (custom == null) yield 0;
                
                // The switch matched a lowercased copy, but mapStatName returns the name as given
                // for anything other than the time and jump aliases. The custom lookup is
                // therefore case-sensitive: "Foo" looks up "Foo", not "foo".
                String statKey = mapStatName(statName);
                Number value = (Number) custom.get(statKey);
                yield value != null ? value.longValue() : 0;
            }
        };
    }

    /**
     * Format a stat value for display.
     */
    private String formatStatValue(String statName, long value) {
        // Play time values are treated as ticks: 72000 ticks is 3600 seconds, shown as "1h 0m".
        return switch (statName.toLowerCase()) {
            case "play_time", "playtime", "time" -> StatsUtils.formatPlaytime(value);
            case "distance", "total_distance", "walking_distance", "sprinting_distance", 
                    "swimming_distance", "flying_distance", "elytra_distance", 
                    "horse_distance", "boating_distance" -> formatDistance(value);
            case "damage_dealt", "damage_taken" -> formatDamage(value);
            default -> null;
        };
    }

    /**
     * Takes the centimetres produced in getStatValue: 150000 cm is 1500 blocks, shown as "1.5km",
     * while 25000 cm is 250 blocks, shown as "250 blocks".
     */
    private String formatDistance(long cm) {
        double blocks = cm / 100.0;
        if (blocks >= 1000) {
            return String.format("%.1fkm", blocks / 1000);
        }
        return String.format("%.0f blocks", blocks);
    }

    private String formatDamage(long raw) {
        // For example, a raw value of 100 gives "5.0 hearts".
        double hearts = raw / 20.0; // 20 units = 1 heart
        return String.format("%.1f hearts", hearts);
    }

    /**
     * Map query parameter names to actual stat keys.
     */
    private String mapStatName(String friendlyName) {
        // The name is lowercased only for matching: "time" and "playtime" become play_time,
        // "jumps" becomes jump, and any other name is returned exactly as passed.
        return switch (friendlyName.toLowerCase()) {
            case "play_time", "playtime", "time" -> "play_time";
            case "jumps", "jump" -> "jump";
            default -> friendlyName;
        };
    }

    /**
     * Get rank information for a player across multiple stat categories.
     * @param uuidString Player UUID
     * @param validStats Set of valid stat names to check
     * @return Map of stat name to rank info (rank, total players with that stat)
     */
    public Map<String, Map<String, Object>> getRanksForPlayer(String uuidString, Set<String> validStats) {
        // Reads every stats file; pass allStats to the overload below to share one read across
        // calls.
        return getRanksForPlayer(uuidString, validStats, getAllPlayerStats());
    }

    /**
     * Get rank information for a player across multiple stat categories using pre-fetched data.
     * @param uuidString Player UUID
     * @param validStats Set of valid stat names to check
     * @param allStats Pre-fetched map of all player stats
     * @return Map of stat name to rank info (rank, total players with that stat)
     */
    public Map<String, Map<String, Object>> getRanksForPlayer(String uuidString, Set<String> validStats,
                                                                 Map<String, Map<String, Object>> allStats) {
        String normalizedUuid = StatsUtils.normalizeUuid(uuidString);

        // null means the player is absent from allStats. An empty map means the player is present
        // but has no positive value in any requested stat.
        if (!allStats.containsKey(normalizedUuid)) {
            return null;
        }

        Map<String, Object> playerStats = allStats.get(normalizedUuid);
        Map<String, Map<String, Object>> ranks = new LinkedHashMap<>();

        // Each stat scans all players, so the cost grows with stats times players. Results are
        // inserted in validStats' iteration order.
        for (String statName : validStats) {
            long playerValue = getStatValue(playerStats, statName);
            
            // Skip if player has no value for this stat
            if (playerValue <= 0) continue;

            // Count how many players have a higher value
            int rank = 1;
            // Competition ranking: rank is 1 plus the number of players with a strictly higher
            // value, and total counts players with a positive value. For values 50, 30, 30 and 0,
            // both players with 30 get rank 2 of total 3.
            int total = 0;

            // The player's own entry is among these, so it adds to total, but an equal value does
            // not raise the rank.
            for (Map<String, Object> otherStats : allStats.values()) {
                long otherValue = getStatValue(otherStats, statName);
                if (otherValue > 0) {
                    total++;
                    if (otherValue > playerValue) {
                        rank++;
                    }
                }
            }

            if (total > 0) {
                Map<String, Object> rankInfo = new LinkedHashMap<>();
                rankInfo.put("rank", rank);
                rankInfo.put("total", total);
                ranks.put(statName, rankInfo);
            }
        }

        return ranks;
    }

    /**
     * Get player name from UUID.
     */
    public String getPlayerName(String uuid) {
        // Online players are checked first, then the server's profile cache. "Unknown" is returned
        // when neither has the player, when the cache is null, or when the string is not a UUID.
        try {
            // UUID.fromString throws IllegalArgumentException for malformed input, such as a stats
            // file name that is not a UUID; that exception is caught below.
            UUID playerUuid = UUID.fromString(uuid);
            
            // Try online player
            ServerPlayer player = server.getPlayerList().getPlayer(playerUuid);
            if (player != null) {
                return player.getName().getString();
            }

            // Try profile cache for offline players
            GameProfileCache cache = server.getProfileCache();
            if (cache == null) {
                return "Unknown";
            }
            return cache.get(playerUuid)
                    .map(profile -> profile.getName())
                    .orElse("Unknown");
        } catch (IllegalArgumentException e) {
            LOGGER.debug("[Reader] Invalid UUID format: {}", uuid);
            return "Unknown";
        }
    }
}
