package com.pedro.sbwflaremagazine;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * The settings file that the mod reads in the working directory (inside target/ under Surefire).
 * The mod keeps its settings for two seconds, so a test that changes the file waits that out.
 */
final class Settings {
    static final Path FILE = Paths.get("config", "sbw_flare_magazine_patch.toml");
    static final String MARKER = "# --- 1.1.0 expanded flare magazine ---";

    private Settings() {
    }

    static void write(String... lines) throws Exception {
        Files.createDirectories(FILE.getParent());
        Files.write(FILE, List.of(lines));
        awaitRecheck();
    }

    static void awaitRecheck() throws InterruptedException {
        Thread.sleep(2100);
    }
}
