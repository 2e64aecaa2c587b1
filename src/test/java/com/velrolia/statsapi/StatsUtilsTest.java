/*
 * Checks StatsUtils UUID normalization and tick-based play time formatting on edge cases.
 */
package com.velrolia.statsapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class StatsUtilsTest {

    @Test
    void normalizeUuidGivesTheDashedLowerCaseFormOrNull() {
        String dashed = "0a1b2c3d-4e5f-6a7b-8c9d-0e1f2a3b4c5d";
        // Surrounding spaces are trimmed and upper case is lowered.
        assertEquals(dashed, StatsUtils.normalizeUuid(" 0A1B2C3D-4E5F-6A7B-8C9D-0E1F2A3B4C5D "));
        // 32 hex digits without dashes gain dashes in the 8-4-4-4-12 layout.
        assertEquals(dashed, StatsUtils.normalizeUuid("0a1b2c3d4e5f6a7b8c9d0e1f2a3b4c5d"));
        // Partly dashed input, a non-hex digit, too few digits, empty input and null all give
        // null.
        assertNull(StatsUtils.normalizeUuid("0a1b2c3d-4e5f6a7b8c9d0e1f2a3b4c5d"));
        assertNull(StatsUtils.normalizeUuid("0a1b2c3d4e5f6a7b8c9d0e1f2a3b4c5g"));
        assertNull(StatsUtils.normalizeUuid("0a1b2c3d"));
        assertNull(StatsUtils.normalizeUuid(""));
        assertNull(StatsUtils.normalizeUuid(null));
    }

    @Test
    void formatPlaytimeShowsHoursAndWholeMinutes() {
        // Negative ticks give 0m.
        assertEquals("0m", StatsUtils.formatPlaytime(-20));
        // 1199 ticks are 59.95 seconds, and only whole minutes count, so the result is 0m.
        assertEquals("0m", StatsUtils.formatPlaytime(1199));
        // Below an hour the hours part is left out: 36000 ticks are 30 minutes.
        assertEquals("30m", StatsUtils.formatPlaytime(36000));
        assertEquals("1h 0m", StatsUtils.formatPlaytime(72000));
        assertEquals("1h 15m", StatsUtils.formatPlaytime(90000));
    }
}
