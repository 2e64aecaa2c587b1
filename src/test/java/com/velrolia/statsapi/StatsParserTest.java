/*
 * Checks StatsParser.parseStatsJson on a small stats file: namespace stripping and filtering, then
 * the derived play time, distance, combat, mining and interaction sections, and that text without
 * a stats object gives null.
 */
package com.velrolia.statsapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StatsParserTest {

    @Test
    @SuppressWarnings("unchecked")
    void stripsNamespacesSkipsAirAndTextAndComputesSections() {
        Map<String, Object> stats = StatsParser.parseStatsJson("{\"stats\":{"
            + "\"minecraft:custom\":{\"minecraft:play_time\":90000,\"minecraft:walk_one_cm\":123456,"
            + "\"minecraft:fly_one_cm\":0,\"minecraft:mob_kills\":\"many\",\"minecraft:damage_dealt\":55},"
            + "\"minecraft:mined\":{\"minecraft:air\":5,\"minecraft:stone\":2,\"minecraft:dirt\":7},"
            + "\"minecraft:killed\":{\"minecraft:zombie\":3}}}", "u", "Alice");

        Map<String, Object> custom = (Map<String, Object>) stats.get("custom");
        assertEquals(90000L, custom.get("play_time"));
        // mob_kills holds text and is dropped, so the key is absent rather than zero.
        assertFalse(custom.containsKey("mob_kills"));
        // minecraft: prefixes are stripped, and air is left out of mined.
        assertEquals(Map.of("stone", 2L, "dirt", 7L), stats.get("mined"));

        // 90000 ticks at 20 per second are 4500 seconds, which is 1 hour and 15 minutes.
        assertEquals("1h 15m", stats.get("playtime_formatted"));
        // 90000 / 72000 = 1.25 hours, given to one decimal as 1.3.
        assertEquals(1.3, stats.get("playtime_hours"));
        // 123456 cm is 1.23456 km, given to two decimals as 1.23, and fly_one_cm of 0 adds nothing
        // to the total.
        assertEquals(Map.of("total_km", 1.23, "walking_km", 1.23), stats.get("distance"));
        Map<String, Object> combat = (Map<String, Object>) stats.get("combat");
        // With mob_kills dropped, kills is 0.
        assertEquals(0L, combat.get("kills"));
        // 55 divided by 20 gives 2.75, shown to one decimal as 2.8.
        assertEquals(2.8, combat.get("damage_dealt_hearts"));
        assertEquals(List.of(Map.of("mob", "zombie", "count", 3L)), combat.get("top_mobs_killed"));
        Map<String, Object> mining = (Map<String, Object>) stats.get("mining");
        // Stone 2 plus dirt 7; the 5 air are excluded.
        assertEquals(9L, mining.get("total_blocks"));
        // dirt leads the top list because it has the higher count.
        assertEquals("dirt", ((List<Map<String, Object>>) mining.get("top_blocks")).get(0).get("block"));
        // Sections hold 0 for stats absent from the file.
        assertEquals(0L, ((Map<String, Object>) stats.get("interactions")).get("chests_opened"));
    }

    @Test
    void givesNullWithoutAStatsObject() {
        // No stats key, a top-level array and truncated JSON all give null.
        assertNull(StatsParser.parseStatsJson("{\"DataVersion\":3955}", "u", "Alice"));
        assertNull(StatsParser.parseStatsJson("[1]", "u", "Alice"));
        assertNull(StatsParser.parseStatsJson("{\"stats\":", "u", "Alice"));
    }
}
