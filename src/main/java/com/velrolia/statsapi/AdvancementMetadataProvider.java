package com.velrolia.statsapi;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerAdvancementManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pre-loads and caches advancement metadata from the server's AdvancementManager.
 * 
 * Iterates all advancements once at construction to build a map of:
 * - advancement ID → (title, description, icon, frame)
 */
public class AdvancementMetadataProvider {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("StatsAPI");
    
    /**
     * Immutable record holding advancement display metadata.
     */
    public record AdvancementMetadata(
        String title,
        String description,
        String icon,
        String frame
    ) {}
    
    private final Map<String, AdvancementMetadata> metadataMap;
    
    /**
     * Builds the metadata cache from all advancements on the server,
     * extracting each advancement's display info into an in-memory map.
     */
    public AdvancementMetadataProvider(MinecraftServer server) {
        ServerAdvancementManager manager = server.getAdvancements();
        Map<String, AdvancementMetadata> map = new HashMap<>();
        
        // The map is built once here and never refreshed, so advancements reloaded later (for
        // example by a datapack change) are not reflected.
        for (AdvancementHolder holder : manager.getAllAdvancements()) {
            String id = holder.id().toString();
            Advancement adv = holder.value();
            
            // Skip advancements without display info
            if (adv.display().isEmpty()) continue;
            
            DisplayInfo display = adv.display().get();
            
            String title = display.getTitle().getString();
            String description = display.getDescription().getString();
            // The icon's item id is stored as a string, and title and description are resolved
            // text, so callers never hold game objects.
            String icon = display.getIcon().getItem().toString();
            String frame = display.getType().getSerializedName();
            
            map.put(id, new AdvancementMetadata(title, description, icon, frame));
        }
        
        // Map.copyOf makes the cache unmodifiable, so it can be read from request threads without
        // locking once construction is done.
        this.metadataMap = Map.copyOf(map);
        LOGGER.info("[Advancements] Loaded metadata for {} advancements", metadataMap.size());
    }
    
    /**
     * Returns cached metadata for an advancement, or null if not found.
     */
    public AdvancementMetadata getMetadata(String advancementId) {
        // Returns null both for unknown ids and for hidden advancements that have no display info.
        return metadataMap.get(advancementId);
    }
}
