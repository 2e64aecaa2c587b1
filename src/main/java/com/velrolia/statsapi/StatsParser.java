/*
 * Reads one player's stats JSON and turns each known category into a flat map of short keys to
 * long counts. It then adds derived summary sections to the same map, such as playtime, distance,
 * combat, interactions, mining, crafting, items used, tools broken and pickup/drop totals.
 * parseStatsFile checks the file size and delegates to parseStatsJson, which runs extractCategory
 * per category and then addComputedStats. The summaries read the categories back under their short
 * names ("custom", "mined", …), so extraction must finish first. aggregateServerStats takes many
 * such per-player maps, sums their raw categories across players and builds one server-wide map of
 * similar sections. Every member is static, so nothing but the constants and logger is shared
 * between calls.
 */
package com.velrolia.statsapi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses Minecraft player stat files (.json) and converts them into rich,
 * API-friendly representations with computed summaries.
 */
public class StatsParser {

    /**
     * Shared by every method here; messages carry a "[Parser]" prefix so their source is clear in
     * a combined log.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("StatsAPI");

    /** Maximum stats file size to process (10 MB). */
    private static final long MAX_STATS_FILE_SIZE = 10 * 1024 * 1024;

    /** Ticks per second in Minecraft. */
    private static final int TICKS_PER_SECOND = 20;

    /** Ticks per hour. */
    private static final int TICKS_PER_HOUR = TICKS_PER_SECOND * 60 * 60; // 72000

    /**
     * Parses a stats JSON file and returns a structured map.
     *
     * @param file the stats file path
     * @param uuid the player UUID
     * @param playerName the player name
     * @return parsed stats map, or null if parsing fails
     */
    public static Map<String, Object> parseStatsFile(Path file, String uuid, String playerName) throws IOException {
        // Skip files above the size limit
        long fileSize = Files.size(file);
        // The size is checked before reading, so an oversized file is never loaded into memory.
        // The comparison is strict, so a file of exactly 10,485,760 bytes still passes.
        if (fileSize > MAX_STATS_FILE_SIZE) {
            LOGGER.warn("[Parser] Stats file too large, skipping: {} ({} bytes)", file, fileSize);
            // Returns null, the same result as unparseable content, so callers can only tell the
            // causes apart through the log.
            return null;
        }

        // Files.readString decodes as UTF-8, and an I/O or decoding failure propagates as
        // IOException rather than turning into null.
        String content = Files.readString(file);
        return parseStatsJson(content, uuid, playerName);
    }

    /**
     * Parses raw stats JSON content into a Map.
     */
    public static Map<String, Object> parseStatsJson(String jsonContent, String uuid, String playerName) {
        JsonElement parsed;
        try {
            // Only syntax errors are caught here; every rejection in this method is reported as a
            // null return, so callers must null-check.
            parsed = JsonParser.parseString(jsonContent);
        } catch (JsonSyntaxException e) {
            LOGGER.warn("[Parser] Invalid JSON syntax: {}", e.getMessage());
            return null;
        }

        // Valid JSON that is an array or a bare value, such as "42", parses fine but holds no
        // stats and is rejected here.
        if (!parsed.isJsonObject()) {
            LOGGER.warn("[Parser] Stats content is not a JSON object");
            return null;
        }

        JsonObject root = parsed.getAsJsonObject();

        if (!root.has("stats")) {
            // Unlike the other rejections, a root object without "stats" returns null silently,
            // with no log line.
            return null;
        }

        // LinkedHashMap keeps insertion order, so the serialised output lists uuid and name first,
        // then the raw categories, then the computed sections.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("uuid", uuid);
        result.put("name", playerName);

        // Only a JSON object under "stats" fits this call; the try block above covers JSON syntax
        // alone.
        JsonObject stats = root.getAsJsonObject("stats");

        // Extract raw category data
        if (stats.has("minecraft:custom")) {
            // Each category that is present is stored under its name without the "minecraft:"
            // prefix. An absent category leaves no key at all, and addComputedStats reads that as
            // null.
            result.put("custom", extractCategory(stats.getAsJsonObject("minecraft:custom")));
        }
        if (stats.has("minecraft:mined")) {
            result.put("mined", extractCategory(stats.getAsJsonObject("minecraft:mined")));
        }
        if (stats.has("minecraft:killed")) {
            result.put("killed", extractCategory(stats.getAsJsonObject("minecraft:killed")));
        }
        if (stats.has("minecraft:killed_by")) {
            result.put("killed_by", extractCategory(stats.getAsJsonObject("minecraft:killed_by")));
        }
        if (stats.has("minecraft:used")) {
            result.put("used", extractCategory(stats.getAsJsonObject("minecraft:used")));
        }
        if (stats.has("minecraft:crafted")) {
            result.put("crafted", extractCategory(stats.getAsJsonObject("minecraft:crafted")));
        }
        if (stats.has("minecraft:picked_up")) {
            result.put("picked_up", extractCategory(stats.getAsJsonObject("minecraft:picked_up")));
        }
        if (stats.has("minecraft:dropped")) {
            result.put("dropped", extractCategory(stats.getAsJsonObject("minecraft:dropped")));
        }
        if (stats.has("minecraft:broken")) {
            result.put("broken", extractCategory(stats.getAsJsonObject("minecraft:broken")));
        }

        // Create computed summary sections
        addComputedStats(result);

        return result;
    }

