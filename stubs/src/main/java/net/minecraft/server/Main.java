// Stand-in launcher for the Minecraft 1.21.1 dedicated server with NeoForge 21.1, not the real one: it
// does the host's part for the Stats API mod and no more, in a NeoForge dedicated server's order.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.velrolia.statsapi.StatsApiMod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage: Main <server folder>. Console commands on standard input:
 * {@code join <name> <uuid> <x> <y> <z> [dimension]}, {@code leave <name>}, {@code stop}.
 */
public class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

    public static void main(String[] args) throws IOException {
        // Takes the server folder as its first argument, where Minecraft's server uses the working
        // folder by default.
        MinecraftServer server = new MinecraftServer(Path.of(args[0]));
        loadMod(server);
        // Only ServerStartedEvent is posted; NeoForge also posts ServerAboutToStartEvent and
        // ServerStartingEvent before it.
        post(server, new ServerStartedEvent(server));
        LOGGER.info("Done! Commands: join <name> <uuid> <x> <y> <z> [dimension], leave <name>, stop");

        // End of input leaves the server running; only "stop" ends the process.
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            try {
                if (!command(server, line.trim())) {
                    // Exits without saving players or worlds, unlike Minecraft's stop.
                    System.exit(0);
                }
            } catch (RuntimeException e) {
                LOGGER.error("Command failed: {}", line, e);
            }
        }
    }

    /**
     * Constructs the mod while its container is the active one, as the loader does, then loads the
     * configs it registered from {@code <world>/serverconfig}.
     */
    public static StatsApiMod loadMod(MinecraftServer server) throws IOException {
        ModContainer container = new ModContainer(StatsApiMod.MOD_ID);
        ModLoadingContext.get().setActiveContainer(container);
        StatsApiMod mod = new StatsApiMod(BusBuilder.builder().build());
        ModLoadingContext.get().setActiveContainer(null);

        Path configDirectory = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig");
        for (ModConfig config : container.getConfigs()) {
            config.getSpec().load(configDirectory.resolve(config.getFileName()));
        }
        return mod;
    }

    /** Posts the event on NeoForge.EVENT_BUS from the server thread and waits for it. */
    public static void post(MinecraftServer server, Event event) {
        onServerThread(server, () -> NeoForge.EVENT_BUS.post(event));
    }

    /** Runs the task on the server thread and waits for it. */
    private static void onServerThread(MinecraftServer server, Runnable task) {
        CompletableFuture.runAsync(task, server).join();
    }

    /** Runs one console command on the server thread; false after "stop". */
    public static boolean command(MinecraftServer server, String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "join" -> {
                GameProfile profile = new GameProfile(UUID.fromString(words[2]), words[1]);
                ResourceLocation dimension = ResourceLocation.parse(words.length > 6 ? words[6] : "minecraft:overworld");
                ServerPlayer player = new ServerPlayer(profile, new Level(new ResourceKey<>(dimension)),
                        Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]));
                onServerThread(server, () -> {
                    server.getPlayerList().add(player);
                    server.getProfileCache().add(profile);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
                });
            }
            case "leave" -> onServerThread(server, () -> {
                ServerPlayer player = server.getPlayerList().getPlayerByName(words[1]);
                if (player == null) {
                    LOGGER.warn("No player named {}", words[1]);
                    return;
                }
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                server.getPlayerList().remove(player);
            });
            case "stop" -> {
                // ServerStoppedEvent is never posted here, unlike NeoForge.
                post(server, new ServerStoppingEvent(server));
                return false;
            }
            default -> LOGGER.warn("Unknown command: {}", line);
        }
        return true;
    }
}
