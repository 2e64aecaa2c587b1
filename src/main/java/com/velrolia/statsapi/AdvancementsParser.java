package com.velrolia.statsapi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses Minecraft player advancement JSON files.
 *
 * Advancement files are stored in the world's advancements directory,
 * one file per player named by UUID (e.g., {@code <uuid>.json}).
 *
 * Format:
 * {@code
 * {
 *   "DataVersion": 3465,
 *   "minecraft:story/mine_stone": {
 *     "criteria": {
 *       "get_stone": "2025-08-05 16:55:39 +0300"
 *     },
 *     "done": true
 *   }
 * }
 * }
 *
 * This parser:
 * - Skips DataVersion, recipe and root advancements
 * - Groups advancements by category (e.g., "minecraft:story")
 * - Converts criterion timestamps to epoch milliseconds
 */
public class AdvancementsParser {

  private static final Logger LOGGER = LoggerFactory.getLogger("StatsAPI");
  static final long MAX_FILE_SIZE = 10 * 1024 * 1024; // 10MB limit

  private static final DateTimeFormatter MC_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern(
      "yyyy-MM-dd HH:mm:ss Z");

  // Internal entry for parsed JSON data
  record AdvancementEntry(
      String id,
      boolean done,
      Map<String, Long> criteria // criterion name → timestamp (epoch ms), 0 if no timestamp
  ) {
  }

  /**
   * Parses an advancement file and groups advancements by category.
   *
   * @param file            Path to the advancement JSON file
   * @param includePartial  Whether to include incomplete advancements
   * @return Map with "completed", "total", "categories" keys, or null on failure
   * @throws IOException if the file cannot be read
   */
  public static Map<String, Object> parseAdvancementsFile(Path file, boolean includePartial)
      throws IOException {
    // A missing file returns null, which callers see the same way as unparsable content.
    if (!Files.exists(file)) {
      return null;
    }

    long fileSize = Files.size(file);
    // The size check runs before reading, so the whole file is never loaded into memory when it
    // exceeds 10MB (10 * 1024 * 1024 = 10485760 bytes).
    if (fileSize > MAX_FILE_SIZE) {
      LOGGER.warn("[Advancements] File too large, skipping: {} ({} bytes)", file, fileSize);
      return null;
    }

    String content = Files.readString(file);
    return parseAdvancementsJson(content, includePartial);
  }

  /**
   * Parses advancement JSON content and groups advancements by category.
   *
   * @param jsonContent    Raw JSON string from a Minecraft advancements file
   * @param includePartial Whether to include incomplete advancements
   * @return Map with "completed", "total", "categories" keys, or null on failure
   */
  public static Map<String, Object> parseAdvancementsJson(String jsonContent, boolean includePartial) {
    JsonObject root;

    try {
      JsonElement parsed = JsonParser.parseString(jsonContent);
      if (!parsed.isJsonObject()) {
        LOGGER.warn("[Advancements] Content is not a JSON object");
        return null;
      }
      root = parsed.getAsJsonObject();
    } catch (JsonSyntaxException e) {
      LOGGER.warn("[Advancements] Invalid JSON syntax: {}", e.getMessage());
      return null;
    }

    // Filter and parse all advancements (skips recipes, root, and DataVersion)
    Map<String, AdvancementEntry> filtered = filterAdvancements(root);

    // Group by category and calculate totals
    return groupByCategory(filtered, includePartial);
  }

