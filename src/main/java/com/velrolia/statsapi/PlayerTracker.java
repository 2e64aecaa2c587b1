package com.velrolia.statsapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks player sessions (online/offline) for accurate lastSeen timestamps.
 * Falls back to the stats file modification time for players the tracker has never seen.
 */
public class PlayerTracker {
    /**
     * Shares the "StatsAPI" logger name used by StatsApiMod, so both classes log under one name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("StatsAPI");
    /**
     * Stored in the world root, so each world keeps its own session history.
     */
    private static final String TRACKER_FILE = "statsapi_sessions.json";
    
    private final MinecraftServer server;
    private final Path dataFile;
    private final Gson gson;
    
    // Currently online players (UUID -> login timestamp)
    private final Map<String, Long> onlineSessions = new ConcurrentHashMap<>();
    
    // All tracked players (UUID -> PlayerData)
    private final Map<String, PlayerData> playerData = new ConcurrentHashMap<>();
    
    /**
     * Immutable snapshot: every change builds a new instance, swapped in atomically through the
     * map's compute methods. A lastSeen of 0 means the player has never logged out while tracked.
     */
    public static record PlayerData(
        String name,
        long lastSeen,      // Timestamp of last logout (ms since epoch)
        long firstSeen,     // Timestamp of first join (ms since epoch)
        long loginTime,     // Timestamp of current session start (ms since epoch, 0 if offline)
        long lastSessionDurationMs,  // Duration of last session in milliseconds
        Double lastX,       // Last known X position (null if never saved on logout)
        Double lastY,       // Last known Y position
        Double lastZ,       // Last known Z position
        String lastDimension  // Last known dimension ID (e.g., "minecraft:overworld")
    ) {
        /** Constructor for first-time player (no lastSeen yet, logged in now). */
        public PlayerData(String name, long now) {
            // lastSeen stays 0 so getSessionInfo won't report this player as offline-with-lastSeen
            // until a real logout is recorded.
            this(name, 0, now, now, 0, null, null, null, null);
        }
        
        /** Update lastSeen and session duration on logout. */
        public PlayerData withLastSeen(long lastSeen, long sessionDuration) {
            // Leaves the stored position untouched, so a position captured just before (for
            // example at shutdown) survives.
            return new PlayerData(name, lastSeen, firstSeen, 0, sessionDuration, lastX, lastY, lastZ, lastDimension);
        }
        
        /** Update on logout with position data. */
        public PlayerData withLastSeen(long lastSeen, long sessionDuration, double x, double y, double z, String dimension) {
            return new PlayerData(name, lastSeen, firstSeen, 0, sessionDuration, x, y, z, dimension);
        }
        
        /** Update on login. */
        public PlayerData withLogin(String name, long loginTime) {
            // Takes the current name so a renamed player's stored name follows their latest login;
            // lastSeen and the position from the previous logout are kept.
            return new PlayerData(name, lastSeen, firstSeen, loginTime, lastSessionDurationMs, lastX, lastY, lastZ, lastDimension);
        }
    }
    
    // Debounced async save
    private final ScheduledExecutorService saveExecutor = 
        Executors.newSingleThreadScheduledExecutor(r -> {
            // Daemon thread, so a pending save never keeps the JVM alive on exit; shutdown() saves
            // synchronously instead.
            Thread t = new Thread(r, "StatsAPI-Save");
            t.setDaemon(true);
            return t;
        });
    /**
     * True while a save is scheduled but not yet started; collapses bursts of changes into one
     * write.
     */
    private final AtomicBoolean savePending = new AtomicBoolean(false);
    
    public PlayerTracker(MinecraftServer server) {
        this.server = server;
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.dataFile = server.getWorldPath(LevelResource.ROOT).resolve(TRACKER_FILE);
        
        // Load existing tracking data
        loadData();
        
        // Capture current online players (in case API starts after players joined)
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Gives players already online a session start of now, so their duration counts only
            // from tracker creation.
            handleLogin(player);
        }
        
