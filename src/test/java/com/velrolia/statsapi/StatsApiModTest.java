/*
 * Drives StatsApiMod through its lifecycle by way of TestServer. The config file is loaded and its
 * values applied, and the HTTP listener opens only on a dedicated server. Posting
 * ServerStartedEvent loads advancement display data, and joins and leaves are recorded and saved
 * to statsapi_sessions.json. Stopping saves open sessions and closes the listener.
 * FMLEnvironment.dist and the StatsAPI logger level are shared by the whole process, so the tests
 * that change them set them back afterwards.
 */
package com.velrolia.statsapi;

import static com.velrolia.statsapi.TestServer.ALICE;
import static com.velrolia.statsapi.TestServer.BOB;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** Load, configure, start, session tracking and stop, through StatsApiMod as the launcher joins it. */
class StatsApiModTest {
    @TempDir
    Path dir;

    @Test
    void loadRegistersConfigAndListensOnlyOnDedicatedServer() throws Exception {
        try (TestServer server = new TestServer(dir, "threadPoolSize = 3").start()) {
            // After loading, Config.SERVER holds the file's values, here threadPoolSize = 3.
            assertEquals(3, Config.SERVER.threadPoolSize.get());
            assertEquals("ok", server.get("/health").get("status").getAsString());
        }

        // dist is a static field; on the client nothing listens, so the request is refused.
        FMLEnvironment.dist = Dist.CLIENT;
        try (TestServer server = new TestServer(dir.resolve("client")).start()) {
            assertThrows(ConnectException.class, () -> server.status("/health"));
        } finally {
            // Restored in finally so the tests that follow run as a dedicated server.
            FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        }
    }

    @Test
    void configValuesTakeEffect() throws Exception {
        try (TestServer server = new TestServer(dir, "corsAllowedOrigins = \"https://example.org\"",
                "logLevel = \"DEBUG\"", "debugEndpointEnabled = true", "statsCacheTtlSeconds = 120").start()) {
            assertEquals("https://example.org",
                server.request("GET", "/health").headers().firstValue("Access-Control-Allow-Origin").orElse(null));
            assertEquals(120, Config.SERVER.statsCacheTtlSeconds.get());
            // logLevel = "DEBUG" switches the StatsAPI logger to debug.
            assertTrue(LoggerFactory.getLogger("StatsAPI").isDebugEnabled());
        }
        // The next start with the default level sets it back.
        try (TestServer server = new TestServer(dir.resolve("again")).start()) {
            assertFalse(LoggerFactory.getLogger("StatsAPI").isDebugEnabled());
        }
    }

    @Test
    void outOfRangeOrRejectedConfigValuesKeepTheirDefaults() throws Exception {
        Path file = dir.resolve("statsapi-server.toml");
        // Each value is outside what the config accepts, or malformed in bindAddress, or
        // lower-case in logLevel; the exception is realtimeCacheTtlSeconds = 300, which is kept.
        Files.writeString(file, "[server]\nhttpPort = 80\nbindAddress = \"[::1\"\nthreadPoolSize = 33\n"
            + "shutdownTimeoutSeconds = 0\nmaxLeaderboardLimit = 1001\nrealtimeCacheTtlSeconds = 300\n"
            + "statsCacheTtlSeconds = 3601\nlogLevel = \"debug\"\n");
        // Loads the spec straight from the file without a server, so only the config's own rules
        // apply.
        Config.SPEC.load(file);
        assertEquals(25580, Config.SERVER.httpPort.get());
        assertEquals("0.0.0.0", Config.SERVER.bindAddress.get());
        assertEquals(4, Config.SERVER.threadPoolSize.get());
        assertEquals(2, Config.SERVER.shutdownTimeoutSeconds.get());
        assertEquals(100, Config.SERVER.maxLeaderboardLimit.get());
        assertEquals(300, Config.SERVER.realtimeCacheTtlSeconds.get());
        assertEquals(60, Config.SERVER.statsCacheTtlSeconds.get());
        assertEquals("INFO", Config.SERVER.logLevel.get());
    }

    @Test
    void serverStartOpensTheApiWithAdvancementMetadata() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            // The title comes from the datapack file, which is read when ServerStartedEvent is
            // posted.
            JsonObject first = server.get("/stats/" + ALICE).getAsJsonObject("advancements")
                .getAsJsonObject("categories").getAsJsonObject("mymod:story").getAsJsonArray("list").get(0).getAsJsonObject();
            assertEquals("First Steps", first.get("title").getAsString());
        }
    }

    @Test
    void sessionsAreTrackedSavedAndLoadedAgain() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            // The join gives a fractional position and a dimension other than the overworld.
            server.command("join Alice " + ALICE + " 12.6 64 -3.5 minecraft:the_nether");
            JsonObject alice = TestServer.player(server.get("/players"), ALICE);
            assertTrue(alice.get("online").getAsBoolean());
            // 12.6 rounds to 13 in the live position.
            assertEquals(13, alice.getAsJsonObject("position").get("x").getAsInt());
            // A short pause so that the session lasts more than zero milliseconds.
            Thread.sleep(5);
            server.command("leave Alice");

            // The restart builds a new server over the same folder, so sessions are read back from
            // the file saved on stop.
            server.restart();
            JsonObject players = server.get("/players?filter=offline");
            JsonObject reloaded = TestServer.player(players, ALICE);
            assertFalse(reloaded.get("online").getAsBoolean());
            assertTrue(reloaded.get("lastSeen").getAsLong() >= reloaded.get("firstSeen").getAsLong());
            assertTrue(reloaded.get("lastSessionDurationMs").getAsLong() > 0);
            JsonObject position = reloaded.getAsJsonObject("lastPosition");
            // A half rounds up, so the saved z of -3.5 is reported as -3.
            assertEquals(-3, position.get("z").getAsInt());
            assertEquals("minecraft:the_nether", position.get("dimension").getAsString());

            // Bob was never tracked: his stats file's time stands in.
            JsonObject bob = TestServer.player(players, BOB);
            assertEquals("file_mtime", bob.get("lastSeenSource").getAsString());
            // lastSeen equals the stats file's modification time in milliseconds.
            assertEquals(Files.getLastModifiedTime(server.world.resolve("stats/" + BOB + ".json")).toMillis(),
                bob.get("lastSeen").getAsLong());
        }
    }

    @Test
    void stopCapturesPositionsClosesSessionsAndStopsTheApi() throws Exception {
        // Not in try-with-resources, because the saved file and the closed port are checked after
        // close.
        TestServer server = new TestServer(dir).start();
        server.command("join Alice " + ALICE + " 1.5 70 2");
        // Alice is still online when the server stops.
        server.close();

        JsonObject saved = JsonParser.parseString(Files.readString(server.world.resolve("statsapi_sessions.json")))
            .getAsJsonObject().getAsJsonObject(ALICE);
        assertTrue(saved.get("lastSeen").getAsLong() > 0);
        // loginTime 0 marks the session as closed by the stop.
        assertEquals(0, saved.get("loginTime").getAsLong());
        // The saved file keeps the exact 1.5 rather than a rounded block.
        assertEquals(1.5, saved.get("lastX").getAsDouble());
        assertEquals("minecraft:overworld", saved.get("lastDimension").getAsString());
        // After the stop, the API port no longer accepts connections.
        assertThrows(ConnectException.class, () -> server.status("/health"));
    }
}