  /**
   * Filters the raw JSON to extract only relevant advancements.
   * Skips: DataVersion, recipes, root advancements.
   */
  static Map<String, AdvancementEntry> filterAdvancements(JsonObject root) {
    // LinkedHashMap keeps file order, so categories and lists come out in the order they appear in
    // the JSON.
    Map<String, AdvancementEntry> result = new LinkedHashMap<>();

    for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
      String key = entry.getKey();

      // Skip non-advancement entries
      if (key.equals("DataVersion")) continue;

      // Skip recipe advancements
      if (key.contains("/recipe/") || isRecipeAdvancement(key)) continue;

      // Skip root advancements (ending with ":root" or "/root")
      if (isRootAdvancement(key)) continue;

      JsonElement value = entry.getValue();
      if (!value.isJsonObject()) continue;

      JsonObject advObj = value.getAsJsonObject();

      // A missing "done" field counts as not done
      boolean done = advObj.has("done") && advObj.get("done").getAsBoolean();

      // Parse criteria timestamps
      Map<String, Long> criteria = new LinkedHashMap<>();
      if (advObj.has("criteria") && advObj.get("criteria").isJsonObject()) {
        for (Map.Entry<String, JsonElement> criterion : advObj.getAsJsonObject("criteria").entrySet()) {
          if (criterion.getValue().isJsonPrimitive()) {
            // Parse failures become 0 instead of aborting the whole file, so one malformed date
            // only loses that timestamp.
            long timestamp = parseTimestamp(criterion.getValue().getAsString());
            criteria.put(criterion.getKey(), timestamp);
          }
        }
      }

      result.put(key, new AdvancementEntry(key, done, criteria));
    }

