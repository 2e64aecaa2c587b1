/*
 * Finds each player's advancement JSON file in the world's player-advancements directory and
 * passes it to AdvancementsParser. The directory is resolved once, at construction. Each call
 * normalizes the UUID through StatsUtils, appends ".json", and returns either the parser's grouped
 * summary or the set of completed IDs. Read errors are logged and become null for the summary or
 * an empty set for the ID lookup.
 */
package com.velrolia.statsapi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages reading player advancements from the world's advancements directory.
 */
public class AdvancementsReader {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("StatsAPI");
    
    private final Path advancementsDirectory;
    
    public AdvancementsReader(MinecraftServer server) {
        this.advancementsDirectory = server.getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR);
        LOGGER.info("[Advancements] Directory: {}", advancementsDirectory);
    }

    /**
     * A null result covers a missing file, a file over the parser's size limit, malformed JSON and
     * a read error alike, so callers cannot tell these cases apart.
     */
    public Map<String, Object> getPlayerAdvancements(String uuidString, boolean includePartial) {
        final String normalizedUuid = StatsUtils.normalizeUuid(uuidString);
        final Path advancementsFile = advancementsDirectory.resolve(normalizedUuid + ".json");

        try {
            return AdvancementsParser.parseAdvancementsFile(advancementsFile, includePartial);
        } catch (IOException e) {
            LOGGER.error("[Advancements] Failed to read advancements for {}", normalizedUuid, e);
            return null;
        }
    }

    /**
     * Repeats the existence and size checks here because only the raw content is passed to the
     * parser. Every failure yields an empty set, so a player with no file looks the same as one
     * who completed nothing.
     */
    public Set<String> getCompletedAdvancementIds(String uuidString) {
        final String normalizedUuid = StatsUtils.normalizeUuid(uuidString);
        final Path advancementsFile = advancementsDirectory.resolve(normalizedUuid + ".json");

        try {
            if (!Files.exists(advancementsFile)) {
                return Set.of();
            }

            long fileSize = Files.size(advancementsFile);
            if (fileSize > AdvancementsParser.MAX_FILE_SIZE) {
                return Set.of();
            }

            String content = Files.readString(advancementsFile);
            return AdvancementsParser.getCompletedAdvancementIds(content);
        } catch (IOException e) {
            LOGGER.error("[Advancements] Failed to read advancements for {}", normalizedUuid, e);
            return Set.of();
        }
    }
}
