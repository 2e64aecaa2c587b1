package com.velrolia.statsapi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * A stand-in server over a server folder this helper writes (three players: Alice and Bob in the
 * profile cache, Carol only in a stats file), started through the launcher's steps, on 127.0.0.1 and
 * a free port.
 */
final class TestServer implements AutoCloseable {
    /**
     * Alice has the most play time and the only advancements with display data and partial
     * progress, while Bob and Carol tie on mob kills.
     */
    static final String ALICE = "11111111-2222-3333-4444-555555555555";
    static final String BOB = "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee";
    static final String CAROL = "cccccccc-0000-0000-0000-000000000003";

    /**
     * Visible to tests so they can read the files the mod writes into the world.
     */
    final Path world;
    private final Path dir;
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Chosen once in the constructor and kept across restarts, so the API comes back on the same
     * address.
     */
    private int port;
    private MinecraftServer server;
    /**
     * Kept so that close can unregister it from the event bus.
     */
    private StatsApiMod mod;

    /** Each config line goes into the [server] section, after bindAddress and httpPort. */
    TestServer(Path dir, String... config) throws IOException {
        this.dir = dir;
        this.world = dir.resolve("world");
        // The stats, advancements and serverconfig folders must exist before files are written
        // into them.
        Files.createDirectories(world.resolve("stats"));
        Files.createDirectories(world.resolve("advancements"));
        Files.createDirectories(world.resolve("serverconfig"));
        // This datapack path gives the advancement id mymod:story/first.
        Path pack = world.resolve("datapacks/pack/data/mymod/advancement/story");
        Files.createDirectories(pack);
        // Binding port 0 lets the system pick a free port, and the socket is closed at once so the
        // server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The motd becomes the API's serverName, and max-players becomes its max.
        Files.writeString(dir.resolve("server.properties"), "motd=Test Server\nmax-players=7\n");
        // Carol is left out, so her name is reported as Unknown.
        Files.writeString(dir.resolve("usercache.json"),
            "[{\"name\":\"Alice\",\"uuid\":\"" + ALICE + "\"},{\"name\":\"Bob\",\"uuid\":\"" + BOB + "\"}]");
        // Alice has 144000 play-time ticks, 250000 cm walked, 7 kills and 2 deaths, and has mined
        // 50 stone, 10 dirt and 3 air.
        Files.writeString(world.resolve("stats/" + ALICE + ".json"), "{\"stats\":{\"minecraft:custom\":{"
            + "\"minecraft:play_time\":144000,\"minecraft:walk_one_cm\":250000,\"minecraft:mob_kills\":7,"
            + "\"minecraft:deaths\":2},\"minecraft:mined\":{\"minecraft:stone\":50,\"minecraft:dirt\":10,"
            + "\"minecraft:air\":3}},\"DataVersion\":3955}");
        Files.writeString(world.resolve("stats/" + BOB + ".json"), "{\"stats\":{\"minecraft:custom\":{"
            + "\"minecraft:play_time\":72000,\"minecraft:walk_one_cm\":1000,\"minecraft:mob_kills\":9}},\"DataVersion\":3955}");
        Files.writeString(world.resolve("stats/" + CAROL + ".json"), "{\"stats\":{\"minecraft:custom\":{"
            + "\"minecraft:play_time\":36000,\"minecraft:mob_kills\":9}},\"DataVersion\":3955}");
        // Alice's file holds a recipe, a root, a done vanilla entry, an unfinished entry and a
        // done modded entry, so two count as completed.
        Files.writeString(world.resolve("advancements/" + ALICE + ".json"), "{"
            + "\"minecraft:recipes/decorations/crafting_table\":{\"criteria\":{\"has_log\":\"2025-08-05 16:55:39 +0300\"},\"done\":true},"
            + "\"minecraft:story/root\":{\"criteria\":{\"crafting_table\":\"2025-08-05 16:55:39 +0300\"},\"done\":true},"
            + "\"minecraft:story/mine_stone\":{\"criteria\":{\"get_stone\":\"2025-08-05 16:55:39 +0300\"},\"done\":true},"
            + "\"minecraft:story/smelt_iron\":{\"criteria\":{\"iron\":\"2025-08-06 10:00:00 +0000\"},\"done\":false},"
            + "\"mymod:story/first\":{\"criteria\":{\"a\":\"2025-08-06 10:00:00 +0000\"},\"done\":true},"
            + "\"DataVersion\":3955}");
        Files.writeString(world.resolve("advancements/" + BOB + ".json"),
            "{\"minecraft:story/mine_stone\":{\"criteria\":{\"get_stone\":\"2025-08-07 12:00:00 +0000\"},\"done\":true}}");
        Files.writeString(pack.resolve("first.json"), "{\"display\":{\"title\":\"First Steps\","
            + "\"description\":{\"text\":\"Do the first thing\"},\"icon\":{\"id\":\"minecraft:stone\"},\"frame\":\"goal\"},\"criteria\":{}}");
        // bindAddress and httpPort come first, and the extra lines follow inside the same [server]
        // section.
        Files.writeString(world.resolve("serverconfig/statsapi-server.toml"),
            "[server]\nbindAddress = \"127.0.0.1\"\nhttpPort = " + port + "\n" + String.join("\n", config) + "\n");
    }