    return result;
  }

  /**
   * Checks if an advancement ID represents a recipe advancement.
   * Format: namespace:recipes/category/item_name (as the game writes them) or namespace:recipe/...
   */
  static boolean isRecipeAdvancement(String key) {
    int colonIndex = key.indexOf(':');
    if (colonIndex >= 0) {
      String path = key.substring(colonIndex + 1);
      return path.startsWith("recipes/") || path.startsWith("recipe/") || path.equals("recipe");
    }
    return false;
  }

  /**
   * Checks if an advancement ID is a root advancement.
   * Root advancements end with ":root" or "/root" (e.g., minecraft:story/root).
   */
  static boolean isRootAdvancement(String key) {
    // Explicit "root" suffix
    if (key.endsWith(":root")) return true;

    // Check if path ends with /root
    int colonIndex = key.indexOf(':');
    if (colonIndex >= 0) {
      String path = key.substring(colonIndex + 1);
      return path.endsWith("/root");
    }

    return false;
  }

  /**
   * Groups advancements by category, counts completed, and builds the response structure.
   */
  static Map<String, Object> groupByCategory(Map<String, AdvancementEntry> advancements, boolean includePartial) {
    // Group entries by category
    Map<String, List<AdvancementEntry>> categories = new LinkedHashMap<>();
    for (AdvancementEntry entry : advancements.values()) {
      String categoryKey = getCategoryKey(entry.id());
      categories.computeIfAbsent(categoryKey, k -> new ArrayList<>()).add(entry);
    }

    int totalCompleted = 0;
    int totalCount = 0;
    Map<String, Object> categoriesMap = new LinkedHashMap<>();

    for (Map.Entry<String, List<AdvancementEntry>> entry : categories.entrySet()) {
      String categoryName = entry.getKey();
      List<AdvancementEntry> categoryEntries = entry.getValue();

      int completed = 0;
      int total = categoryEntries.size();
      List<Map<String, Object>> list = new ArrayList<>();

      for (AdvancementEntry adv : categoryEntries) {
        if (adv.done()) {
          completed++;
        }

        // Build advancement response object
        if (adv.done() || includePartial) {
          list.add(buildAdvancementResponse(adv, includePartial));
        }
      }

      totalCompleted += completed;
      // When includePartial is false, total equals completed, so the response reports only what
      // was listed rather than the true number of advancements.
      totalCount += includePartial ? total : completed;

      // Only include categories that have listed advancements
      if (!list.isEmpty()) {
        Map<String, Object> category = new LinkedHashMap<>();
        category.put("completed", completed);
        category.put("total", includePartial ? total : completed);
        category.put("list", list);
        categoriesMap.put(categoryName, category);
      }
    }

    Map<String, Object> result = new LinkedHashMap<>();
    result.put("completed", totalCompleted);
    result.put("total", totalCount);
    result.put("categories", categoriesMap);

    return result;
  }

  /**
   * Builds the JSON response for a single advancement.
   */
  private static Map<String, Object> buildAdvancementResponse(AdvancementEntry entry, boolean includePartial) {
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("id", entry.id());
    response.put("done", entry.done());

    if (entry.done() && !entry.criteria().isEmpty()) {
      // Completion time is the latest criterion timestamp. For example, criteria at 1000 and 5000
      // give 5000. Criteria that failed to parse count as 0 and so never win over a real time.
      long latestTimestamp = entry.criteria().values().stream()
          .mapToLong(Long::longValue)
          .max()
          .orElse(0);
      // If every timestamp is 0 (unparseable), completed_at is null rather than the epoch.
      response.put("completed_at", latestTimestamp > 0 ? latestTimestamp : null);
    } else {
      response.put("completed_at", null);
    }

    // Add progress for incomplete advancements
    if (!entry.done() && includePartial && !entry.criteria().isEmpty()) {
      Map<String, Object> progress = new LinkedHashMap<>();
      // This counts criteria recorded so far. The required total is not in the player file, so no
      // ratio is given.
      progress.put("completed_criteria", entry.criteria().size());
      response.put("progress", progress);
    }

    return response;
  }

  /**
   * Gets the category key from an advancement ID.
   * Examples:
   * - minecraft:story/enter_the_nether → "minecraft:story"
   * - minecraft:adventure/root → "minecraft:adventure" (but root is filtered out)
   * - minecraft:wandering_trader → "minecraft"
   * - no_namespace → "no_namespace"
   */
  static String getCategoryKey(String advancementId) {
    int colonIndex = advancementId.indexOf(':');
    if (colonIndex < 0) return advancementId;

    String namespace = advancementId.substring(0, colonIndex);
    String path = advancementId.substring(colonIndex + 1);

    // Only the first slash counts. For example, "minecraft:story/a/b" becomes "minecraft:story".
    int slashIndex = path.indexOf('/');
    if (slashIndex < 0) {
      // No category subdivision — category is the namespace
      return namespace;
    }

    // Has category — category is namespace:category
    String category = path.substring(0, slashIndex);
    return namespace + ":" + category;
  }

  /**
   * Parses a Minecraft timestamp string to epoch milliseconds.
   * Format: "2025-08-05 16:55:39 +0300"
   */
  static long parseTimestamp(String timestamp) {
    if (timestamp == null || timestamp.isEmpty()) {
      return 0;
    }

    try {
      OffsetDateTime odt = OffsetDateTime.parse(timestamp, MC_TIMESTAMP_FORMAT);
      return odt.toInstant().toEpochMilli();
    } catch (DateTimeParseException e) {
      LOGGER.debug("[Advancements] Failed to parse timestamp: {}", timestamp);
      return 0;
    }
  }

  /**
   * Gets a set of completed advancement IDs from advancement JSON content.
   *
   * @param jsonContent Raw advancement JSON content
   * @return Set of completed advancement IDs
   */
  public static Set<String> getCompletedAdvancementIds(String jsonContent) {
    JsonElement parsed;
    try {
      parsed = JsonParser.parseString(jsonContent);
    } catch (JsonSyntaxException e) {
      // Unlike parseAdvancementsJson, failures here give an empty set with no log, so a broken
      // file looks the same as a player with no completions.
      return Set.of();
    }

    if (!parsed.isJsonObject()) {
      return Set.of();
    }

    Map<String, AdvancementEntry> filtered = filterAdvancements(parsed.getAsJsonObject());
    Set<String> completed = new LinkedHashSet<>();

    for (AdvancementEntry entry : filtered.values()) {
      if (entry.done()) {
        completed.add(entry.id());
      }
    }

    return completed;
  }
}
