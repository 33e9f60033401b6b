/*
 * Checks the settings file from outside: what building the mod prints and writes when no file
 * exists, how a file without the marker line is rewritten, and when edits are read. Settings.write
 * and awaitRecheck sleep 2100 ms, past the two seconds the mod keeps its settings, so a get()
 * after them reads the file again.
 */
package com.pedro.sbwflaremagazine;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;

final class FlareMagazineConfigTest {
    @Test
    void loadingWithoutSettingsWritesTheDefaultFileAndLogsIt() throws Exception {
        Files.deleteIfExists(Settings.FILE);
        // Without this wait, settings kept from an earlier test could still be served and the
        // default file would not be written.
        Settings.awaitRecheck();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, UTF_8));
        try {
            new SBWFlareMagazinePatch();
        } finally {
            // Restored in finally, so a constructor that throws still leaves System.out working
            // for later tests.
            System.setOut(out);
        }

        assertEquals("[SBW Flare Magazine Patch] 1.2.0 loaded: 5 reliable charges, 6 pairs per charge,"
                + " full reload 400 ticks; stale-state recovery enabled.", printed.toString(UTF_8).strip());
        List<String> written = Files.readAllLines(Settings.FILE);
        assertTrue(written.contains(Settings.MARKER));
        assertTrue(written.contains("magazine_capacity = 5"));
    }

    @Test
    void fileWithoutTheMarkerIsMigratedToFiveChargesOfSixPairs() throws Exception {
        Settings.write("[general]", "enabled = true", "magazine_capacity = 3", "flare_pairs_per_charge = 2");
        FlareMagazineConfig config = FlareMagazineConfig.get();

        // The exact list pins the order: the marker and the migration note take the place of the
        // old values, and both values are rewritten as 5 and 6.
        assertEquals(List.of("[general]", "enabled = true", Settings.MARKER,
                "# Automatically migrated from the original 3-use magazine.", "magazine_capacity = 5",
                "flare_pairs_per_charge = 6"), Files.readAllLines(Settings.FILE));
        assertEquals(5, config.magazineCapacity);
        assertEquals(6, config.pulsesPerCharge);
    }

    @Test
    void editedFileIsReadAgainOnceTheRecheckHasPassed() throws Exception {
        Settings.write(Settings.MARKER, "magazine_capacity = 4");
        assertEquals(4, FlareMagazineConfig.get().magazineCapacity);
        Files.write(Settings.FILE, List.of(Settings.MARKER, "[general]", "enabled = false",
                "magazine_capacity = 20", "flare_pairs_per_charge = six",
                "flare_pair_interval_ticks = \"8\" # quoted, with a comment"));
        // Files.write does not sleep, so this edit lands inside the two seconds the old settings
        // are kept.
        assertEquals(4, FlareMagazineConfig.get().magazineCapacity, "kept until the recheck");

        Settings.awaitRecheck();
        FlareMagazineConfig config = FlareMagazineConfig.get();
        assertFalse(config.enabled);
        // 20 lies above the range and comes back as 12, its top.
        assertEquals(12, config.magazineCapacity, "clamped to the range");
        assertEquals(6, config.pulsesPerCharge, "a non-integer gives the default");
        // Quotes and a trailing comment are dropped, leaving 8.
        assertEquals(8, config.pulseIntervalTicks);
    }
}
