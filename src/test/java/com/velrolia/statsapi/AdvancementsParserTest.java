/*
 * Feeds one advancements JSON text through AdvancementsParser.parseAdvancementsJson twice, once
 * without and once with unfinished entries, and checks counts, category grouping, completion times
 * and the progress block. A third test checks that malformed, non-object, oversized and missing
 * inputs give null.
 */
package com.velrolia.statsapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdvancementsParserTest {
    /**
     * Eight top-level keys: DataVersion, two recipe entries (one under recipes/, one under
     * recipe/), a root, three done entries and one unfinished entry with two criteria. Only the
     * three done entries that are neither recipe nor root count as completed.
     */
    private static final String FILE = "{\"DataVersion\":3955,"
        + "\"minecraft:recipes/misc/charcoal\":{\"criteria\":{\"has\":\"2025-08-05 16:55:39 +0300\"},\"done\":true},"
        + "\"mymod:recipe/gear\":{\"criteria\":{\"has\":\"2025-08-05 16:55:39 +0300\"},\"done\":true},"
        + "\"minecraft:story/root\":{\"criteria\":{\"x\":\"2025-08-05 16:55:39 +0300\"},\"done\":true},"
        + "\"minecraft:adventure/kill\":{\"criteria\":{\"a\":\"2025-08-05 16:55:39 +0300\",\"b\":\"2025-08-06 00:00:00 +0000\",\"c\":\"soon\"},\"done\":true},"
        + "\"minecraft:story/bad_time\":{\"criteria\":{\"a\":\"yesterday\"},\"done\":true},"
        + "\"minecraft:story/partial\":{\"criteria\":{\"a\":\"2025-08-05 16:55:39 +0300\",\"b\":\"2025-08-05 16:55:39 +0300\"},\"done\":false},"
        + "\"mymod:flat\":{\"criteria\":{},\"done\":true}}";

    @Test
    @SuppressWarnings("unchecked")
    void skipsRecipesRootAndDataVersionAndGroupsByCategory() {
        Map<String, Object> done = AdvancementsParser.parseAdvancementsJson(FILE, false);
        // Only adventure/kill, story/bad_time and mymod:flat count, and total equals completed
        // because unfinished entries are left out when the flag is false.
        assertEquals(3, done.get("completed"));
        assertEquals(3, done.get("total"));
        Map<String, Map<String, Object>> categories = (Map<String, Map<String, Object>>) done.get("categories");
        // A category is the id up to its slash, or the bare namespace when there is no slash, as
        // mymod:flat gives mymod.
        assertEquals(List.of("minecraft:adventure", "minecraft:story", "mymod"), List.copyOf(categories.keySet()));

        List<Map<String, Object>> adventure = (List<Map<String, Object>>) categories.get("minecraft:adventure").get("list");
        // Criterion c is not a parseable time and is skipped; the value is the epoch milliseconds
        // of criterion b, which is both the latest and the last parseable time in that entry.
        assertEquals(1754438400000L, adventure.get(0).get("completed_at"));
        List<Map<String, Object>> story = (List<Map<String, Object>>) categories.get("minecraft:story").get("list");
        assertEquals(1, story.size());
        // bad_time is done but its only criterion does not parse, so completed_at is null, and a
        // done entry carries no progress key.
        assertNull(story.get(0).get("completed_at"));
        assertFalse(story.get(0).containsKey("progress"));
        // An empty criteria object also leaves completed_at null.
        assertNull(((List<Map<String, Object>>) categories.get("mymod").get("list")).get(0).get("completed_at"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void listsPartialProgressOnlyWhenAsked() {
        Map<String, Object> all = AdvancementsParser.parseAdvancementsJson(FILE, true);
        assertEquals(3, all.get("completed"));
        // With the flag set, the unfinished story/partial adds to total but not to completed.
        assertEquals(4, all.get("total"));
        Map<String, Object> story = ((Map<String, Map<String, Object>>) all.get("categories")).get("minecraft:story");
        assertEquals(2, story.get("total"));
        // Index 1 is story/partial, listed after story/bad_time.
        Map<String, Object> partial = ((List<Map<String, Object>>) story.get("list")).get(1);
        assertEquals(false, partial.get("done"));
        // completed_criteria counts the entries in its criteria object, here two.
        assertEquals(Map.of("completed_criteria", 2), partial.get("progress"));
    }

    @Test
    void invalidOrOversizedFilesGiveNull(@TempDir Path dir) throws Exception {
        // Truncated JSON and a top-level array both give null rather than throwing.
        assertNull(AdvancementsParser.parseAdvancementsJson("{\"a\":", false));
        assertNull(AdvancementsParser.parseAdvancementsJson("[]", false));
        Path big = dir.resolve("big.json");
        // The content is valid JSON but is MAX_FILE_SIZE plus two bytes long, so its size alone
        // rejects it.
        Files.writeString(big, "{}" + " ".repeat((int) AdvancementsParser.MAX_FILE_SIZE));
        assertNull(AdvancementsParser.parseAdvancementsFile(big, false));
        // A file that does not exist also gives null.
        assertNull(AdvancementsParser.parseAdvancementsFile(dir.resolve("missing.json"), false));
    }
}