        LOGGER.info("[Tracker] PlayerTracker initialized with {} known players", playerData.size());
    }
    
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            handleLogin(player);
        }
    }
    
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            handleLogout(player);
        }
    }
    
    private void handleLogin(ServerPlayer player) {
        String uuidStr = player.getUUID().toString();
        long now = System.currentTimeMillis();
        String playerName = player.getName().getString();
        
        // Track session start
        onlineSessions.put(uuidStr, now);
        
        // Update or create player data
        playerData.compute(uuidStr, (k, existing) -> {
            if (existing == null) {
                // First time joining
                return new PlayerData(playerName, now);
            } else {
                // Returning player - update login time
                return existing.withLogin(playerName, now);
            }
        });
        
        LOGGER.debug("[Tracker] Player logged in: {} ({})", playerName, uuidStr);
        scheduleAsyncSave();
    }
    
    private void handleLogout(ServerPlayer player) {
        String uuidStr = player.getUUID().toString();
        long now = System.currentTimeMillis();
        
        // Capture final position at logout
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        String dimension = player.level().dimension().location().toString();
        
        // Remove from online sessions and calculate duration
        Long sessionStart = onlineSessions.remove(uuidStr);
        if (sessionStart != null) {
            long duration = now - sessionStart;
            // Update last seen timestamp, session duration, and position
            playerData.computeIfPresent(uuidStr, (k, existing) -> 
                existing.withLastSeen(now, duration, x, y, z, dimension)
            );
        } else {
            // No session? Still update lastSeen and position
            playerData.computeIfPresent(uuidStr, (k, existing) -> 
                existing.withLastSeen(now, 0, x, y, z, dimension)
            );
        }
        
        LOGGER.debug("[Tracker] Player logged out: {} ({})", player.getName().getString(), uuidStr);
        scheduleAsyncSave(); // Debounced async save (1 second delay)
    }
    
    /**
     * Check if a player is currently online (in this server session).
     */
    public boolean isOnline(String uuid) {
        return onlineSessions.containsKey(uuid);
    }
    
    /**
     * Get session info for a player.
     * Returns: online status, sessionStart (if online), lastSeen (if offline)
     */
    public Map<String, Object> getSessionInfo(String uuid) {
        Map<String, Object> info = new LinkedHashMap<>();
        
        try {
            // First check if currently online (real-time)
            Long sessionStart = onlineSessions.get(uuid);
            // Online status comes only from onlineSessions, not from loginTime in the stored
            // record.
            if (sessionStart != null) {
                info.put("online", true);
                info.put("sessionStart", sessionStart);
                // Computed on each call, e.g. start 1000 and now 61000 gives 60000 ms.
                info.put("sessionDurationMs", System.currentTimeMillis() - sessionStart);
                
                // Also include firstSeen if available
                PlayerData data = playerData.get(uuid);
                if (data != null && data.firstSeen() > 0) {
                    info.put("firstSeen", data.firstSeen());
                }
                return info;
            }
            
            // Not currently online - check tracked data from logout
            PlayerData data = playerData.get(uuid);
            // Records with lastSeen 0 (never logged out) fall through to the stats file check
            // below.
            if (data != null && data.lastSeen() > 0) {
                info.put("online", false);
                info.put("lastSeen", data.lastSeen());
                
                // Also include firstSeen and lastSessionDuration if available
                if (data.firstSeen() > 0) {
                    info.put("firstSeen", data.firstSeen());
                }
                if (data.lastSessionDurationMs() > 0) {
                    info.put("lastSessionDurationMs", data.lastSessionDurationMs());
                }
                
                // Include last known position if available (from logout)
                if (data.lastX() != null && data.lastY() != null && data.lastZ() != null) {
                    Map<String, Object> lastPosition = new LinkedHashMap<>();
                    // Rounded to whole blocks, e.g. 12.6 becomes 13 and -3.5 becomes -3
                    // (Math.round rounds half up).
                    lastPosition.put("x", Math.round(data.lastX()));
                    lastPosition.put("y", Math.round(data.lastY()));
                    lastPosition.put("z", Math.round(data.lastZ()));
                    if (data.lastDimension() != null) {
                        lastPosition.put("dimension", data.lastDimension());
                    }
                    info.put("lastPosition", lastPosition);
                }
                return info;
            }
            
            // Fall back to file modification time (less accurate but better than nothing)
            Path statsFile = server.getWorldPath(LevelResource.PLAYER_STATS_DIR).resolve(uuid + ".json");
            if (Files.exists(statsFile)) {
                long mtime = Files.getLastModifiedTime(statsFile).toMillis();
                info.put("online", false);
                info.put("lastSeen", mtime);
                info.put("lastSeenSource", "file_mtime"); // Flag that this is inaccurate
                return info;
            }
        } catch (Exception e) {
            LOGGER.debug("[Tracker] Error getting session info for {}: {}", uuid, e.getMessage());
        }
        
        // Player never seen on this server
        info.put("online", false);
        // Explicit null so callers always find a lastSeen key, even for unknown players.
        info.put("lastSeen", null);
        return info;
    }
    
    /**
     * Get session info for all known players (for batch requests).
     * Uses file mtime for players never seen by the tracker.
     */
    public Map<String, Map<String, Object>> getAllSessionInfo() {
        Map<String, Map<String, Object>> all = new LinkedHashMap<>();
        
        // First, add all tracked players (more accurate lastSeen)
        for (String uuid : playerData.keySet()) {
            all.put(uuid, getSessionInfo(uuid));
        }
        
        // Then, add any players with stats files that we haven't tracked yet
        try {
            Path statsDir = server.getWorldPath(LevelResource.PLAYER_STATS_DIR);
            if (Files.exists(statsDir)) {
                try (Stream<Path> files = Files.list(statsDir)) {
                    files
                        .filter(p -> p.toString().endsWith(".json"))
                        .forEach(p -> {
                            // Strips the extension to recover the UUID, e.g. "abc.json" becomes "abc".
                            String fileUuid = p.getFileName().toString().replace(".json", "");
                            if (!all.containsKey(fileUuid)) {
                                // Not tracked yet - use file mtime (inaccurate but best available)
                                all.put(fileUuid, getSessionInfo(fileUuid));
                            }
                        });
                }
            }
        } catch (IOException e) {
            LOGGER.error("[Tracker] Error listing stats directory", e);
        }
        
        return all;
    }
    
    /**
     * Save tracking data to disk.
     */
    private void saveData() {
        try {
            // Writes the whole map each time; runs on the save thread and once more from
            // shutdown().
            String json = gson.toJson(playerData);
            // TRUNCATE_EXISTING makes a shorter JSON fully replace the previous content.
            Files.writeString(dataFile, json,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            LOGGER.error("[Tracker] Failed to save player tracking data", e);
        }
    }
    
    /**
     * Load tracking data from disk.
     */
    private void loadData() {
        if (!Files.exists(dataFile)) {
            LOGGER.info("[Tracker] No existing player tracking data found");
            return;
        }
        
        try {
            String json = Files.readString(dataFile);
            Type type = new TypeToken<Map<String, PlayerData>>(){}.getType();
            // Gson returns null for an empty file, which the check below treats as no data.
            Map<String, PlayerData> loaded = gson.fromJson(json, type);
            if (loaded != null) {
                // Load with loginTime=0 (not online) and preserve position data
                loaded.forEach((uuid, data) -> {
                    // Rebuilt with loginTime 0 because nobody is online when data is loaded; the
                    // constructor then adds those who are.
                    playerData.put(uuid, new PlayerData(
                        data.name(), 
                        data.lastSeen(), 
                        data.firstSeen(), 
                        0,  // loginTime - not online yet
                        data.lastSessionDurationMs(),
                        data.lastX(),
                        data.lastY(),
                        data.lastZ(),
                        data.lastDimension()
                    ));
                });
            }
            LOGGER.info("[Tracker] Loaded tracking data for {} players", playerData.size());
        } catch (Exception e) {
            // On failure the tracker continues with whatever entries were already put into
            // playerData.
            LOGGER.error("[Tracker] Failed to load player tracking data", e);
        }
    }
    
    /**
     * Get count of currently online players (our tracked sessions).
     */
    public int getOnlineCount() {
        return onlineSessions.size();
    }
    
    /**
     * Get count of all tracked players.
     */
    public int getTrackedCount() {
        return playerData.size();
    }
    
    /**
     * Capture a player's position when the server is shutting down.
     * Called from the mod's onServerStopping handler to save positions before disconnect.
     */
    public void capturePositionForShutdown(String uuid, double x, double y, double z, String dimension) {
        // Only the position changes; loginTime and timing fields are left for shutdown() to
        // finalize.
        playerData.computeIfPresent(uuid, (k, existing) -> 
            new PlayerData(existing.name(), existing.lastSeen(), existing.firstSeen(), 
                          existing.loginTime(), existing.lastSessionDurationMs(), 
                          x, y, z, dimension)
        );
    }
    
    /**
     * Called when server is stopping - finalize all open sessions.
     * Note: Player positions are captured by StatsApiMod.onServerStopping() before this is called.
     */
    public void shutdown() {
        // Finalize any sessions that are still open
        long now = System.currentTimeMillis();
        // Sessions still open at stop are closed here since no logout event will be handled after
        // unregistering.
        for (Map.Entry<String, Long> entry : onlineSessions.entrySet()) {
            String uuid = entry.getKey();
            long sessionStart = entry.getValue();
            long duration = now - sessionStart;
            // Two-argument form keeps the position captured by capturePositionForShutdown.
            playerData.computeIfPresent(uuid, (k, existing) -> 
                existing.withLastSeen(now, duration)
            );
        }
        onlineSessions.clear();
        
        // Saved synchronously before stopping the executor, so a pending save cancelled by
        // shutdownNow loses nothing.
        saveData();
        
        // Shutdown the async save executor
        saveExecutor.shutdownNow();
        
        LOGGER.info("[Tracker] PlayerTracker shutdown complete");
    }
    
    /**
     * Schedule an async save, debounced to avoid excessive I/O.
     * Changes are saved 1 second after the first pending change.
     */
    private void scheduleAsyncSave() {
        // Only the first change in a window schedules a save; later ones within the second are
        // included in that write.
        if (savePending.compareAndSet(false, true)) {
            saveExecutor.schedule(() -> {
                // Cleared before writing so a change made during the write schedules a fresh save
                // rather than being missed.
                savePending.set(false);
                saveData();
            }, 1, TimeUnit.SECONDS);
        }
    }
}
