/*
 * Hooks a server-only stats API into the NeoForge lifecycle. The constructor registers the server
 * config and, on a dedicated server only, subscribes this object to the game event bus. When the
 * server starts, it sets the logger level, creates and registers a PlayerTracker, then starts a
 * StatsHttpServer built from config values. When the server stops, it captures player positions,
 * shuts the tracker down, then stops the HTTP server. The fields are filled on start and cleared
 * on stop, so a stop only does work after a start has set them.
 */
package com.velrolia.statsapi;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stats API Mod - Exposes Minecraft server statistics via an HTTP API.
 */
@Mod(StatsApiMod.MOD_ID)
public class StatsApiMod {
    public static final String MOD_ID = "statsapi";
    private static final Logger LOGGER = LoggerFactory.getLogger("StatsAPI");
    
    /**
     * Stays null if the StatsHttpServer constructor throws; if only start() throws, it is already
     * assigned and will still be stopped on shutdown.
     */
    private StatsHttpServer httpServer;
    private PlayerTracker playerTracker;
    private MinecraftServer minecraftServer;
    
    public StatsApiMod(IEventBus modEventBus) {
        LOGGER.info("[Core] Stats API mod initializing...");
        
        // Register configuration (server-side)
        ModLoadingContext.get().getActiveContainer().registerConfig(
            ModConfig.Type.SERVER, 
            Config.SPEC
        );
        
        // Server-side only mod - skip initialization on the client
        if (!FMLEnvironment.dist.isDedicatedServer()) {
            LOGGER.info("[Core] Stats API is server-only, skipping client initialization");
            return;
        }
        
        // Register for server lifecycle events on game bus
        NeoForge.EVENT_BUS.register(this);
        
        LOGGER.info("[Core] Stats API mod initialized, waiting for server start...");
    }
    
    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        LOGGER.info("[Core] Server started, launching Stats API...");
        
        // Apply log level from config
        applyLogLevel();
        
        minecraftServer = event.getServer();
        
        // Initialize player session tracker for accurate lastSeen
        playerTracker = new PlayerTracker(minecraftServer);
        
        // Register PlayerTracker to receive login/logout events
        NeoForge.EVENT_BUS.register(playerTracker);
        LOGGER.info("[Core] Player session tracker initialized");
        
        // Get config values
        int port = Config.SERVER.httpPort.get();
        String bindAddress = Config.SERVER.bindAddress.get();
        int threadPoolSize = Config.SERVER.threadPoolSize.get();
        int shutdownTimeout = Config.SERVER.shutdownTimeoutSeconds.get();
        String corsOrigins = Config.SERVER.corsAllowedOrigins.get();
        int maxLeaderboard = Config.SERVER.maxLeaderboardLimit.get();
        boolean cacheEnabled = Config.SERVER.cacheEnabled.get();
        int realtimeCacheTtl = Config.SERVER.realtimeCacheTtlSeconds.get();
        int statsCacheTtl = Config.SERVER.statsCacheTtlSeconds.get();
        
        // Initialize advancement metadata provider
        AdvancementMetadataProvider advancementMetadataProvider = new AdvancementMetadataProvider(minecraftServer);
        
        // Start HTTP server
        try {
            // Any exception here is logged but not rethrown, so the game server keeps running
            // without the API.
            httpServer = new StatsHttpServer(port, bindAddress, threadPoolSize, shutdownTimeout, 
                    corsOrigins, maxLeaderboard, cacheEnabled, realtimeCacheTtl, statsCacheTtl,
                    minecraftServer, playerTracker, advancementMetadataProvider);
            httpServer.start();
            LOGGER.info("[Core] Stats API HTTP server running on {}:{}", bindAddress, port);
        } catch (Exception e) {
            LOGGER.error("[Core] Failed to start Stats API HTTP server", e);
        }
    }
    
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        LOGGER.info("[Core] Server stopping, shutting down Stats API...");
        
        // Shutdown player tracker first (saves tracking data to disk)
        if (playerTracker != null) {
            // Capture final positions for all online players BEFORE they're disconnected
            MinecraftServer server = event.getServer();
            // Positions must be read while players are still in the list.
            // capturePositionForShutdown only updates UUIDs the tracker already knows. Shutdown's
            // two-argument withLastSeen keeps these coordinates when it closes each open session.
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                playerTracker.capturePositionForShutdown(
                    player.getUUID().toString(),
                    player.getX(),
                    player.getY(),
                    player.getZ(),
                    player.level().dimension().location().toString()
                );
            }
            
            // Unregistering before shutdown stops later logout events from changing tracker data
            // after its final save.
            NeoForge.EVENT_BUS.unregister(playerTracker);
            playerTracker.shutdown();
            playerTracker = null;
            LOGGER.info("[Core] Player tracker shutdown complete");
        }
        
        // Stop HTTP server
        if (httpServer != null) {
            httpServer.stop();
            httpServer = null;
            LOGGER.info("[Core] Stats API HTTP server stopped");
        }
        
        minecraftServer = null;
    }
    
    private void applyLogLevel() {
        String level = Config.SERVER.logLevel.get();
        // Unknown or misspelled level names fall back to INFO, so "verbose" yields INFO.
        Level log4jLevel = Level.toLevel(level, Level.INFO);
        
        LoggerContext ctx = 
            (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        // When no "StatsAPI" entry exists, this returns the closest ancestor config, often the
        // root config.
        LoggerConfig loggerConfig = 
            config.getLoggerConfig("StatsAPI");
        
        // A name mismatch means an inherited config was returned. Changing its level would affect
        // every logger that uses it, so a dedicated additive config is added instead.
        if (!loggerConfig.getName().equals("StatsAPI")) {
            loggerConfig = new LoggerConfig(
                "StatsAPI", log4jLevel, true);
            config.addLogger("StatsAPI", loggerConfig);
        } else {
            loggerConfig.setLevel(log4jLevel);
        }
        // Loggers keep their old level until updateLoggers pushes the changed configuration to
        // them.
        ctx.updateLoggers();
        
        LOGGER.info("[Core] Stats API log level set to: {}", level);
    }
}
