/*
 * Declares the mod's server-side settings as a NeoForge ModConfigSpec. The static block builds the
 * spec and the ServerConfig holder together from one Builder, so SPEC and SERVER describe the same
 * entries. SPEC carries the layout and limits, and SERVER holds the typed value handles that code
 * reads from. Every entry sits under a single "server" section, with ranges and validators
 * attached at definition time.
 */
package com.velrolia.statsapi;

import java.net.InetAddress;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class Config {

  public static final ModConfigSpec SPEC;
  public static final ServerConfig SERVER;

  static {
    // configure calls the ServerConfig constructor with the Builder and then builds the spec from
    // the values it defined, returning both as a pair: the left side is the holder and the right
    // side is the spec.
    Pair<ServerConfig, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(ServerConfig::new);
    SPEC = pair.getRight();
    SERVER = pair.getLeft();
  }

  public static class ServerConfig {

    public final ModConfigSpec.IntValue httpPort;
    public final ModConfigSpec.ConfigValue<String> bindAddress;
    public final ModConfigSpec.IntValue threadPoolSize;
    public final ModConfigSpec.IntValue shutdownTimeoutSeconds;

    public final ModConfigSpec.ConfigValue<String> corsAllowedOrigins;
    public final ModConfigSpec.IntValue maxLeaderboardLimit;

    public final ModConfigSpec.BooleanValue cacheEnabled;
    public final ModConfigSpec.IntValue realtimeCacheTtlSeconds;
    public final ModConfigSpec.IntValue statsCacheTtlSeconds;

    public final ModConfigSpec.ConfigValue<String> logLevel;
    public final ModConfigSpec.BooleanValue requestLogging;
    public final ModConfigSpec.BooleanValue debugEndpointEnabled;

    ServerConfig(ModConfigSpec.Builder builder) {
      // push opens the "server" section, and every define up to the matching pop below is placed
      // inside it.
      builder.comment("Stats API Server Configuration").push("server");

      // The lower bound of 1024 excludes privileged ports, so a value such as 80 falls outside the
      // allowed range of 1024 to 65535.
      httpPort = builder
        .comment("HTTP server port")
        .defineInRange("httpPort", 25580, 1024, 65535);

      bindAddress = builder
        .comment("Bind address (0.0.0.0 for all interfaces, 127.0.0.1 for localhost only)")
        .define("bindAddress", "0.0.0.0", obj -> {
          if (obj instanceof String str) {
            try {
              InetAddress.getByName(str);
              return true;
            } catch (Exception e) {
              return false;
            }
          }

          return false;
        });

      threadPoolSize = builder
        .comment("Number of threads for HTTP request handling")
        .defineInRange("threadPoolSize", 4, 1, 32);

      shutdownTimeoutSeconds = builder
        .comment("Seconds to wait for requests to complete on shutdown")
        .defineInRange("shutdownTimeoutSeconds", 2, 1, 30);

      // API Configuration
      corsAllowedOrigins = builder
        .comment("CORS allowed origins (* for all, or comma-separated list)")
        .define("corsAllowedOrigins", "*");

      maxLeaderboardLimit = builder
        .comment("Maximum entries returned by leaderboard endpoint")
        .defineInRange("maxLeaderboardLimit", 100, 10, 1000);

      cacheEnabled = builder
        .comment("Enable response caching for HTTP endpoints")
        .define("cacheEnabled", true);

      // The two TTLs are kept separate so that /health and /players data can be held for at most
      // 300 seconds while stats can be held for up to 3600. Both have a minimum of 1, so a zero
      // TTL cannot be configured.
      realtimeCacheTtlSeconds = builder
        .comment("Cache TTL in seconds for real-time endpoints (/health, /players)")
        .defineInRange("realtimeCacheTtlSeconds", 5, 1, 300);

      statsCacheTtlSeconds = builder
        .comment("Cache TTL in seconds for stats endpoints (/stats, /leaderboard)")
        .defineInRange("statsCacheTtlSeconds", 60, 1, 3600);

      // Logging Configuration
      logLevel = builder
        .comment("Logging level (ERROR, WARN, INFO, DEBUG, TRACE)")
        .define("logLevel", "INFO", obj -> {
          // The comparison is case-sensitive, so "info" or "Info" fails; only the five upper-case
          // names pass.
          if (obj instanceof String str) {
            return str.equals("ERROR") || str.equals("WARN") || str.equals("INFO") || str.equals("DEBUG") || str.equals("TRACE");
          }

          return false;
        });

      requestLogging = builder
        .comment("Enable HTTP request logging")
        .define("requestLogging", false);

      debugEndpointEnabled = builder
          .comment("Enable /debug endpoint for troubleshooting")
          .define("debugEndpointEnabled", false);

      // Closes the "server" section opened at the start, so any define added after this line would
      // sit outside that section.
      builder.pop();
    }
  }
}
