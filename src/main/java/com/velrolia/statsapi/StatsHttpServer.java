/*
 * Serves read-only JSON views of a Minecraft server's player statistics, sessions, advancements
 * and leaderboards over the JDK's built-in HTTP server. Each request runs on a fixed thread pool
 * and passes through a logging wrapper. It then answers CORS preflight, or returns a cached map,
 * or builds a new map by handing a supplier to the game's server thread through
 * executeOnServerThread. Built maps are stored in per-endpoint Guava caches that expire a set time
 * after writing, and a shared Gson instance serializes every reply. start must run before requests
 * are served; stop clears the caches, stops the listener and shuts down the pool, while a
 * thread-local request context lets handlers report cache hits to the logging wrapper.
 */
package com.velrolia.statsapi;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsHttpServer {

    private static final Logger LOGGER = LoggerFactory.getLogger("StatsAPI");

    // Cache configuration constants
    private static final int CACHE_MAX_SIZE = 100;

    // Server execution configuration
    private static final int SERVER_THREAD_TIMEOUT_SECONDS = 5;

    // UUID pattern for validation
    private static final String UUID_PATTERN = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";

    // Cache entry wrapper with timestamp for debug endpoint
    private record CachedResponse(Map<String, Object> data, long timestamp) {}

    // Valid stats for leaderboard
    private static final Set<String> VALID_STATS = Set.of(
        "play_time", "deaths", "mob_kills", "kills", "player_kills",
        "damage_dealt", "damage_taken",
        "blocks_mined", "total_blocks_mined", "items_crafted", "items_used",
        "distance", "total_distance", "walking_distance", "sprinting_distance",
        "swimming_distance", "flying_distance", "elytra_distance",
        "horse_distance", "boating_distance",
        "chests_opened", "beds_slept_in", "containers_looted",
        "tools_broken", "advancements_completed", "jumps"
    );

    /**
     * Used together with bindAddress only when start opens the socket.
     */
    private final int port;
    private final MinecraftServer minecraftServer;
    private final StatsReader statsReader;
    private final AdvancementsReader advancementsReader;
    private final PlayerTracker playerTracker;
    private final AdvancementMetadataProvider advancementMetadataProvider;
    private final Gson gson;
    /**
     * Null until start runs; stop checks for null, so it can be called on an instance that was
     * never started.
     */
    private HttpServer server;
    /**
     * Typed as ThreadPoolExecutor so /debug can read the active, pool and queue counts.
     */
    private ThreadPoolExecutor executor;
    private long startTimeMillis;

    // Configuration values
    private final String bindAddress;
    private final int threadPoolSize;
    /**
     * stop uses this twice, once for the listener and once for the pool, so shutting down can take
     * up to twice this many seconds.
     */
    private final int shutdownTimeoutSeconds;
    /**
     * Sent verbatim as the Access-Control-Allow-Origin value on every JSON reply and on every
     * preflight.
     */
    private final String corsAllowedOrigins;
    /**
     * Upper bound that a /leaderboard limit is clamped to; it is also advertised in the root
     * endpoint listing.
     */
    private final int maxLeaderboardLimit;
    /**
     * When false, every cache field below is null, so each cache access is guarded by this flag or
     * by a null check.
     */
    private final boolean cacheEnabled;

    // Response caches
    private final Cache<String, CachedResponse> healthCache;
    /**
     * statsCache holds both the all-players entry under "all" and per-player entries keyed by
     * lowercased UUID plus option suffixes.
     */
    private final Cache<String, CachedResponse> playersCache;
    private final Cache<String, CachedResponse> statsCache;
    private final Cache<String, CachedResponse> serverStatsCache;
    /**
     * Keys have the form "stat:limit", built after the limit has been clamped.
     */
    private final Cache<String, CachedResponse> leaderboardCache;

    /**
     * Only stores configuration and builds the readers and caches; no socket is opened until
     * start, and the two TTL arguments are used only when caching is enabled.
     */
    public StatsHttpServer(
            int port,
            String bindAddress,
            int threadPoolSize,
            int shutdownTimeoutSeconds,
            String corsAllowedOrigins,
            int maxLeaderboardLimit,
            boolean cacheEnabled,
            int realtimeCacheTtlSeconds,
            int statsCacheTtlSeconds,
            MinecraftServer minecraftServer,
            PlayerTracker playerTracker,
            AdvancementMetadataProvider advancementMetadataProvider) {
        this.port = port;
        this.bindAddress = bindAddress;
        this.threadPoolSize = threadPoolSize;
        this.shutdownTimeoutSeconds = shutdownTimeoutSeconds;
        this.corsAllowedOrigins = corsAllowedOrigins;
        this.maxLeaderboardLimit = maxLeaderboardLimit;
        this.cacheEnabled = cacheEnabled;
        this.minecraftServer = minecraftServer;
        // The advancements reader is created first because the stats reader is given it.
        this.advancementsReader = new AdvancementsReader(minecraftServer);
        this.statsReader = new StatsReader(minecraftServer, advancementsReader);
        this.playerTracker = playerTracker;
        this.advancementMetadataProvider = advancementMetadataProvider;
        // serializeNulls makes null values, such as missing advancement metadata, appear as
        // explicit JSON nulls rather than being dropped.
        this.gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

        // Initialize caches if enabled
        if (cacheEnabled) {
            // Health and player lists use the realtime TTL, and the three stats caches use the
            // stats TTL.
            this.healthCache = buildCache(realtimeCacheTtlSeconds);
            this.playersCache = buildCache(realtimeCacheTtlSeconds);
            this.statsCache = buildCache(statsCacheTtlSeconds);
            this.serverStatsCache = buildCache(statsCacheTtlSeconds);
            this.leaderboardCache = buildCache(statsCacheTtlSeconds);
            LOGGER.info("[HTTP] Response caching enabled (realtime: {}s, stats: {}s)", realtimeCacheTtlSeconds, statsCacheTtlSeconds);
        } else {
            this.healthCache = null;
            this.playersCache = null;
            this.statsCache = null;
            this.serverStatsCache = null;
            this.leaderboardCache = null;
            LOGGER.info("[HTTP] Response caching disabled");
        }
    }

    /**
     * Builds a cache with the specified TTL.
     */
    private Cache<String, CachedResponse> buildCache(int ttlSeconds) {
        // Each entry expires a fixed number of seconds after it was written, no matter how often
        // it is read. Guava evicts entries once more than CACHE_MAX_SIZE keys are held, and a TTL
        // of 0 makes entries expire at once.
        return CacheBuilder.newBuilder()
                .expireAfterWrite(ttlSeconds, TimeUnit.SECONDS)
                .maximumSize(CACHE_MAX_SIZE)
                .build();
    }

    /**
     * Wraps a map to make it unmodifiable for cache safety.
     * This prevents handlers from accidentally modifying cached data.
     */
    private Map<String, Object> wrapUnmodifiable(Map<String, Object> original) {
        // Returns a read-only view over the same map rather than a copy; a write through the view
        // throws UnsupportedOperationException.
        return Collections.unmodifiableMap(original);
    }

    // Max limits for query parsing
    private static final int MAX_QUERY_LENGTH = 1024;
    private static final int MAX_QUERY_PARAMS = 10;
    private static final int MAX_PARAM_LENGTH = 256;

    /**
     * Parses query string into a map of parameters with strict length limits.
     * Limits: query <= 1024 chars, params <= 10, each param <= 256 chars.
     */
    private static Map<String, String> parseQuery(String query) {
        // A new mutable map is returned in every case, so callers get an empty map, never null,
        // for missing, empty or oversized queries.
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        // Reject oversized queries
        if (query.length() > MAX_QUERY_LENGTH) {
            // An oversized query is dropped whole rather than truncated, so every parameter falls
            // back to its default; for example, /leaderboard then ranks by play_time with limit
            // 10.
            return params;
        }

        String[] parts = query.split("&");
        // Only the first MAX_QUERY_PARAMS pieces are examined; with eleven pairs, the eleventh is
        // ignored without error.
        int maxParams = Math.min(parts.length, MAX_QUERY_PARAMS);
        for (int i = 0; i < maxParams; i++) {
            String param = parts[i];
            // An overlong pair is skipped on its own while the pairs around it still parse.
            if (param.length() > MAX_PARAM_LENGTH) {
                continue;
            }
            // Limit 2 keeps any further '=' inside the value, so "x=a=b" gives key x and value
            // "a=b"; a piece without '=', such as "flag", yields one element and is ignored.
            String[] pair = param.split("=", 2);
            if (pair.length == 2) {
                try {
                    // URLDecoder turns '+' into a space and %XX escapes into UTF-8 characters; a
                    // broken escape such as "%G1" throws IllegalArgumentException, which is caught
                    // below.
                    String key = URLDecoder.decode(pair[0], StandardCharsets.UTF_8);
                    String value = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
                    // A repeated key keeps the last value seen, because put replaces the earlier
                    // one.
                    params.put(key, value);
                } catch (IllegalArgumentException e) {
                    LOGGER.debug("[HTTP] Skipping malformed query parameter: {}", param);
                }
            }
        }
        return params;
    }

    /**
     * Binds the socket, registers the contexts, attaches the pool and begins accepting requests;
     * an IOException from binding, for example a port already in use, propagates to the caller.
     */
    public void start() throws IOException {
        startTimeMillis = System.currentTimeMillis();

        // A backlog of 0 asks for the system's default queue length.
        server = HttpServer.create(new InetSocketAddress(bindAddress, port), 0);

        // Register contexts with logging wrapper
        server.createContext("/", wrapWithLogging(new RootHandler(), "/"));
        // The JDK server routes each request to the context with the longest matching path prefix.
        // "/" therefore receives every path not under the other contexts, and "/stats" also
        // receives "/stats/server" and "/stats/{uuid}".
        server.createContext("/health", wrapWithLogging(new HealthHandler(), "/health"));
        server.createContext("/players", wrapWithLogging(new PlayersHandler(), "/players"));
        server.createContext("/stats", wrapWithLogging(new StatsHandler(), "/stats"));
        server.createContext("/leaderboard", wrapWithLogging(new LeaderboardHandler(), "/leaderboard"));

        // Debug endpoint, only when enabled in config
        if (Config.SERVER.debugEndpointEnabled.get()) {
            // The debug setting is read once here to register the context; DebugHandler reads it
            // again on each request.
            server.createContext("/debug", wrapWithLogging(new DebugHandler(), "/debug"));
            LOGGER.info("[HTTP] Debug endpoint enabled at /debug");
        }

        // A fixed pool of threadPoolSize threads; requests beyond that wait in the pool's
        // unbounded queue.
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadPoolSize);
        // Must be set before server.start; otherwise the JDK server runs handlers on its own
        // dispatcher thread.
        server.setExecutor(executor);

        server.start();
    }

    /**
     * Clears the caches first so no response maps stay held, then closes the listener before the
     * pool so no new exchanges arrive while the pool drains.
     */
    public void stop() {
        // Clear all caches before shutting down
        if (healthCache != null) healthCache.invalidateAll();
        if (playersCache != null) playersCache.invalidateAll();
        if (statsCache != null) statsCache.invalidateAll();
        if (serverStatsCache != null) serverStatsCache.invalidateAll();
        if (leaderboardCache != null) leaderboardCache.invalidateAll();

        if (server != null) {
            // Waits up to shutdownTimeoutSeconds for in-flight exchanges to finish before closing
            // the listener.
            server.stop(shutdownTimeoutSeconds);
        }
        if (executor != null) {
            // shutdown accepts no new tasks but lets queued and running handlers finish;
            // shutdownNow interrupts whatever is still running after the wait.
            executor.shutdown();
            try {
                if (!executor.awaitTermination(shutdownTimeoutSeconds, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                    LOGGER.warn("[HTTP] Executor did not terminate gracefully");
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                // Restores the interrupt flag so the calling thread still sees the interruption
                // after the forced shutdown.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Serializes with the shared Gson, sends headers with the exact body length, then writes the
     * body; closing the stream in try-with-resources finishes the exchange.
     */
    private void sendJsonResponse(HttpExchange exchange, int statusCode, Object data) throws IOException {
        String json = gson.toJson(data);
        // The length must come from the UTF-8 bytes, not the string, because non-ASCII characters
        // in a player name or MOTD take several bytes each.
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);

        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", corsAllowedOrigins);
        exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, OPTIONS");
        // Headers must be set before this call, because changes made afterwards are not sent.
        exchange.sendResponseHeaders(statusCode, bytes.length);

        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * Returns true when it has fully answered a preflight, and callers then return at once; any
     * other method, including non-GET ones, falls through to normal handling.
     */
    private boolean handleCors(HttpExchange exchange) throws IOException {
        if ("OPTIONS".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Access-Control-Allow-Origin", corsAllowedOrigins);
            exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, OPTIONS");
            exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type");
            // A length of -1 tells the JDK server there is no body, which a 204 reply requires.
            exchange.sendResponseHeaders(204, -1);
            return true;
        }
        return false;
    }

    /**
     * Per-request state, held in a ThreadLocal to track if cache was hit during request.
     * Used by logging wrapper to include cache status.
     */
    private static class RequestContext {
        /**
         * Written by markCacheHit on the handler thread and read by the wrapper on that same
         * thread after the handler returns.
         */
        boolean cacheHit = false;
    }

    /**
     * Works because each exchange is handled from start to finish on one pool thread; the wrapper
     * removes the value afterwards so a reused thread does not carry a stale context into its next
     * request.
     */
    private static final ThreadLocal<RequestContext> REQUEST_CONTEXT = new ThreadLocal<>();

    /**
     * Called by handlers when a cache hit occurs.
     */
    private void markCacheHit() {
        // When request logging is off no context is set, so the call does nothing.
        RequestContext ctx = REQUEST_CONTEXT.get();
        if (ctx != null) {
            ctx.cacheHit = true;
        }
    }

    /**
     * Wraps a handler with request logging if enabled in config.
     */
    private HttpHandler wrapWithLogging(HttpHandler handler, String basePath) {
        // Both config flags read inside are checked on each request, so toggling request logging
        // takes effect without restarting the listener.
        return exchange -> {
            if (!Config.SERVER.requestLogging.get()) {
                handler.handle(exchange);
                return;
            }

            // Timing and the context are created only when logging is on, so the disabled path is
            // a single handler call.
            long startNanos = System.nanoTime();
            RequestContext ctx = new RequestContext();
            REQUEST_CONTEXT.set(ctx);

            try {
                handler.handle(exchange);
            } finally {
                // Runs in finally so the context is removed and the line is logged even when the
                // handler throws.
                REQUEST_CONTEXT.remove();

                long durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
                String method = exchange.getRequestMethod();
                String path = exchange.getRequestURI().getPath();
                String query = exchange.getRequestURI().getQuery();
                String fullPath = query != null ? path + "?" + query : path;
                // Read after the handler returns, so it is the status the handler actually sent,
                // for example 404 for an unknown path.
                int responseCode = exchange.getResponseCode();

                // Build log line
                String cacheInfo = "";
                // When caching is on, a request that never consulted a cache, such as an OPTIONS
                // preflight or a 400 for bad parameters, is still labelled a miss. An example line
                // is "GET /leaderboard?stat=deaths -> 200 (3ms) [cache hit]".
                if (cacheEnabled && ctx.cacheHit) {
                    cacheInfo = " [cache hit]";
                } else if (cacheEnabled) {
                    cacheInfo = " [cache miss]";
                }

                LOGGER.info("[HTTP] {} {} -> {} ({}ms){}", method, fullPath, responseCode, durationMs, cacheInfo);
            }
        };
    }

    /**
     * Executes a supplier on the Minecraft server thread to ensure thread-safe access.
     * Returns immediately if already on the server thread.
     *
     * @param supplier the code to execute
     * @param <T> the return type
     * @return the result of the supplier
     * @throws RuntimeException if execution fails or times out
     */
    private <T> T executeOnServerThread(Supplier<T> supplier) {
        // Runs inline when already on the server thread. Queueing the task and then blocking on
        // the future from that same thread would wait for a task the thread cannot run until the
        // timeout.
        if (minecraftServer.isSameThread()) {
            return supplier.get();
        }

        CompletableFuture<T> future = new CompletableFuture<>();
        // The game server queues the runnable and runs it on its own thread; an exception thrown
        // by the supplier is carried back through the future instead of escaping on the server
        // thread.
        minecraftServer.execute(() -> {
            try {
                future.complete(supplier.get());
            } catch (Exception e) {
                // Only Exception is caught; an Error leaves the future incomplete, so the caller
                // fails only when the timeout expires.
                future.completeExceptionally(e);
            }
        });

        try {
            // Blocks the HTTP pool thread for at most SERVER_THREAD_TIMEOUT_SECONDS; a timeout
            // does not remove the queued task, which may still run later with its result
            // discarded.
            return future.get(SERVER_THREAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Timeouts and supplier failures both surface as RuntimeException, which every
            // caller's enclosing catch turns into a 500 reply.
            throw new RuntimeException("Failed to execute on server thread", e);
        }
    }

    /**
     * Besides the API index at exactly "/", this context receives every unmatched path and answers
     * it with 404.
     */
    private class RootHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (handleCors(exchange)) return;

            String path = exchange.getRequestURI().getPath();
            if (!path.equals("/")) {
                sendJsonResponse(exchange, 404, Map.of("error", "Not found"));
                return;
            }

            // Builds a fresh, uncached index on every request, with a new timestamp each time.
            try {
                Map<String, Object> response = new LinkedHashMap<>();
                response.put("name", "Stats API");
                response.put("version", "1.0.0");
                response.put("description", "REST API for Minecraft server statistics");

                List<Map<String, Object>> endpoints = new ArrayList<>();
                endpoints.add(createEndpoint("GET", "/", "API documentation and endpoint discovery"));
                endpoints.add(createEndpoint("GET", "/health", "Server health check and basic info"));

                // Entries that document parameters get a "parameters" map added after
                // createEndpoint, so the insertion-ordered map keeps method, path and description
                // first in the JSON.
                Map<String, Object> players = createEndpoint("GET", "/players", "List all tracked players with positions and session info");
                Map<String, Object> playersParams = new LinkedHashMap<>();
                playersParams.put("filter", Map.of(
                    "type", "string",
                    "required", false,
                    "description", "Filter by player status",
                    "valid_values", List.of("online", "offline")
                ));
                players.put("parameters", playersParams);
                endpoints.add(players);

                endpoints.add(createEndpoint("GET", "/stats", "Get statistics for all players"));
                endpoints.add(createEndpoint("GET", "/stats/server", "Get aggregated server-wide statistics"));

                Map<String, Object> singleStats = createEndpoint("GET", "/stats/{uuid}", "Get statistics for a specific player");
                Map<String, Object> singleStatsParams = new LinkedHashMap<>();
                singleStatsParams.put("uuid", Map.of(
                    "type", "string",
                    "required", true,
                    "description", "Player UUID (with or without dashes)"
                ));
                singleStatsParams.put("include_ranks", Map.of(
                    "type", "boolean",
                    "default", false,
                    "description", "Include player's rank for each stat (e.g., \"Rank 3 of 15\")"
                ));
                singleStatsParams.put("include_advancements", Map.of(
                    "type", "boolean",
                    "default", true,
                    "description", "Include player advancements (filtered, grouped by category)"
                ));
                singleStatsParams.put("include_partial", Map.of(
                    "type", "boolean",
                    "default", false,
                    "description", "Include incomplete advancements with criteria progress"
                ));
                singleStats.put("parameters", singleStatsParams);
                endpoints.add(singleStats);

                Map<String, Object> leaderboard = createEndpoint("GET", "/leaderboard", "Get ranked leaderboard for a statistic");
                Map<String, Object> leaderboardParams = new LinkedHashMap<>();
                leaderboardParams.put("stat", Map.of(
                    "type", "string",
                    "default", "play_time",
                    "description", "Statistic to rank by",
                    "valid_values", VALID_STATS
                ));
                // The advertised maximum is the same configured value the leaderboard handler
                // clamps to.
                leaderboardParams.put("limit", Map.of(
                    "type", "integer",
                    "default", 10,
                    "max", maxLeaderboardLimit,
                    "description", "Number of entries to return"
                ));
                leaderboard.put("parameters", leaderboardParams);
                endpoints.add(leaderboard);

                // Conditionally include debug endpoint
                if (Config.SERVER.debugEndpointEnabled.get()) {
                    // Read on each request so the index matches whether /debug would currently
                    // answer.
                    endpoints.add(createEndpoint("GET", "/debug", "Server diagnostics and debugging information"));
                }

                response.put("endpoints", endpoints);
                response.put("timestamp", System.currentTimeMillis());

                sendJsonResponse(exchange, 200, response);
            } catch (Exception e) {
                LOGGER.error("[HTTP] Error handling / request", e);
                sendJsonResponse(exchange, 500, Map.of("error", "Internal server error"));
            }
        }

        /**
         * LinkedHashMap keeps keys in insertion order in the JSON output, and the returned map
         * stays mutable so callers can add "parameters".
         */
        private Map<String, Object> createEndpoint(String method, String path, String description) {
            Map<String, Object> endpoint = new LinkedHashMap<>();
            endpoint.put("method", method);
            endpoint.put("path", path);
            endpoint.put("description", description);
            return endpoint;
        }
    }

    /**
     * A single cache key is enough because the response takes no parameters.
     */
    private class HealthHandler implements HttpHandler {
        private static final String CACHE_KEY = "health";

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (handleCors(exchange)) return;

            try {
                // Check cache first
                if (cacheEnabled) {
                    CachedResponse cached = healthCache.getIfPresent(CACHE_KEY);
                    if (cached != null) {
                        markCacheHit();
                        sendJsonResponse(exchange, 200, cached.data());
                        return;
                    }
                }

                // Build response on server thread
                Map<String, Object> response = executeOnServerThread(() -> {
                    // Built on the server thread because it reads the server's MOTD and version. A
                    // cached reply repeats the timestamp from when it was built until the realtime
                    // TTL passes.
                    Map<String, Object> result = new LinkedHashMap<>();
                    result.put("status", "ok");
                    result.put("serverName", minecraftServer.getMotd());
                    result.put("version", minecraftServer.getServerVersion());
                    result.put("timestamp", System.currentTimeMillis());
                    return result;
                });

                // Cache the response
                if (cacheEnabled) {
                    // The cache stores a read-only view, while this request replies with the map
                    // itself.
                    healthCache.put(CACHE_KEY, new CachedResponse(wrapUnmodifiable(response), System.currentTimeMillis()));
                }

                sendJsonResponse(exchange, 200, response);
            } catch (Exception e) {
                LOGGER.error("[HTTP] Error handling /health request", e);
                sendJsonResponse(exchange, 500, Map.of("error", "Internal server error"));
            }
        }
    }

    /**
     * One cache key per filter value, so filtered and unfiltered lists never share an entry.
     */
    private class PlayersHandler implements HttpHandler {
        private static final String CACHE_KEY_ALL = "players";
        private static final String CACHE_KEY_ONLINE = "players:online";
        private static final String CACHE_KEY_OFFLINE = "players:offline";

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (handleCors(exchange)) return;

            try {
                String query = exchange.getRequestURI().getQuery();
                // An empty value such as "filter=" is neither null nor a valid value, so it gets a
                // 400.
                Map<String, String> params = parseQuery(query);
                String filter = params.get("filter");

                // Validate filter parameter
                if (filter != null && !filter.equals("online") && !filter.equals("offline")) {
                    // Rejected before the cache lookup, so bad filters never create cache entries.
                    sendJsonResponse(exchange, 400, Map.of(
                        "error", "Invalid filter parameter",
                        "valid_values", List.of("online", "offline")
                    ));
                    return;
                }

                // Determine cache key based on filter
                String cacheKey = filter == null ? CACHE_KEY_ALL :
                                  filter.equals("online") ? CACHE_KEY_ONLINE : CACHE_KEY_OFFLINE;

                // Check cache first
                if (cacheEnabled) {
                    CachedResponse cached = playersCache.getIfPresent(cacheKey);
                    if (cached != null) {
                        markCacheHit();
                        sendJsonResponse(exchange, 200, cached.data());
                        return;
                    }
                }

                // Build response on server thread
                Map<String, Object> response = executeOnServerThread(() -> {
                    // Tracker session info decides online status; the live player list supplies
                    // only names and positions.
                    Map<String, Map<String, Object>> allSessions = playerTracker.getAllSessionInfo();
                    // Indexed by the UUID's string form so it can be matched against the tracker's
                    // keys.
                    Map<String, ServerPlayer> onlinePlayers = new HashMap<>();

                    for (ServerPlayer player : minecraftServer.getPlayerList().getPlayers()) {
                        onlinePlayers.put(player.getUUID().toString(), player);
                    }

                    List<Map<String, Object>> playerList = new ArrayList<>();
                    // Counted before filtering, so "online" is the server-wide online count even
                    // when filter=offline returns only offline players.
                    int onlineCount = 0;

                    for (Map.Entry<String, Map<String, Object>> entry : allSessions.entrySet()) {
                        String uuid = entry.getKey();
                        Map<String, Object> sessionInfo = entry.getValue();
                        // Anything other than Boolean TRUE under "online", including a missing
                        // key, counts as offline.
                        boolean isOnline = Boolean.TRUE.equals(sessionInfo.get("online"));

                        if (isOnline) onlineCount++;

                        // Apply filter
                        if (filter != null) {
                            if (filter.equals("online") && !isOnline) continue;
                            if (filter.equals("offline") && isOnline) continue;
                        }

                        Map<String, Object> p = new LinkedHashMap<>();

                        if (isOnline) {
                            ServerPlayer player = onlinePlayers.get(uuid);
                            // A session marked online with no matching live player is left out of
                            // the list but has already been counted in onlineCount, so "online"
                            // can exceed the number of online entries in "players".
                            if (player == null) continue;
                            p.put("name", player.getName().getString());
                            p.put("uuid", uuid);
                            // Session keys named "name" or "uuid" overwrite the values just put,
                            // while keeping their position in the map.
                            p.putAll(sessionInfo);
                            // Coordinates are rounded to whole numbers; for example, x = -12.5
                            // becomes -12, since Math.round rounds halves upward.
                            p.put("position", Map.of(
                                "x", Math.round(player.getX()),
                                "y", Math.round(player.getY()),
                                "z", Math.round(player.getZ()),
                                "dimension", player.level().dimension().location().toString()
                            ));
                        } else {
                            // Offline players get their name from the stats reader and have no
                            // position.
                            String name = statsReader.getPlayerName(uuid);
                            p.put("name", name);
                            p.put("uuid", uuid);
                            p.putAll(sessionInfo);
                        }

                        playerList.add(p);
                    }

                    Map<String, Object> result = new LinkedHashMap<>();
                    // total counts the entries left after filtering and skipping; for example, 3
                    // online and 5 offline sessions with filter=offline give total 5 and online 3.
                    result.put("total", playerList.size());
                    result.put("online", onlineCount);
                    result.put("max", minecraftServer.getMaxPlayers());
                    result.put("players", playerList);
                    result.put("timestamp", System.currentTimeMillis());
                    return result;
                });

                // Cache the response
                if (cacheEnabled) {
                    playersCache.put(cacheKey, new CachedResponse(wrapUnmodifiable(response), System.currentTimeMillis()));
                }

                sendJsonResponse(exchange, 200, response);
            } catch (Exception e) {
                LOGGER.error("[HTTP] Error handling /players request", e);
                sendJsonResponse(exchange, 500, Map.of("error", "Internal server error"));
            }
        }
    }

    /**
     * Dispatches on the lowercased path to server-wide aggregates, a single player, or all
     * players.
     */
    private class StatsHandler implements HttpHandler {
        private static final String ALL_STATS_CACHE_KEY = "all";
        private static final String SERVER_STATS_CACHE_KEY = "server";

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (handleCors(exchange)) return;

            try {
                // Lowercasing lets upper-case hex in a UUID match the lower-case pattern, and
                // makes "/STATS/SERVER" route like "/stats/server".
                String path = exchange.getRequestURI().getPath().toLowerCase();

                // Check if it's /stats/server
                if (path.equals("/stats/server") || path.equals("/stats/server/")) {
                    handleServerStats(exchange);
                    return;
                }

                // Check if it's /stats/{uuid}, with or without dashes; the dashed form is handed on
                if (path.matches("/stats/(" + UUID_PATTERN + "|[a-f0-9]{32})")) {
                    // The "/stats/" prefix is cut off and only the id part is normalized;
                    // "/stats/0123456789abcdef0123456789abcdef" matches the 32-character form.
                    String uuid = StatsUtils.normalizeUuid(path.substring("/stats/".length()));
                    handleSinglePlayer(exchange, uuid);
                } else if (path.equals("/stats") || path.equals("/stats/")) {
                    handleAllPlayers(exchange);
                } else {
                    // Any other trailing segment, such as "/stats/steve", reaches this 404.
                    sendJsonResponse(exchange, 404, Map.of("error", "Not found"));
                }
            } catch (Exception e) {
                LOGGER.error("[HTTP] Error handling /stats request", e);
                sendJsonResponse(exchange, 500, Map.of("error", "Internal server error"));
            }
        }

        /**
         * Has its own cache, using the stats TTL, under a fixed key.
         */
        private void handleServerStats(HttpExchange exchange) throws IOException {
            // Check cache first
            if (cacheEnabled) {
                CachedResponse cached = serverStatsCache.getIfPresent(SERVER_STATS_CACHE_KEY);
                if (cached != null) {
                    markCacheHit();
                    sendJsonResponse(exchange, 200, cached.data());
                    return;
                }
            }

            // Build response on server thread
            Map<String, Object> response = executeOnServerThread(() -> {
                // Get all player stats and aggregate them
                Map<String, Map<String, Object>> allStats = statsReader.getAllPlayerStats();
                // The aggregation and the advancement loop below both read the same allStats map,
                // so they cover the same set of players.
                Map<String, Object> serverStats = statsReader.getServerStats(allStats);

                // Add timestamp
                serverStats.put("timestamp", System.currentTimeMillis());

                // Collect and aggregate advancement counts
                long totalCompleted = 0;
                // The sets remove duplicate IDs across players, while the long counters count
                // every completion.
                Set<String> allUniqueIds = new HashSet<>();
                Set<String> vanillaUniqueIds = new HashSet<>();
                Set<String> moddedUniqueIds = new HashSet<>();
                long vanillaTotalCompleted = 0;
                long moddedTotalCompleted = 0;

                // For example, if player A completed minecraft:story/root and other:a, and player
                // B completed minecraft:story/root, then total is 3 and unique is 2; vanilla has 2
                // total and 1 unique, and modded has 1 total and 1 unique.
                for (String uuid : allStats.keySet()) {
                    Set<String> completedIds = advancementsReader.getCompletedAdvancementIds(uuid);
                    totalCompleted += completedIds.size();

                    // Track unique IDs for deduplication
                    allUniqueIds.addAll(completedIds);

                    // Track advancements by namespace
                    for (String id : completedIds) {
                        // Any ID outside the "minecraft:" namespace, including one with no
                        // namespace, counts as modded.
                        if (id.startsWith("minecraft:")) {
                            vanillaUniqueIds.add(id);
                            vanillaTotalCompleted++;
                        } else {
                            moddedUniqueIds.add(id);
                            moddedTotalCompleted++;
                        }
                    }
                }

                // Build advancements object
                Map<String, Object> advancements = new LinkedHashMap<>();
                advancements.put("total_completed", totalCompleted);
                advancements.put("unique_completed", allUniqueIds.size());

                Map<String, Object> vanilla = new LinkedHashMap<>();
                vanilla.put("total_completed", vanillaTotalCompleted);
                vanilla.put("unique_completed", vanillaUniqueIds.size());
                advancements.put("vanilla", vanilla);

                Map<String, Object> modded = new LinkedHashMap<>();
                modded.put("total_completed", moddedTotalCompleted);
                modded.put("unique_completed", moddedUniqueIds.size());
                advancements.put("modded", modded);

                serverStats.put("advancements", advancements);

                return serverStats;
            });

            // Cache the response
            if (cacheEnabled) {
                serverStatsCache.put(SERVER_STATS_CACHE_KEY, new CachedResponse(wrapUnmodifiable(response), System.currentTimeMillis()));
            }

            sendJsonResponse(exchange, 200, response);
        }

        // Stats to exclude from /stats (all players) - these are verbose detailed stats
        // that are available in /stats/{uuid} for individual player queries
        private static final Set<String> EXCLUDED_FROM_ALL_PLAYERS = Set.of(
            "custom", "mined", "killed", "killed_by", "used", "crafted", "picked_up", "dropped", "broken"
        );

        /**
         * Summarizes every player who has stats, merging in session info and a
         * completed-advancement count, and caches the result under the single "all" key.
         */
        private void handleAllPlayers(HttpExchange exchange) throws IOException {
            // Check cache first
            if (cacheEnabled) {
                CachedResponse cached = statsCache.getIfPresent(ALL_STATS_CACHE_KEY);
                if (cached != null) {
                    markCacheHit();
                    sendJsonResponse(exchange, 200, cached.data());
                    return;
                }
            }

            // Build response on server thread - filter out verbose detailed stats
            Map<String, Object> response = executeOnServerThread(() -> {
                // Kept entries are copied into a new map per player, so the reader's maps are left
                // unchanged.
                Map<String, Map<String, Object>> allStats = statsReader.getAllPlayerStats();

                // Filter out verbose stats categories
                Map<String, Map<String, Object>> filteredStats = new LinkedHashMap<>();
                for (Map.Entry<String, Map<String, Object>> entry : allStats.entrySet()) {
                    String uuid = entry.getKey();
                    Map<String, Object> stats = entry.getValue();
                    Map<String, Object> filtered = new LinkedHashMap<>();

                    for (Map.Entry<String, Object> statEntry : stats.entrySet()) {
                        if (!EXCLUDED_FROM_ALL_PLAYERS.contains(statEntry.getKey())) {
                            filtered.put(statEntry.getKey(), statEntry.getValue());
                        }
                    }

                    Map<String, Object> sessionInfo = playerTracker.getSessionInfo(uuid);
                    // Session keys are merged after the stat entries, so a session key with the
                    // same name as a stat replaces it.
                    filtered.putAll(sessionInfo);
                    // false requests no partial-progress data; only the "completed" value is used.
                    Map<String, Object> playerAdvancements = advancementsReader.getPlayerAdvancements(uuid, false);
                    // Add completed advancement count
                    if (playerAdvancements != null) {
                        // Set after the session merge, so this count wins over any key with the
                        // same name. If the map has no "completed" key, this stores null, which
                        // Gson writes as JSON null.
                        filtered.put("advancements_completed", playerAdvancements.get("completed"));
                    } else {
                        filtered.put("advancements_completed", 0);
                    }
                    filteredStats.put(uuid, filtered);
                }

                Map<String, Object> result = new LinkedHashMap<>();
                // playerCount is the number of players that getAllPlayerStats returned.
                result.put("playerCount", filteredStats.size());
                result.put("timestamp", System.currentTimeMillis());
                result.put("players", filteredStats);
                return result;
            });

            // Cache the response
            if (cacheEnabled) {
                statsCache.put(ALL_STATS_CACHE_KEY, new CachedResponse(wrapUnmodifiable(response), System.currentTimeMillis()));
            }

            sendJsonResponse(exchange, 200, response);
        }

        /**
         * The option flags form part of the cache key. For example,
         * include_ranks=true&include_advancements=false gives "<uuid>:ranks:noadv", while a
         * request with defaults uses the bare lowercased UUID.
         */
        private void handleSinglePlayer(HttpExchange exchange, String uuid) throws IOException {
            // Parse query parameters
            String query = exchange.getRequestURI().getQuery();
            Map<String, String> params = parseQuery(query);
            // Only the literal "true", in any case, turns ranks on; "1" or "yes" leave them off.
            boolean includeRanks = "true".equalsIgnoreCase(params.get("include_ranks"));
            // Advancements are on unless the value is "false" in any case, so a misspelt value
            // keeps them on.
            boolean includeAdvancements = !"false".equalsIgnoreCase(params.get("include_advancements")); // default true
            // include_partial is added to the key even when advancements are off, so such requests
            // use two keys for the same content.
            boolean includePartial = "true".equalsIgnoreCase(params.get("include_partial")); // default false

            // Include parameters in cache key
            String cacheKey = uuid.toLowerCase() +
                (includeRanks ? ":ranks" : "") +
                (includeAdvancements ? "" : ":noadv") +
                (includePartial ? ":partial" : "");

            // Check cache first
            if (cacheEnabled) {
                // Shares statsCache with the all-players entry, under different keys.
                CachedResponse cached = statsCache.getIfPresent(cacheKey);
                if (cached != null) {
                    markCacheHit();
                    sendJsonResponse(exchange, 200, cached.data());
                    return;
                }
            }

            // Build response on server thread
            Map<String, Object> response = executeOnServerThread(() -> {
                // Ranking needs every player's stats, so this branch loads all of them and picks
                // this player's map; the other branch loads only the one player.
                if (includeRanks) {
                    Map<String, Map<String, Object>> allStats = statsReader.getAllPlayerStats();
                    String normalizedUuid = StatsUtils.normalizeUuid(uuid);
                    Map<String, Object> stats = allStats.get(normalizedUuid);

                    if (stats == null) {
                        // A null from the supplier reaches the 404 branch below and is not cached,
                        // so a player whose data appears later is found on the next request.
                        return null;
                    }

                    Map<String, Object> sessionInfo = playerTracker.getSessionInfo(uuid);
                    stats.putAll(sessionInfo);

                    // Ranks are computed against allStats for every stat in VALID_STATS; a null
                    // result leaves out the "ranks" key.
                    Map<String, Map<String, Object>> ranks = statsReader.getRanksForPlayer(uuid, VALID_STATS, allStats);
                    if (ranks != null) {
                        stats.put("ranks", ranks);
                    }

                    if (includeAdvancements) {
                        Map<String, Object> advancements = advancementsReader.getPlayerAdvancements(uuid, includePartial);
                        if (advancements != null) {
                            // Metadata is added to the entries in place before the map is
                            // attached.
                            enrichAdvancementsWithMetadata(advancements);
                            stats.put("advancements", advancements);
                        }
                    }

                    return stats;
                } else {
                    Map<String, Object> stats = statsReader.getPlayerStats(uuid);

                    if (stats == null) {
                        return null;
                    }

                    Map<String, Object> sessionInfo = playerTracker.getSessionInfo(uuid);
                    stats.putAll(sessionInfo);

                    if (includeAdvancements) {
                        Map<String, Object> advancements = advancementsReader.getPlayerAdvancements(uuid, includePartial);
                        if (advancements != null) {
                            enrichAdvancementsWithMetadata(advancements);
                            stats.put("advancements", advancements);
                        }
                    }

                    return stats;
                }
            });

            // null here means the stats reader had no stats for the player.
            if (response == null) {
                sendJsonResponse(exchange, 404, Map.of("error", "Player not found"));
            } else {
                // Cache the response
                if (cacheEnabled) {
                    statsCache.put(cacheKey, new CachedResponse(wrapUnmodifiable(response), System.currentTimeMillis()));
                }
                sendJsonResponse(exchange, 200, response);
            }
        }
    }

    /**
     * Enriches advancement data with metadata (title, description, icon, frame).
     * Uses the AdvancementMetadataProvider to look up metadata by advancement id.
     *
     * @param advancements The advancements map with categories containing list entries
     */
    @SuppressWarnings("unchecked")
    private void enrichAdvancementsWithMetadata(Map<String, Object> advancements) {
        // Walks the categories map, then each category's "list", then each entry, adding title,
        // description, icon and frame in place; a level with an unexpected type is skipped rather
        // than causing a failure.
        Object categoriesObj = advancements.get("categories");
        if (!(categoriesObj instanceof Map)) {
            return;
        }

        Map<String, Object> categories = (Map<String, Object>) categoriesObj;
        for (Object categoryObj : categories.values()) {
            if (!(categoryObj instanceof Map)) {
                continue;
            }

            Map<String, Object> category = (Map<String, Object>) categoryObj;
            Object listObj = category.get("list");
            if (!(listObj instanceof List)) {
                continue;
            }

            List<Map<String, Object>> list = (List<Map<String, Object>>) listObj;
            for (Map<String, Object> entry : list) {
                // Entries without an id are left unchanged.
                String id = (String) entry.get("id");
                if (id == null) {
                    continue;
                }

                AdvancementMetadataProvider.AdvancementMetadata metadata = advancementMetadataProvider.getMetadata(id);
                if (metadata != null) {
                    // Add metadata fields to the entry
                    entry.put("title", metadata.title());
                    entry.put("description", metadata.description());
                    entry.put("icon", metadata.icon());
                    entry.put("frame", metadata.frame());
                } else {
                    // If metadata not found, add null values
                    entry.put("title", null);
                    // Writing nulls gives every enriched entry the same four keys, and
                    // serializeNulls makes them appear as JSON null.
                    entry.put("description", null);
                    entry.put("icon", null);
                    entry.put("frame", null);
                }
            }
        }
    }

    /**
     * Validates stat and limit, clamps the limit, then serves the reply from the cache or builds
     * the entries on the server thread.
     */
    private class LeaderboardHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (handleCors(exchange)) return;

            try {
                String query = exchange.getRequestURI().getQuery();
                Map<String, String> params = parseQuery(query);

                // A missing stat defaults to play_time; the name must match VALID_STATS exactly,
                // because no lowercasing is done.
                String stat = params.getOrDefault("stat", "play_time");
                if (!VALID_STATS.contains(stat)) {
                    sendJsonResponse(exchange, 400, Map.of(
                        "error", "Invalid stat parameter",
                        "valid_stats", VALID_STATS
                    ));
                    return;
                }

                int limit;
                try {
                    // A non-numeric or out-of-range value such as "abc" or "99999999999" throws
                    // here and yields a 400.
                    limit = Integer.parseInt(params.getOrDefault("limit", "10"));
                } catch (NumberFormatException e) {
                    sendJsonResponse(exchange, 400, Map.of("error", "Invalid limit parameter"));
                    return;
                }

                // Zero and negative limits are rejected rather than clamped.
                if (limit < 1) {
                    sendJsonResponse(exchange, 400, Map.of("error", "Limit must be positive"));
                    return;
                }
                // For example, limit=500 with maxLeaderboardLimit 100 becomes 100.
                limit = Math.min(limit, maxLeaderboardLimit);

                // Create final copy for lambda
                final int finalLimit = limit;
                // Built from the clamped value, so when the maximum is 100, limit=500 and
                // limit=100 share the key "play_time:100".
                String cacheKey = stat + ":" + limit;

                // Check cache first
                if (cacheEnabled) {
                    CachedResponse cached = leaderboardCache.getIfPresent(cacheKey);
                    if (cached != null) {
                        markCacheHit();
                        sendJsonResponse(exchange, 200, cached.data());
                        return;
                    }
                }

                // Build response on server thread
                Map<String, Object> response = executeOnServerThread(() -> {
                    // getLeaderboard decides how entries are ordered; finalLimit is the requested
                    // cap on their number.
                    List<Map<String, Object>> leaderboard = statsReader.getLeaderboard(stat, finalLimit);

                    for (Map<String, Object> entry : leaderboard) {
                        String uuid = (String) entry.get("uuid");
                        // Each entry is expected to carry a "uuid" string; its session info is
                        // merged into the entry map in place.
                        Map<String, Object> sessionInfo = playerTracker.getSessionInfo(uuid);
                        entry.putAll(sessionInfo);
                    }

                    Map<String, Object> result = new LinkedHashMap<>();
                    result.put("stat", stat);
                    result.put("timestamp", System.currentTimeMillis());
                    result.put("entries", leaderboard);
                    return result;
                });

                // Cache the response
                if (cacheEnabled) {
                    leaderboardCache.put(cacheKey, new CachedResponse(wrapUnmodifiable(response), System.currentTimeMillis()));
                }

                sendJsonResponse(exchange, 200, response);
            } catch (Exception e) {
                LOGGER.error("[HTTP] Error handling /leaderboard request", e);
                sendJsonResponse(exchange, 500, Map.of("error", "Internal server error"));
            }
        }
    }

    /**
     * Reports version, uptime, config values, cache contents, pool load and player counts; its
     * response is never cached.
     */
    private class DebugHandler implements HttpHandler {
        private static final String MOD_VERSION = "1.2.1";

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (handleCors(exchange)) return;

            // Check if endpoint is enabled
            if (!Config.SERVER.debugEndpointEnabled.get()) {
                // The setting is read on each request, so if it reads false after start, the
                // /debug context registered at start answers 404.
                sendJsonResponse(exchange, 404, Map.of("error", "Not found"));
                return;
            }

            try {
                Map<String, Object> response = new LinkedHashMap<>();

                // Stats API info
                long uptimeSeconds = (System.currentTimeMillis() - startTimeMillis) / 1000;
                // Uptime counts from start in whole seconds, rounded down.
                Map<String, Object> statsApi = new LinkedHashMap<>();
                statsApi.put("version", MOD_VERSION);
                statsApi.put("uptime", formatUptime(uptimeSeconds));
                statsApi.put("uptimeSeconds", uptimeSeconds);
                response.put("statsApi", statsApi);

                // Config values
                Map<String, Object> config = new LinkedHashMap<>();
                // Values are read from Config at request time rather than from this instance's
                // fields.
                config.put("httpPort", Config.SERVER.httpPort.get());
                config.put("bindAddress", Config.SERVER.bindAddress.get());
                config.put("threadPoolSize", Config.SERVER.threadPoolSize.get());
                config.put("corsAllowedOrigins", Config.SERVER.corsAllowedOrigins.get());
                config.put("cacheEnabled", Config.SERVER.cacheEnabled.get());
                config.put("realtimeCacheTtlSeconds", Config.SERVER.realtimeCacheTtlSeconds.get());
                config.put("statsCacheTtlSeconds", Config.SERVER.statsCacheTtlSeconds.get());
                config.put("logLevel", Config.SERVER.logLevel.get());
                config.put("requestLogging", Config.SERVER.requestLogging.get());
                response.put("config", config);

                // Cache info
                if (cacheEnabled) {
                    Map<String, Object> cacheInfo = new LinkedHashMap<>();
                    Map<String, Object> entries = new LinkedHashMap<>();

                    // For these caches only one key is checked: "/health" looks up "health" and
                    // "/players" looks up "players", so filtered player lists are not shown.
                    addCacheEntry(entries, "/health", healthCache);
                    addCacheEntry(entries, "/players", playersCache);
                    addCacheEntries(entries, "/stats", statsCache);
                    addCacheEntries(entries, "/leaderboard", leaderboardCache);

                    cacheInfo.put("entries", entries);
                    response.put("cache", cacheInfo);
                } else {
                    Map<String, Object> cacheInfo = new LinkedHashMap<>();
                    cacheInfo.put("enabled", false);
                    response.put("cache", cacheInfo);
                }

                // Thread pool info
                Map<String, Object> threadPool = new LinkedHashMap<>();
                // These counts are snapshots from ThreadPoolExecutor and can be slightly off while
                // tasks start or finish.
                if (executor != null) {
                    threadPool.put("activeThreads", executor.getActiveCount());
                    threadPool.put("poolSize", executor.getPoolSize());
                    threadPool.put("queuedTasks", executor.getQueue().size());
                }
                response.put("threadPool", threadPool);

                // Players
                Map<String, Object> players = new LinkedHashMap<>();
                players.put("online", playerTracker.getOnlineCount());
                players.put("tracked", playerTracker.getTrackedCount());
                response.put("players", players);

                sendJsonResponse(exchange, 200, response);
            } catch (Exception e) {
                LOGGER.error("[HTTP] Error handling /debug request", e);
                sendJsonResponse(exchange, 500, Map.of("error", "Internal server error"));
            }
        }

        /**
         * For example, 3725 seconds gives "1h 2m 5s", 125 gives "2m 5s" and 45 gives "45s"; zero
         * units are kept once a larger unit is shown, so 3600 gives "1h 0m 0s".
         */
        private String formatUptime(long seconds) {
            long hours = seconds / 3600;
            long minutes = (seconds % 3600) / 60;
            long secs = seconds % 60;

            if (hours > 0) {
                return String.format("%dh %dm %ds", hours, minutes, secs);
            } else if (minutes > 0) {
                return String.format("%dm %ds", minutes, secs);
            } else {
                return String.format("%ds", secs);
            }
        }

        private void addCacheEntry(Map<String, Object> entries, String path, Cache<String, CachedResponse> cache) {
            if (cache == null) return;
            // The cache key is the display path without its leading slash.
            CachedResponse cached = cache.getIfPresent(path.substring(1)); // Remove leading /
            if (cached != null) {
                entries.put(path, createCacheEntryInfo(cached));
            }
        }

        private void addCacheEntries(Map<String, Object> entries, String basePath, Cache<String, CachedResponse> cache) {
            if (cache == null) return;
            // Iterates the cache's live map view and turns each key into a display path. "all"
            // becomes "/stats", "deaths:10" under "/leaderboard" becomes
            // "/leaderboard?stat=deaths&limit=10", and "<uuid>:ranks" becomes
            // "/stats/<uuid>:ranks".
            cache.asMap().forEach((key, cached) -> {
                String displayPath;
                // Checked before the leaderboard branch; no leaderboard key equals "all", because
                // each one contains a colon.
                if (key.equals("all")) {
                    displayPath = basePath;
                } else if (basePath.equals("/leaderboard")) {
                    // Leaderboard cache key format: "stat:limit"
                    displayPath = basePath + "?stat=" + key.replace(":", "&limit=");
                } else {
                    displayPath = basePath + "/" + key;
                }
                entries.put(displayPath, createCacheEntryInfo(cached));
            });
        }

        private Map<String, Object> createCacheEntryInfo(CachedResponse cached) {
            Map<String, Object> info = new LinkedHashMap<>();
            // Age is rounded down to whole seconds, so an entry 2.9 seconds old shows "2s".
            long ageSeconds = (System.currentTimeMillis() - cached.timestamp()) / 1000;
            info.put("age", ageSeconds + "s");

            // Estimate size by JSON serialization
            String json = gson.toJson(cached.data());
            // Size is the character count of the pretty-printed JSON, not a byte count, and the
            // map is serialized again on every /debug request.
            info.put("size", json.length());
            return info;
        }
    }
}
