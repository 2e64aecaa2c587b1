package com.velrolia.statsapi;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility methods for stats processing.
 */
public final class StatsUtils {

    private static final int TICKS_PER_SECOND = 20;

    private StatsUtils() {
        // Utility class
    }

    /**
     * Normalize UUID to standard dash-separated format.
     * Accepts UUIDs both with and without dashes.
     */
    public static String normalizeUuid(String uuid) {
        // Null marks invalid input for every rejected case, so callers must handle null rather
        // than an exception.
        if (uuid == null || uuid.isEmpty()) {
            return null;
        }
        
        // Remove any whitespace and convert to lowercase
        String cleaned = uuid.toLowerCase().trim();
        
        // If already in dash format, validate and return
        if (cleaned.contains("-")) {
            // Any input with a dash must match the full 8-4-4-4-12 lower-case hex form; partly
            // dashed input is rejected, not repaired.
            if (!cleaned.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) {
                return null;
            }
            return cleaned;
        }
        
        // If 32 characters without dashes, insert them
        if (cleaned.length() == 32) {
            // Validate it's all hex
            if (!cleaned.matches("[a-f0-9]{32}")) {
                return null;
            }
            // Groups of 8, 4, 4, 4 and 12 characters add up to the 32 already checked as hex, so
            // the match always succeeds here.
            return cleaned.replaceFirst(
                "(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})",
                "$1-$2-$3-$4-$5"
            );
        }
        
        // Invalid format
        return null;
    }

    /**
     * Format play time ticks as human-readable string (e.g., "34h 15m").
     */
    public static String formatPlaytime(long ticks) {
        // Negative ticks show as zero; at 20 ticks per second, 72000 ticks is 3600 seconds, giving
        // "1h 0m", and partial minutes are dropped.
        if (ticks < 0) return "0m";
        
        long totalSeconds = ticks / TICKS_PER_SECOND;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;

        if (hours > 0) {
            return String.format("%dh %dm", hours, minutes);
        }
        return String.format("%dm", minutes);
    }

    /**
     * Format distance in centimeters to human-readable string.
     */
    public static String formatDistance(long cm) {
        if (cm < 0) return "0 blocks";
        
        double blocks = cm / 100.0;
        if (blocks >= 1000) {
            return String.format("%.1fkm", blocks / 1000);
        }
        return String.format("%.0f blocks", blocks);
    }

    /**
     * Parse URL query parameters into a map.
     * @param query Query string (without leading ?)
     * @return Map of parameter names to values
     */
    public static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }

        for (String param : query.split("&")) {
            // The limit of 2 keeps any later "=" in the value, so "a=b=c" gives key "a" and value
            // "b=c".
            String[] pair = param.split("=", 2);
            if (pair.length == 2) {
                String key = decodeUrlComponent(pair[0]);
                String value = decodeUrlComponent(pair[1]);
                // Reject invalid parameter keys (null or empty)
                if (key != null && !key.isEmpty()) {
                    // Later duplicates of a key overwrite earlier ones.
                    params.put(key, value);
                }
            } else if (pair.length == 1 && !pair[0].isEmpty()) {
                String key = decodeUrlComponent(pair[0]);
                if (key != null && !key.isEmpty()) {
                    params.put(key, "");
                }
            }
        }
        return params;
    }

    /**
     * URL decode a component safely.
     * Returns the original string if decoding fails.
     */
    private static String decodeUrlComponent(String encoded) {
        if (encoded == null) return null;
        try {
            // The decoder also turns "+" into a space; malformed percent escapes throw, and the
            // raw text is kept instead.
            return URLDecoder.decode(encoded, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return encoded; // Return original if decoding fails
        }
    }
}
