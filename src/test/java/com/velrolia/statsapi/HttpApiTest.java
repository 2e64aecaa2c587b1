/*
 * Starts a TestServer over a freshly written folder for each test and checks each HTTP endpoint's
 * JSON against the three players in the fixture. The checks cover the listing, health, player
 * summaries and server totals, single-player stats with ranks and advancements, leaderboards, the
 * debug report, error statuses, CORS headers and response caching. Config lines passed to
 * TestServer switch caching, the debug endpoint and request logging per test. Join commands make a
 * player online before the requests that should see it.
 */
package com.velrolia.statsapi;

import static com.velrolia.statsapi.TestServer.ALICE;
import static com.velrolia.statsapi.TestServer.BOB;
import static com.velrolia.statsapi.TestServer.CAROL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.StringWriter;
import java.net.http.HttpHeaders;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The endpoints, through StatsApiMod as the launcher joins it. */
class HttpApiTest {
    /**
     * JUnit gives each test its own empty folder, so fixtures and saved sessions never carry over
     * between tests.
     */
    @TempDir
    Path dir;

    @Test
    void rootListsTheEndpoints() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            String endpoints = server.get("/").getAsJsonArray("endpoints").toString();
            assertTrue(endpoints.contains("\"/stats/{uuid}\"") && endpoints.contains("\"/leaderboard\""));
            // /debug is listed only when debugEndpointEnabled is set, as the debug test shows.
            assertFalse(endpoints.contains("\"/debug\""));
        }
    }

    @Test
    void healthGivesStatusMotdAndVersion() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            JsonObject health = server.get("/health");
            assertEquals("ok", health.get("status").getAsString());
            // serverName comes from the motd line that TestServer writes to server.properties.
            assertEquals("Test Server", health.get("serverName").getAsString());
            assertEquals("1.21.1", health.get("version").getAsString());
            assertTrue(health.get("timestamp").getAsLong() > 0);
        }
    }

    @Test
    void playersListsNamesSessionsAndLivePositions() throws Exception {
        // Caching is off so that each of the repeated /players requests below reaches the stats
        // folder instead of a cached answer.
        try (TestServer server = new TestServer(dir, "cacheEnabled = false").start()) {
            server.command("join Alice " + ALICE + " -7.6 65 100");
            JsonObject online = server.get("/players?filter=online");
            assertEquals(1, online.get("total").getAsInt());
            // max is the max-players value from server.properties.
            assertEquals(7, online.get("max").getAsInt());
            JsonObject alice = online.getAsJsonArray("players").get(0).getAsJsonObject();
            assertEquals("Alice", alice.get("name").getAsString());
            // Positions are rounded to whole blocks: -7.6 gives -8.
            assertEquals(-8, alice.getAsJsonObject("position").get("x").getAsInt());
            // The join command gave no dimension, so the overworld is reported.
            assertEquals("minecraft:overworld", alice.getAsJsonObject("position").get("dimension").getAsString());

            JsonObject all = server.get("/players");
            // Carol is counted although she has only a stats file and no entry in usercache.json.
            assertEquals(3, all.get("total").getAsInt());
            assertEquals(1, all.get("online").getAsInt());
            JsonObject offline = server.get("/players?filter=offline");
            assertEquals("Bob", TestServer.player(offline, BOB).get("name").getAsString());
            // A player missing from usercache.json gets the name Unknown.
            assertEquals("Unknown", TestServer.player(offline, CAROL).get("name").getAsString());

            // Each listing of the stats folder is closed again.
            int open = new File("/proc/self/fd").list().length;
            for (int i = 0; i < 30; i++) {
                server.get("/players");
            }
            // A descriptor left open by each listing would add 30, so the bound fails on that
            // while leaving room for unrelated descriptors.
            assertTrue(new File("/proc/self/fd").list().length < open + 30);
        }
    }

    @Test
    void statsGivesEverySummaryWithSessionsAndAdvancementCounts() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            JsonObject stats = server.get("/stats");
            assertEquals(3, stats.get("playerCount").getAsInt());
            JsonObject alice = stats.getAsJsonObject("players").getAsJsonObject(ALICE);
            // 144000 ticks at 20 per second are 7200 seconds, which is two hours.
            assertEquals("2h 0m", alice.get("playtime_formatted").getAsString());
            // 50 stone plus 10 dirt; the 3 air are not counted.
            assertEquals(60, alice.getAsJsonObject("mining").get("total_blocks").getAsInt());
            // Summaries leave out the raw custom and mined maps.
            assertFalse(alice.has("custom") || alice.has("mined"));
            // Nobody joined in this test, so Alice is offline.
            assertFalse(alice.get("online").getAsBoolean());
            // Recipe, root and unfinished advancements are not counted.
            assertEquals(2, alice.get("advancements_completed").getAsInt());
            // Carol has no advancements file, which gives zero rather than an error.
            assertEquals(0, stats.getAsJsonObject("players").getAsJsonObject(CAROL).get("advancements_completed").getAsInt());
        }
    }

    @Test
    void serverStatsAddsUpAllPlayers() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            JsonObject totals = server.get("/stats/server");
            assertEquals(3, totals.get("unique_players").getAsInt());
            // Play time of 144000 + 72000 + 36000 = 252000 ticks, divided by 72000 ticks an hour,
            // is 3.5 hours.
            assertEquals(3.5, totals.getAsJsonObject("playtime").get("total_hours").getAsDouble());
            // 250000 + 1000 = 251000 cm walked, which is 2.51 km.
            assertEquals(2.51, totals.getAsJsonObject("distance").get("total_km").getAsDouble());
            // Mob kills of 7 + 9 + 9.
            assertEquals(25, totals.getAsJsonObject("combat").get("total_kills").getAsInt());
            assertEquals(60, totals.getAsJsonObject("mining").get("total_blocks").getAsInt());
            JsonObject advancements = totals.getAsJsonObject("advancements");
            // Alice's two plus Bob's mine_stone make 3; the unique count takes each id once, so
            // mine_stone and mymod:story/first give 2.
            assertEquals(3, advancements.get("total_completed").getAsInt());
            assertEquals(2, advancements.get("unique_completed").getAsInt());
            // The minecraft namespace holds mine_stone twice, one distinct id, and
            // mymod:story/first is the one modded completion.
            assertEquals(2, advancements.getAsJsonObject("vanilla").get("total_completed").getAsInt());
            assertEquals(1, advancements.getAsJsonObject("vanilla").get("unique_completed").getAsInt());
            assertEquals(1, advancements.getAsJsonObject("modded").get("total_completed").getAsInt());
        }
    }

    @Test
    void singlePlayerGivesFullStatsRanksAndAdvancements() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            JsonObject alice = server.get("/stats/" + ALICE + "?include_ranks=true&include_partial=true");
            assertEquals("Alice", alice.get("name").getAsString());
            // The full answer keeps the raw custom stats, here centimetres walked, as stored.
            assertEquals(250000, alice.getAsJsonObject("custom").get("walk_one_cm").getAsInt());
            // Bob and Carol tie at 9 kills, so Alice's 7 ranks third.
            JsonObject ranks = alice.getAsJsonObject("ranks");
            // Alice has the most play time.
            assertEquals(1, ranks.getAsJsonObject("play_time").get("rank").getAsInt());
            assertEquals(3, ranks.getAsJsonObject("mob_kills").get("rank").getAsInt());
            assertEquals(3, ranks.getAsJsonObject("mob_kills").get("total").getAsInt());
            // Carol shares first place with Bob, so tied players get the same rank.
            assertEquals(1, server.get("/stats/" + CAROL + "?include_ranks=true").getAsJsonObject("ranks")
                .getAsJsonObject("mob_kills").get("rank").getAsInt());

            JsonObject categories = alice.getAsJsonObject("advancements").getAsJsonObject("categories");
            // Only minecraft:story and mymod:story appear, because the recipe and root entries
            // give no category.
            assertEquals(2, categories.size());
            JsonArray story = categories.getAsJsonObject("minecraft:story").getAsJsonArray("list");
            // mine_stone comes first, and smelt_iron follows with progress because include_partial
            // is set.
            assertEquals("minecraft:story/mine_stone", story.get(0).getAsJsonObject().get("id").getAsString());
            assertEquals(1, story.get(1).getAsJsonObject().getAsJsonObject("progress").get("completed_criteria").getAsInt());
            JsonObject first = categories.getAsJsonObject("mymod:story").getAsJsonArray("list").get(0).getAsJsonObject();
            assertEquals("Do the first thing", first.get("description").getAsString());
            assertEquals("minecraft:stone", first.get("icon").getAsString());
            assertEquals("goal", first.get("frame").getAsString());

            // include_advancements=false drops the advancements key altogether.
            assertFalse(server.get("/stats/" + BOB + "?include_advancements=false").has("advancements"));
        }
    }

    @Test
    void singlePlayerTakesTheUuidWithoutDashes() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            server.command("join Alice " + ALICE + " 0 64 0");
            for (String query : new String[] {"", "?include_ranks=true"}) {
                // The undashed upper-case form is accepted and answered with the dashed lower-case
                // UUID, on both the plain and the ranked request.
                JsonObject alice = server.get("/stats/" + ALICE.replace("-", "").toUpperCase() + query);
                assertEquals(ALICE, alice.get("uuid").getAsString());
                assertTrue(alice.get("online").getAsBoolean());
            }
        }
    }

    @Test
    void leaderboardRanksAndFormatsValues() throws Exception {
        try (TestServer server = new TestServer(dir, "debugEndpointEnabled = true").start()) {
            // limit cuts the ranked list; Bob's 72000 ticks come second as 1h 0m.
            JsonArray entries = server.get("/leaderboard?stat=play_time&limit=2").getAsJsonArray("entries");
            assertEquals(2, entries.size());
            assertEquals("Alice", entries.get(0).getAsJsonObject().get("name").getAsString());
            assertEquals("2h 0m", entries.get(0).getAsJsonObject().get("formatted").getAsString());
            assertEquals("1h 0m", entries.get(1).getAsJsonObject().get("formatted").getAsString());

            JsonObject walking = server.get("/leaderboard?stat=walking_distance").getAsJsonArray("entries").get(0).getAsJsonObject();
            // value stays in raw centimetres, while formatted shows 250000 cm as 2.5km.
            assertEquals(250000, walking.get("value").getAsLong());
            assertEquals("2.5km", walking.get("formatted").getAsString());

            // A limit past maxLeaderboardLimit is clamped to it.
            assertEquals(3, server.get("/leaderboard?stat=deaths&limit=5000").getAsJsonArray("entries").size());
            // Only Alice has a deaths stat, yet all three players are listed, and the answer is
            // cached under the clamped limit of 100, not 5000.
            assertTrue(server.get("/debug").getAsJsonObject("cache").getAsJsonObject("entries")
                .has("/leaderboard?stat=deaths&limit=100"));
        }
    }

    @Test
    void debugReportsUptimeConfigCacheEntriesAndPlayers() throws Exception {
        try (TestServer server = new TestServer(dir, "debugEndpointEnabled = true").start()) {
            // With debugEndpointEnabled set, the root listing includes /debug.
            assertTrue(server.get("/").getAsJsonArray("endpoints").toString().contains("\"/debug\""));
            server.command("join Alice " + ALICE + " 0 64 0");
            server.get("/players");
            server.get("/stats");
            server.get("/stats/" + ALICE + "?include_ranks=true");

            JsonObject debug = server.get("/debug");
            assertEquals("1.2.1", debug.getAsJsonObject("statsApi").get("version").getAsString());
            // httpPort is the free port TestServer picked.
            assertTrue(debug.getAsJsonObject("config").get("httpPort").getAsInt() >= 1024);
            JsonObject entries = debug.getAsJsonObject("cache").getAsJsonObject("entries");
            // Only these three answers are entries: neither the root listing nor /debug appears,
            // and the ranked single-player request is keyed by its path plus :ranks.
            assertEquals(3, entries.size(), entries.toString());
            assertTrue(entries.has("/players") && entries.has("/stats") && entries.has("/stats/" + ALICE + ":ranks"));
            // 4 is the default threadPoolSize.
            assertEquals(4, debug.getAsJsonObject("threadPool").get("poolSize").getAsInt());
            assertEquals(1, debug.getAsJsonObject("players").get("online").getAsInt());
        }
    }

    @Test
    void errorAnswers() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            // An unknown filter or stat, a non-numeric limit and a limit below one give 400, while
            // a limit above the maximum is clamped instead.
            assertEquals(400, server.status("/players?filter=everyone"));
            assertEquals(400, server.status("/leaderboard?stat=height"));
            assertEquals(400, server.status("/leaderboard?limit=ten"));
            assertEquals(400, server.status("/leaderboard?limit=0"));
            assertEquals(400, server.status("/leaderboard?limit=-5"));
            assertEquals(404, server.status("/nope"));
            // A malformed UUID gives 404, the same as a well-formed one that has no stats file.
            assertEquals(404, server.status("/stats/nope"));
            assertEquals(404, server.status("/stats/" + ALICE.replace('1', '9')));
            // /debug answers 404 while debugEndpointEnabled is off.
            assertEquals(404, server.status("/debug"));
        }
    }

    @Test
    void corsAndCachingAcrossEndpoints() throws Exception {
        // Logging is captured before the server starts, so the request and cache lines of this
        // test are collected.
        StringWriter log = TestServer.captureLog();
        try (TestServer server = new TestServer(dir, "corsAllowedOrigins = \"https://example.org\"", "requestLogging = true").start()) {
            var preflight = server.request("OPTIONS", "/stats");
            // A preflight gets 204 with the configured origin and fixed lists of methods and
            // headers.
            assertEquals(204, preflight.statusCode());
            HttpHeaders headers = preflight.headers();
            assertEquals("https://example.org", headers.firstValue("Access-Control-Allow-Origin").orElse(null));
            assertEquals("GET, OPTIONS", headers.firstValue("Access-Control-Allow-Methods").orElse(null));
            assertEquals("Content-Type", headers.firstValue("Access-Control-Allow-Headers").orElse(null));
            // Error answers carry the CORS origin as well.
            assertEquals("https://example.org",
                server.request("GET", "/nope").headers().firstValue("Access-Control-Allow-Origin").orElse(null));

            long first = server.get("/health").get("timestamp").getAsLong();
            Thread.sleep(5);
            // The second /health within the cache lifetime gives the same timestamp, so it came
            // from the cache.
            assertEquals(first, server.get("/health").get("timestamp").getAsLong());
            assertTrue(log.toString().contains("GET /health -> 200"));
            // The log marks the first request as a cache miss and the second as a hit.
            assertTrue(log.toString().contains("[cache miss]") && log.toString().contains("[cache hit]"));
        }
    }

    @Test
    void nothingIsCachedWhenCachingIsOff() throws Exception {
        StringWriter log = TestServer.captureLog();
        try (TestServer server = new TestServer(dir, "cacheEnabled = false", "requestLogging = true",
                "debugEndpointEnabled = true").start()) {
            long first = server.get("/health").get("timestamp").getAsLong();
            Thread.sleep(5);
            // With caching off, each /health is built afresh, so the timestamps differ after the 5
            // ms pause.
            assertNotEquals(first, server.get("/health").get("timestamp").getAsLong());
            assertFalse(server.get("/debug").getAsJsonObject("cache").get("enabled").getAsBoolean());
            assertTrue(log.toString().contains("GET /health -> 200"));
            // No cache marker is logged when caching is off, though the request line still is.
            assertFalse(log.toString().contains("[cache"));
        }
    }
}
