// Stand-in for the Minecraft 1.21.1 dedicated server, not the real class: only the members the
// Stats API mod calls, plus what the launcher (net.minecraft.server.Main) needs to drive them.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

/**
 * A dedicated server over a server folder (server.properties, usercache.json and the world folder named
 * by level-name). Game state is read and changed on its one server thread, which runs the work handed
 * to execute() in order.
 */
public class MinecraftServer implements Executor {
    private final Properties properties = new Properties();
    private final Path worldDirectory;
    private final PlayerList playerList = new PlayerList();
    private final GameProfileCache profileCache;
    private final ServerAdvancementManager advancements;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread serverThread;

    public MinecraftServer(Path serverDirectory) throws IOException {
        Path propertiesFile = serverDirectory.resolve("server.properties");
        if (Files.exists(propertiesFile)) {
            try (Reader reader = Files.newBufferedReader(propertiesFile)) {
                properties.load(reader);
            }
        }
        worldDirectory = serverDirectory.resolve(properties.getProperty("level-name", "world"));
        profileCache = new GameProfileCache(serverDirectory.resolve("usercache.json"));
        advancements = new ServerAdvancementManager(worldDirectory.resolve("datapacks"));

        // This thread only runs queued tasks; Minecraft's server thread also ticks the game.
        serverThread = new Thread(() -> {
            try {
                while (true) {
                    tasks.take().run();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "Server thread");
        serverThread.start();
    }

    /** Queues the task onto the server thread. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public String getMotd() {
        return properties.getProperty("motd", "A Minecraft Server");
    }

    public String getServerVersion() {
        return "1.21.1";
    }

    public int getMaxPlayers() {
        return Integer.parseInt(properties.getProperty("max-players", "20"));
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.id()).normalize();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }
}