    /**
     * Extracts a stat category into a simple Map&lt;String, Object&gt;, stripping the
     * namespace prefix from keys.
     *
     * @param category the JsonObject of a single stat category
     * @return key-value map with stripped keys
     */
    static Map<String, Object> extractCategory(JsonObject category) {
        // Keeps JSON iteration order, which later decides how ties are ordered in the top-N lists.
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : category.entrySet()) {
            String key = entry.getKey();
            // Strip namespace prefix: "minecraft:foo" -> "foo"
            int colonIndex = key.indexOf(':');
            if (colonIndex >= 0) {
                // Cuts at the first colon only: "minecraft:stone" becomes "stone", "a:b:c" becomes
                // "b:c", and a key without a colon stays unchanged. Two keys that differ only by
                // namespace collapse into one, and the later entry overwrites the earlier one.
                key = key.substring(colonIndex + 1);
            }

            // Skip "air" entries
            if (key.equals("air")) {
                // Tested after stripping, so "minecraft:air" is dropped as well as a bare "air".
                continue;
            }

            JsonElement value = entry.getValue();
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                // Numeric values are stored as long, so every category map holds only Long values,
                // which the (Number) casts downstream depend on.
                result.put(key, value.getAsLong());
            } else {
                // Strings, booleans, arrays and nested objects are left out of the map rather than
                // failing the whole parse.
                LOGGER.debug("[Parser] Skipping non-numeric stat: {} = {}", key, value);
            }
        }
        return result;
    }

    /**
     * Adds computed summary sections to the stats map.
     */
    static void addComputedStats(Map<String, Object> stats) {
        // Mutates the passed map in place. It expects the category maps under their short names
        // with Number values, as extractCategory builds them.
        @SuppressWarnings("unchecked")
        Map<String, Object> custom = (Map<String, Object>) stats.get("custom");

        // Playtime
        if (custom != null && custom.containsKey("play_time")) {
            // play_time is a tick count, converted with the 72,000 ticks-per-hour constant.
            long ticks = ((Number) custom.get("play_time")).longValue();
            stats.put("playtime_formatted", StatsUtils.formatPlaytime(ticks));
            // Rounds to one decimal: 90,000 ticks / 72,000 = 1.25, times 10 = 12.5, Math.round
            // gives 13, divided by 10 gives 1.3.
            stats.put("playtime_hours", Math.round(ticks / (double) TICKS_PER_HOUR * 10.0) / 10.0);
        }

        // Distance
        if (custom != null) {
            // Distance is only built when the custom category exists; there is no empty
            // placeholder otherwise.
            Map<String, Object> distance = buildDistanceSection(custom);
            stats.put("distance", distance);
        }

        // Combat
        Map<String, Object> combat = buildCombatSection(custom, (Map<String, Object>) stats.get("killed"));
        // Unlike the other sections, combat is always stored. With no custom category it holds
        // zero counts.
        stats.put("combat", combat);

        // Interactions
        if (custom != null) {
            // Interactions, like distance, need the custom category, since every counter comes
            // from it.
            Map<String, Object> interactions = buildInteractionsSection(custom);
            stats.put("interactions", interactions);
        }

        // Mining
        @SuppressWarnings("unchecked")
        Map<String, Object> mined = (Map<String, Object>) stats.get("mined");
        if (mined != null) {
            Map<String, Object> mining = buildMiningSection(mined);
            stats.put("mining", mining);
        }

        // Crafted
        @SuppressWarnings("unchecked")
        Map<String, Object> crafted = (Map<String, Object>) stats.get("crafted");
        if (crafted != null) {
            Map<String, Object> crafting = buildCraftingSection(crafted);
            stats.put("items_crafted", crafting);
        }

        // Used
        @SuppressWarnings("unchecked")
        Map<String, Object> used = (Map<String, Object>) stats.get("used");
        if (used != null) {
            Map<String, Object> itemsUsed = buildItemsUsedSection(used);
            stats.put("items_used", itemsUsed);
        }

        // Broken
        @SuppressWarnings("unchecked")
        Map<String, Object> broken = (Map<String, Object>) stats.get("broken");
        if (broken != null) {
            Map<String, Object> toolsBroken = buildToolsBrokenSection(broken);
            stats.put("tools_broken", toolsBroken);
        }

        // Picked up / Dropped totals
        @SuppressWarnings("unchecked")
        Map<String, Object> pickedUp = (Map<String, Object>) stats.get("picked_up");
        if (pickedUp != null) {
            // Total of all per-item counts, for example {"stone":3,"dirt":5} gives 8; an empty
            // category gives 0.
            long totalPickedUp = pickedUp.values().stream().mapToLong(v -> ((Number) v).longValue()).sum();
            stats.put("items_picked_up", totalPickedUp);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> dropped = (Map<String, Object>) stats.get("dropped");
        if (dropped != null) {
            long totalDropped = dropped.values().stream().mapToLong(v -> ((Number) v).longValue()).sum();
            stats.put("items_dropped", totalDropped);
        }
    }

    /**
     * Maps fifteen movement counters, which are in centimetres, to output names ending in _km.
     * Each row is {output key, raw stat key}.
     */
    private static Map<String, Object> buildDistanceSection(Map<String, Object> custom) {
        Map<String, Object> distance = new LinkedHashMap<>();
        String[][] mappings = {
            {"walking_km", "walk_one_cm"},
            {"sprinting_km", "sprint_one_cm"},
            {"swimming_km", "swim_one_cm"},
            {"flying_km", "fly_one_cm"},
            {"falling_km", "fall_one_cm"},
            {"climbing_km", "climb_one_cm"},
            {"crouching_km", "crouch_one_cm"},
            {"walking_on_water_km", "walk_on_water_one_cm"},
            {"walking_underwater_km", "walk_under_water_one_cm"},
            {"boating_km", "boat_one_cm"},
            {"minecart_km", "minecart_one_cm"},
            {"horse_km", "horse_one_cm"},
            {"pig_km", "pig_one_cm"},
            {"strider_km", "strider_one_cm"},
            {"elytra_km", "aviate_one_cm"}
        };

        // The total includes every mode, while zero or missing modes still add nothing.
        long totalCm = 0;
        for (String[] mapping : mappings) {
            String outputKey = mapping[0];
            String rawKey = mapping[1];
            Number val = (Number) custom.get(rawKey);
            // A counter missing from custom counts as zero.
            long cm = val != null ? val.longValue() : 0;
            totalCm += cm;
            // Modes with no distance are left out of the output, but total_km is always present.
            if (cm > 0) {
                distance.put(outputKey, cmToKm(cm));
            }
        }

        // Built as a separate map so that total_km comes first in key order, ahead of the per-mode
        // entries.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("total_km", cmToKm(totalCm));
        result.putAll(distance);
        return result;
    }

    private static Map<String, Object> buildCombatSection(
            Map<String, Object> custom, Map<String, Object> killed) {
        Map<String, Object> combat = new LinkedHashMap<>();

        // Each of the five counters falls back to zero when custom is null or the key is missing.
        long mobKills = custom != null ? getLong(custom, "mob_kills") : 0;
        long playerKills = custom != null ? getLong(custom, "player_kills") : 0;
        long deaths = custom != null ? getLong(custom, "deaths") : 0;
        long damageDealt = custom != null ? getLong(custom, "damage_dealt") : 0;
        long damageTaken = custom != null ? getLong(custom, "damage_taken") : 0;

        combat.put("kills", mobKills);
        combat.put("player_kills", playerKills);
        combat.put("deaths", deaths);
        combat.put("damage_dealt", damageDealt);
        // Divides by 20, then rounds to one decimal: 355 / 20.0 = 17.75, times 10 = 177.5,
        // Math.round gives 178, so the result is 17.8.
        combat.put("damage_dealt_hearts", Math.round(damageDealt / 20.0 * 10.0) / 10.0);
        combat.put("damage_taken", damageTaken);
        combat.put("damage_taken_hearts", Math.round(damageTaken / 20.0 * 10.0) / 10.0);

        // unique_mobs_killed and top_mobs_killed only appear when the killed category has at least
        // one entry.
        if (killed != null && !killed.isEmpty()) {
            // Counts distinct mob keys after prefix stripping, not total kills.
            combat.put("unique_mobs_killed", killed.size());
            combat.put("top_mobs_killed", extractTopN(killed, "mob", 5));
        }

        return combat;
    }

    /**
     * Each row is {output key, raw stat key}; all eleven output keys are always written.
     */
    private static Map<String, Object> buildInteractionsSection(Map<String, Object> custom) {
        Map<String, Object> interactions = new LinkedHashMap<>();
        String[][] mappings = {
            {"chests_opened", "open_chest"},
            {"furnaces_used", "interact_with_furnace"},
            {"crafting_tables_used", "interact_with_crafting_table"},
            {"beds_slept_in", "sleep_in_bed"},
            {"villagers_talked_to", "talked_to_villager"},
            {"enchanting_tables_used", "interact_with_enchanting_table"},
            {"anvils_used", "interact_with_anvil"},
            {"beacons_activated", "interact_with_beacon"},
            {"noteblocks_played", "play_noteblock"},
            {"flower_pots_filled", "pot_flower"},
            {"containers_looted", "looted_stat"}
        };
        for (String[] mapping : mappings) {
            // A missing counter is written as 0 instead of being omitted, unlike the distance
            // section.
            interactions.put(mapping[0], getLong(custom, mapping[1]));
        }
        return interactions;
    }

    private static Map<String, Object> buildMiningSection(Map<String, Object> mined) {
        Map<String, Object> mining = new LinkedHashMap<>();
        // Sum of every block count; unique_blocks is the number of distinct block keys.
        long totalMined = mined.values().stream().mapToLong(v -> ((Number) v).longValue()).sum();
        mining.put("total_blocks", totalMined);
        mining.put("unique_blocks", mined.size());
        mining.put("top_blocks", extractTopN(mined, "block", 5));
        return mining;
    }

    private static Map<String, Object> buildCraftingSection(Map<String, Object> crafted) {
        Map<String, Object> crafting = new LinkedHashMap<>();
        // Same pattern as mining: sum of counts, number of distinct items and the five largest.
        long totalCrafted = crafted.values().stream().mapToLong(v -> ((Number) v).longValue()).sum();
        crafting.put("total_items", totalCrafted);
        crafting.put("unique_items", crafted.size());
        crafting.put("top_items", extractTopN(crafted, "item", 5));
        return crafting;
    }

    private static Map<String, Object> buildItemsUsedSection(Map<String, Object> used) {
        Map<String, Object> itemsUsed = new LinkedHashMap<>();
        // Unlike mining and crafting, this section has no count of distinct items.
        long totalUsed = used.values().stream().mapToLong(v -> ((Number) v).longValue()).sum();
        itemsUsed.put("total", totalUsed);
        itemsUsed.put("top_items", extractTopN(used, "item", 5));
        return itemsUsed;
    }

    private static Map<String, Object> buildToolsBrokenSection(Map<String, Object> broken) {
        Map<String, Object> toolsBroken = new LinkedHashMap<>();
        // Same shape as items used: a total plus the five largest counts.
        long totalBroken = broken.values().stream().mapToLong(v -> ((Number) v).longValue()).sum();
        toolsBroken.put("total", totalBroken);
        toolsBroken.put("top_items", extractTopN(broken, "item", 5));
        return toolsBroken;
    }

    /**
     * Extracts the top N entries from a map, sorted by value descending.
     */
    static List<Map<String, Object>> extractTopN(
            Map<String, Object> source, String keyName, int limit) {
        // Sorts by count in descending order. Stream.sorted is stable here, so equal counts keep
        // the source map's insertion order. limit yields fewer than five entries for a smaller map
        // and an empty list for an empty one.
        return source.entrySet().stream()
            .sorted((a, b) -> Long.compare(
                ((Number) b.getValue()).longValue(), ((Number) a.getValue()).longValue()))
            .limit(limit)
            .map(entry -> {
                Map<String, Object> item = new LinkedHashMap<>();
                // Each entry becomes a small map such as {"block":"stone","count":120}; keyName
                // chooses the label of the first field.
                item.put(keyName, entry.getKey());
                // Stores the original Number object from the source map, not a converted copy.
                item.put("count", entry.getValue());
                return item;
            })
            .collect(Collectors.toList());
    }

    /**
     * Converts centimeters to kilometers, rounded to 2 decimal places.
     */
    private static double cmToKm(long cm) {
        // Divides by 100,000 cm per km and rounds to two decimals: 123,456 cm gives 1.23456, times
        // 100 = 123.456, rounded to 123, so the result is 1.23.
        return Math.round(cm / 100000.0 * 100.0) / 100.0;
    }

    /**
     * Gets a long value from a map, returning 0 if missing.
     */
    private static long getLong(Map<String, Object> map, String key) {
        Number val = (Number) map.get(key);
        // A missing key and a key mapped to null both give 0; a non-Number value would fail the
        // cast above.
        return val != null ? val.longValue() : 0;
    }

    /**
     * Aggregates server-wide stats from all player entries.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> aggregateServerStats(Collection<Map<String, Object>> allPlayerStats) {
        // Works on maps in the shape parseStatsJson returns and reads only their raw categories,
        // not the computed sections.
        Map<String, Object> result = new LinkedHashMap<>();
        // This is the number of entries in the collection; nothing here compares uuids, so each
        // map counts once.
        result.put("unique_players", allPlayerStats.size());

        long totalPlaytimeTicks = 0;
        Map<String, Long> distanceTotals = new LinkedHashMap<>();
        // stat key used to get all distance counters (in cm)
        String[] distanceKeys = {
            "walk_one_cm", "sprint_one_cm", "swim_one_cm", "fly_one_cm",
            "fall_one_cm", "climb_one_cm", "crouch_one_cm",
            "walk_on_water_one_cm", "walk_under_water_one_cm",
            "boat_one_cm", "minecart_one_cm", "horse_one_cm",
            "pig_one_cm", "strider_one_cm", "aviate_one_cm"
        };
        for (String key : distanceKeys) {
            // Every key is seeded with zero, so later lookups and the total_km sum cover all
            // fifteen modes even when no player has a custom category.
            distanceTotals.put(key, 0L);
        }

        long totalKills = 0;
        long totalPlayerKills = 0;
        long totalDeaths = 0;
        long totalDamageDealt = 0;
        long totalDamageTaken = 0;
        Map<String, Long> killedAggregated = new LinkedHashMap<>();
        Map<String, Long> minedAggregated = new LinkedHashMap<>();
        Map<String, Long> craftedAggregated = new LinkedHashMap<>();
        Map<String, Long> usedAggregated = new LinkedHashMap<>();
        Map<String, Long> brokenAggregated = new LinkedHashMap<>();
        Map<String, Long> interactionTotals = new LinkedHashMap<>();
        // Only six interaction counters are aggregated, fewer than the eleven in the per-player
        // section.
        String[] interactionKeys = {
            "open_chest", "interact_with_furnace", "interact_with_crafting_table",
            "sleep_in_bed", "talked_to_villager", "looted_stat"
        };
        for (String key : interactionKeys) {
            // Seeding with zero keeps interactionTotals.get from returning null further down.
            interactionTotals.put(key, 0L);
        }

        // Players without a custom category still contribute their other categories below.
        for (Map<String, Object> playerStats : allPlayerStats) {
            Map<String, Object> custom = (Map<String, Object>) playerStats.get("custom");
            if (custom != null) {
                totalPlaytimeTicks += getLong(custom, "play_time");
                for (String key : distanceKeys) {
                    // merge adds this player's value to the running total; missing stats add 0.
                    distanceTotals.merge(key, getLong(custom, key), Long::sum);
                }
                totalKills += getLong(custom, "mob_kills");
                totalPlayerKills += getLong(custom, "player_kills");
                totalDeaths += getLong(custom, "deaths");
                totalDamageDealt += getLong(custom, "damage_dealt");
                totalDamageTaken += getLong(custom, "damage_taken");
                for (String key : interactionKeys) {
                    interactionTotals.merge(key, getLong(custom, key), Long::sum);
                }
            }

            Map<String, Object> killed = (Map<String, Object>) playerStats.get("killed");
            if (killed != null) {
                for (Map.Entry<String, Object> entry : killed.entrySet()) {
                    // Sums counts per stripped name across players, for example zombie 3 from one
                    // player and 4 from another gives 7.
                    killedAggregated.merge(entry.getKey(), ((Number) entry.getValue()).longValue(), Long::sum);
                }
            }

            Map<String, Object> mined = (Map<String, Object>) playerStats.get("mined");
            if (mined != null) {
                for (Map.Entry<String, Object> entry : mined.entrySet()) {
                    minedAggregated.merge(entry.getKey(), ((Number) entry.getValue()).longValue(), Long::sum);
                }
            }

            Map<String, Object> crafted = (Map<String, Object>) playerStats.get("crafted");
            if (crafted != null) {
                for (Map.Entry<String, Object> entry : crafted.entrySet()) {
                    craftedAggregated.merge(entry.getKey(), ((Number) entry.getValue()).longValue(), Long::sum);
                }
            }

            Map<String, Object> used = (Map<String, Object>) playerStats.get("used");
            if (used != null) {
                for (Map.Entry<String, Object> entry : used.entrySet()) {
                    usedAggregated.merge(entry.getKey(), ((Number) entry.getValue()).longValue(), Long::sum);
                }
            }

            Map<String, Object> broken = (Map<String, Object>) playerStats.get("broken");
            if (broken != null) {
                for (Map.Entry<String, Object> entry : broken.entrySet()) {
                    brokenAggregated.merge(entry.getKey(), ((Number) entry.getValue()).longValue(), Long::sum);
                }
            }
        }

        // Build playtime section
        Map<String, Object> playtime = new LinkedHashMap<>();
        // Same one-decimal rounding as the per-player playtime_hours, applied to the summed ticks.
        double totalHours = Math.round(totalPlaytimeTicks / (double) TICKS_PER_HOUR * 10.0) / 10.0;
        playtime.put("total_hours", totalHours);
        playtime.put("total_formatted", StatsUtils.formatPlaytime(totalPlaytimeTicks));
        result.put("playtime", playtime);

        // Build distance section
        result.put("distance", buildAggregatedDistanceSection(distanceTotals));

        // Build combat section
        Map<String, Object> combat = new LinkedHashMap<>();
        // The server combat section gives damage only in the rounded /20 form. unique_mobs_killed
        // and top_mobs_killed are always present, as 0 and an empty list when nobody killed
        // anything.
        combat.put("total_kills", totalKills);
        combat.put("total_deaths", totalDeaths);
        combat.put("total_player_kills", totalPlayerKills);
        combat.put("damage_dealt_hearts", Math.round(totalDamageDealt / 20.0 * 10.0) / 10.0);
        combat.put("damage_taken_hearts", Math.round(totalDamageTaken / 20.0 * 10.0) / 10.0);
        combat.put("unique_mobs_killed", killedAggregated.size());
        combat.put("top_mobs_killed", extractTopNFromLongMap(killedAggregated, "mob", 5));
        result.put("combat", combat);

        // Build mining section
        Map<String, Object> mining = new LinkedHashMap<>();
        // Unlike the per-player mining section, no distinct block count is reported here.
        long totalBlocksMined = minedAggregated.values().stream().mapToLong(Long::longValue).sum();
        mining.put("total_blocks", totalBlocksMined);
        mining.put("top_blocks", extractTopNFromLongMap(minedAggregated, "block", 5));
        result.put("mining", mining);

        // Build crafting section
        Map<String, Object> crafting = new LinkedHashMap<>();
        long totalItemsCrafted = craftedAggregated.values().stream().mapToLong(Long::longValue).sum();
        crafting.put("total_items", totalItemsCrafted);
        crafting.put("top_items", extractTopNFromLongMap(craftedAggregated, "item", 5));
        result.put("items_crafted", crafting);

        // Build items used section
        Map<String, Object> itemsUsed = new LinkedHashMap<>();
        long totalItemsUsed = usedAggregated.values().stream().mapToLong(Long::longValue).sum();
        itemsUsed.put("total", totalItemsUsed);
        itemsUsed.put("top_items", extractTopNFromLongMap(usedAggregated, "item", 5));
        result.put("items_used", itemsUsed);

        // Build tools broken section
        Map<String, Object> toolsBroken = new LinkedHashMap<>();
        long totalToolsBroken = brokenAggregated.values().stream().mapToLong(Long::longValue).sum();
        toolsBroken.put("total", totalToolsBroken);
        toolsBroken.put("top_items", extractTopNFromLongMap(brokenAggregated, "item", 5));
        result.put("tools_broken", toolsBroken);

        // Build interactions section
        Map<String, Object> interactions = new LinkedHashMap<>();
        // Each value comes from a key seeded with zero above, so none of these six entries is
        // null.
        interactions.put("chests_opened", interactionTotals.get("open_chest"));
        interactions.put("furnaces_used", interactionTotals.get("interact_with_furnace"));
        interactions.put("crafting_tables_used", interactionTotals.get("interact_with_crafting_table"));
        interactions.put("beds_slept_in", interactionTotals.get("sleep_in_bed"));
        interactions.put("villagers_talked_to", interactionTotals.get("talked_to_villager"));
        interactions.put("containers_looted", interactionTotals.get("looted_stat"));
        result.put("interactions", interactions);

        return result;
    }

    /**
     * The rows are reversed from the per-player table: {raw stat key, output key}.
     */
    private static Map<String, Object> buildAggregatedDistanceSection(Map<String, Long> distanceTotals) {
        Map<String, Object> distance = new LinkedHashMap<>();
        String[][] mappings = {
            {"walk_one_cm", "walking_km"},
            {"sprint_one_cm", "sprinting_km"},
            {"swim_one_cm", "swimming_km"},
            {"fly_one_cm", "flying_km"},
            {"fall_one_cm", "falling_km"},
            {"climb_one_cm", "climbing_km"},
            {"crouch_one_cm", "crouching_km"},
            {"walk_on_water_one_cm", "walking_on_water_km"},
            {"walk_under_water_one_cm", "walking_underwater_km"},
            {"boat_one_cm", "boating_km"},
            {"minecart_one_cm", "minecart_km"},
            {"horse_one_cm", "horse_km"},
            {"pig_one_cm", "pig_km"},
            {"strider_one_cm", "strider_km"},
            {"aviate_one_cm", "elytra_km"}
        };

        // Sums all values in distanceTotals, which holds only the fifteen seeded keys, and places
        // total_km first.
        long totalCm = distanceTotals.values().stream().mapToLong(Long::longValue).sum();
        distance.put("total_km", cmToKm(totalCm));

        for (String[] mapping : mappings) {
            String rawKey = mapping[0];
            String outputKey = mapping[1];
            // Zero totals are skipped, as in the per-player section, so only modes someone used
            // appear.
            long cm = distanceTotals.getOrDefault(rawKey, 0L);
            if (cm > 0) {
                distance.put(outputKey, cmToKm(cm));
            }
        }

        return distance;
    }

    private static List<Map<String, Object>> extractTopNFromLongMap(
            Map<String, Long> source, String keyName, int limit) {
        // Same ordering and output shape as extractTopN, but for Long values. Ties keep the order
        // in which a key first appeared across players.
        return source.entrySet().stream()
            .sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
            .limit(limit)
            .map(entry -> {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put(keyName, entry.getKey());
                item.put("count", entry.getValue());
                return item;
            })
            .collect(Collectors.toList());
    }
}
