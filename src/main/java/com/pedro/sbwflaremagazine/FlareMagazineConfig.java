/*
 * Loads the flare magazine settings from a simple key = value file under the config folder and
 * caches them. If the file is absent it is created with defaults, and if the marker line is
 * missing the magazine keys are rewritten and the marker is added. get() is the only entry point.
 * It returns the cached instance until a two-second window has passed. After that, under the class
 * lock, it prepares the file and reparses it only when its modification time has changed. The
 * constructor clamps every integer into a fixed range, and missing or malformed values fall back
 * to defaults.
 */
package com.pedro.sbwflaremagazine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class FlareMagazineConfig {
    /**
     * A relative path, so it resolves against the process working directory.
     */
    private static final Path PATH = Paths.get("config", "sbw_flare_magazine_patch.toml");
    /**
     * Two seconds in nanoseconds. Between checks, get() does no file I/O at all.
     */
    private static final long RELOAD_CHECK_NANOS = 2_000_000_000L;
    /**
     * ensureV110Section treats the file as migrated only if a stripped line equals this text
     * exactly. Changing the text would make every existing file be rewritten again at the next
     * check.
     */
    private static final String V110_MARKER = "# --- 1.1.0 expanded flare magazine ---";

    private static volatile FlareMagazineConfig current;
    /**
     * Both timestamps start at Long.MIN_VALUE and current starts null. This forces the first get()
     * into the locked path. The fields are volatile so the unlocked fast path sees values
     * published under the lock.
     */
    private static volatile long nextReloadCheckNanos = Long.MIN_VALUE;
    private static volatile long lastModified = Long.MIN_VALUE;

    final boolean enabled;
    final int magazineCapacity;
    final int pulsesPerCharge;
    final int pulseIntervalTicks;
    final int minimumUseIntervalTicks;
    final int fullReloadTicks;
    final boolean showActionbar;
    final boolean debugLogging;

    /**
     * Each setting falls back to its default when its key is absent. Integers are clamped:
     * magazine_capacity = 50 becomes 12 and 0 becomes 1.
     */
    private FlareMagazineConfig(Map<String, String> values) {
        enabled = bool(values, "enabled", true);
        magazineCapacity = integer(values, "magazine_capacity", 5, 1, 12);
        pulsesPerCharge = integer(values, "flare_pairs_per_charge", 6, 1, 12);
        pulseIntervalTicks = integer(values, "flare_pair_interval_ticks", 6, 1, 40);
        minimumUseIntervalTicks = integer(values, "minimum_use_interval_ticks", 20, 0, 200);
        fullReloadTicks = integer(values, "full_magazine_reload_ticks", 400, 20, 2400);
        showActionbar = bool(values, "show_charge_count_in_actionbar", true);
        debugLogging = bool(values, "debug_logging", false);
    }

    /**
     * Uses double-checked caching. The common path reads two volatiles and returns. Only when the
     * window has expired does a thread take the lock to touch the file.
     */
    static FlareMagazineConfig get() {
        FlareMagazineConfig cached = current;
        long now = System.nanoTime();
        if (cached != null && now < nextReloadCheckNanos) {
            return cached;
        }

        synchronized (FlareMagazineConfig.class) {
            // Reread after acquiring the lock, because another thread may have refreshed the
            // config while this one waited.
            now = System.nanoTime();
            cached = current;
            if (cached != null && now < nextReloadCheckNanos) {
                return cached;
            }
            // The next check is scheduled before any I/O. A failing read is therefore retried at
            // most every two seconds, not on every call.
            nextReloadCheckNanos = now + RELOAD_CHECK_NANOS;
            try {
                // The order matters: migration reads the file, so it must exist first. A migration
                // rewrite changes the modification time, so the reload below picks it up.
                ensureFile();
                ensureV110Section();
                long modified = Files.getLastModifiedTime(PATH).toMillis();
                if (current == null || modified != lastModified) {
                    current = load();
                    lastModified = modified;
                }
            } catch (IOException e) {
                // On the first failure a defaults-only instance built from an empty map is used.
                // Later failures keep the last good config.
                if (current == null) {
                    current = new FlareMagazineConfig(Map.of());
                }
                System.err.println(SBWFlareMagazinePatch.LOG_PREFIX + "Could not read config: " + e.getMessage());
            }
            return current;
        }
    }

    /**
     * Skips blank lines, comment lines and section headers. Section names are dropped, so keys
     * from all sections share one namespace, and for a duplicate key the last occurrence wins.
     * Lines without '=' or starting with '=' are ignored. Example: Magazine_Capacity = "7" # note
     * gives key magazine_capacity and value 7.
     */
    private static FlareMagazineConfig load() throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String raw : Files.readAllLines(PATH, StandardCharsets.UTF_8)) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("[")) {
                continue;
            }
            int equals = line.indexOf('=');
            if (equals <= 0) {
                continue;
            }
            String key = line.substring(0, equals).strip().toLowerCase(Locale.ROOT);
            String value = line.substring(equals + 1).strip();
            // The value is cut at the first '#', even when that '#' sits inside quotes.
            int comment = value.indexOf('#');
            if (comment >= 0) {
                value = value.substring(0, comment).strip();
            }
            // Every double quote is removed, not only the surrounding pair.
            values.put(key, value.replace("\"", ""));
        }
        return new FlareMagazineConfig(values);
    }

    /**
     * Does nothing if the file exists. The generated content already contains the marker, so a
     * freshly created file passes ensureV110Section untouched.
     */
    private static void ensureFile() throws IOException {
        if (Files.exists(PATH)) {
            return;
        }
        Path parent = PATH.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        List<String> lines = List.of(
                "# SBW Flare Magazine Patch 1.1.0",
                "# Five tactical activations, each releasing six flare pairs.",
                "",
                "[general]",
                "enabled = true",
                "",
                V110_MARKER,
                "# Five independent activations before a complete reload.",
                "magazine_capacity = 5",
                "# Each activation launches 6 pairs (12 flare entities).",
                "# Five charges provide 60 flare entities per complete magazine.",
                "flare_pairs_per_charge = 6",
                "flare_pair_interval_ticks = 6",
                "minimum_use_interval_ticks = 20",
                "# 400 ticks = 20 seconds, beginning after the fifth use.",
                "full_magazine_reload_ticks = 400",
                "",
                "[interface]",
                "show_charge_count_in_actionbar = true",
                "debug_logging = false",
                "");
        Files.write(PATH, lines, StandardCharsets.UTF_8);
    }

    /**
     * Returns early when the marker line is present. Otherwise it rewrites the file: every
     * magazine_capacity and flare_pairs_per_charge line is replaced with the values 5 and 6, and
     * the marker goes just before the first capacity line. Any key that is not found is appended
     * at the end, after the marker.
     */
    private static void ensureV110Section() throws IOException {
        List<String> lines = Files.readAllLines(PATH, StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.strip().equals(V110_MARKER)) {
                return;
            }
        }

        List<String> updated = new ArrayList<>();
        boolean insertedCapacity = false;
        boolean insertedPairs = false;
        boolean markerWritten = false;
        for (String line : lines) {
            String stripped = line.strip().toLowerCase(Locale.ROOT);
            // The match is on a lowercase prefix plus any '=', so a commented-out line is not
            // matched because it starts with '#'.
            if (stripped.startsWith("magazine_capacity") && stripped.contains("=")) {
                if (!markerWritten) {
                    updated.add(V110_MARKER);
                    updated.add("# Automatically migrated from the original 3-use magazine.");
                    markerWritten = true;
                }
                updated.add("magazine_capacity = 5");
                insertedCapacity = true;
                continue;
            }
            if (stripped.startsWith("flare_pairs_per_charge") && stripped.contains("=")) {
                updated.add("flare_pairs_per_charge = 6");
                insertedPairs = true;
                continue;
            }
            updated.add(line);
        }

        if (!markerWritten) {
            // A blank separator is added only when the last line is not already blank.
            if (!updated.isEmpty() && !updated.get(updated.size() - 1).isEmpty()) {
                updated.add("");
            }
            updated.add(V110_MARKER);
            updated.add("# Expanded defaults introduced by version 1.1.0.");
        }
        if (!insertedCapacity) {
            updated.add("magazine_capacity = 5");
        }
        if (!insertedPairs) {
            updated.add("flare_pairs_per_charge = 6");
        }
        Files.write(PATH, updated, StandardCharsets.UTF_8);
    }

    /**
     * Boolean.parseBoolean accepts only a case-insensitive "true". A value such as "yes" or "1"
     * reads as false.
     */
    private static boolean bool(Map<String, String> values, String key, boolean fallback) {
        String value = values.get(key);
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    /**
     * A missing key parses the fallback's own text. A non-numeric value such as "abc" returns the
     * fallback unclamped. A number is clamped, so "-3" with min 0 gives 0.
     */
    private static int integer(Map<String, String> values, String key, int fallback, int min, int max) {
        try {
            int value = Integer.parseInt(values.getOrDefault(key, Integer.toString(fallback)));
            return Math.max(min, Math.min(max, value));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