    /** Creates the server, loads the mod and its config, and posts ServerStartedEvent on the server thread. */
    TestServer start() throws IOException {
        server = new MinecraftServer(dir);
        // Main.loadMod returns the mod instance, which close needs.
        mod = Main.loadMod(server);
        // Posting ServerStartedEvent is what opens the API and reads advancement display data, as
        // the tests rely on.
        Main.post(server, new ServerStartedEvent(server));
        return this;
    }

    /** Stops this server and starts a new one over the same folder. */
    TestServer restart() throws IOException {
        // The port and folder stay the same, so the new run reads what the stop saved.
        close();
        return start();
    }

    void command(String line) {
        Main.command(server, line);
    }

    HttpResponse<String> request(String method, String path) throws Exception {
        // No body is sent for any method, which suits GET and the OPTIONS preflight.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .method(method, HttpRequest.BodyPublishers.noBody()).build();
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }

    int status(String path) throws Exception {
        return request("GET", path).statusCode();
    }

    /** GETs the path, expecting 200 and a JSON object. */
    JsonObject get(String path) throws Exception {
        HttpResponse<String> response = request("GET", path);
        // A non-200 answer fails the test with its path, status and body.
        if (response.statusCode() != 200) {
            throw new AssertionError(path + " answered " + response.statusCode() + ": " + response.body());
        }
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /** The entry of a /players answer with that UUID. */
    static JsonObject player(JsonObject players, String uuid) {
        // A linear search over the players array; a missing UUID fails the test.
        for (var entry : players.getAsJsonArray("players")) {
            if (entry.getAsJsonObject().get("uuid").getAsString().equals(uuid)) {
                return entry.getAsJsonObject();
            }
        }
        throw new AssertionError(uuid + " not in " + players);
    }

    /** Stops the server as the launcher's "stop" does, and takes the mod off the game bus for the next test. */
    @Override
    public void close() {
        // The stop command runs the mod's stop handling, which saves sessions and closes the
        // listener.
        Main.command(server, "stop");
        // Without this step, the mod from this run would still receive events in the next test's
        // server.
        NeoForge.EVENT_BUS.unregister(mod);
    }

    /** Collects what is logged from now on. */
    static StringWriter captureLog() {
        StringWriter log = new StringWriter();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // A unique name built from nanoTime keeps the appenders of separate calls apart.
        WriterAppender appender = WriterAppender.newBuilder().setName("test-" + System.nanoTime())
            .setTarget(log).setLayout(PatternLayout.createDefaultLayout()).build();
        appender.start();
        // Added to the root logger, so messages from every logger, including the mod's, are
        // written to the returned writer.
        context.getConfiguration().getRootLogger().addAppender(appender, null, null);
        // updateLoggers makes the new appender take effect on existing loggers.
        context.updateLoggers();
        return log;
    }
}
