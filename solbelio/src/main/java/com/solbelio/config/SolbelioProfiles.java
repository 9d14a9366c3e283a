package com.solbelio.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solbelio.Solbelio;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Named settings profiles, stored as individual JSON files in
 * {@code config/solbelio-profiles/<name>.json}. A profile is a full {@link SolbelioConfig}
 * snapshot.
 */
public final class SolbelioProfiles {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private SolbelioProfiles() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String EXT = ".json";

    private static Path dir() {
        return FabricLoader.getInstance().getConfigDir().resolve("solbelio-profiles");
    }

    /**
     * Cleans an arbitrary name into a filesystem-safe stem: lowercase letters, digits, hyphens,
     * underscores and single spaces. Falls back to "profile" when nothing is left.
     */
    public static String sanitize(String name) {
        // A null name maps to the same fallback stem as a name that cleans down to nothing.
        if (name == null) return "profile";
        // Fold to the root locale so the pattern behaves identically regardless of
        // the operating system's locale (e.g. Turkish dotted/dotless-I handling).
        String s = name.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-_ ]", "").replaceAll("\\s+", " ").trim();
        return s.isEmpty() ? "profile" : s;
    }

    /** Profile names (without extension) in the profiles dir, alphabetically. */
    public static List<String> list() {
        Path d = dir();
        List<String> out = new ArrayList<>();
        if (!Files.isDirectory(d)) return out;
        // The stream is closed by try-with-resources. If listing fails partway, the names gathered
        // so far are still sorted and returned.
        try (Stream<Path> s = Files.list(d)) {
            // The extension test ignores case, so "A.JSON" is listed as "A". Stripping by EXT's
            // length works for any casing.
            s.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(EXT))
             .forEach(p -> {
                 String fn = p.getFileName().toString();
                 // Returns the raw file stem. It is not passed through sanitize.
                 out.add(fn.substring(0, fn.length() - EXT.length()));
             });
        } catch (IOException e) {
            Solbelio.LOGGER.warn("[Solbelio] Failed to list profiles", e);
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /**
     * The lowest free "profile N" name (N starts at 1). Fills gaps rather than just appending, so
     * with only "profile 6" existing this returns "profile 1". Compared case-insensitively.
     */
    public static String nextDefaultName() {
        List<String> existing = list();
        // Tries "profile 1" to "profile 999". If all are taken, it falls back to plain "profile".
        for (int i = 1; i < 1000; i++) {
            String name = "profile " + i;
            if (existing.stream().noneMatch(e -> e.equalsIgnoreCase(name))) return name;
        }
        return "profile";
    }

    /** Saves {@code cfg} under {@code name} (sanitized); returns the resolved name or null on failure. */
    public static String save(String name, SolbelioConfig cfg) {
        // Different names that sanitize alike, such as "My  Set" and "my set", resolve to the same
        // file.
        String stem = sanitize(name);
        try {
            // Does nothing when the directory already exists. It is needed before the first save.
            Files.createDirectories(dir());
            Path file = dir().resolve(stem + EXT);
            // The default open options create or truncate, so saving over an existing stem
            // replaces that profile.
            try (Writer w = Files.newBufferedWriter(file)) {
                GSON.toJson(cfg, w);
            }
            // Callers get the cleaned stem back, which may differ from the name they passed in.
            return stem;
        } catch (IOException e) {
            Solbelio.LOGGER.warn("[Solbelio] Failed to save profile '{}'", stem, e);
            return null;
        }
    }

    /** Loads the named profile, or null if missing/unreadable. */
    public static SolbelioConfig load(String name) {
        Path file = dir().resolve(sanitize(name) + EXT);
        if (!Files.isRegularFile(file)) return null;
        try (Reader r = Files.newBufferedReader(file)) {
            return GSON.fromJson(r, SolbelioConfig.class);
        } catch (IOException | RuntimeException e) {
            Solbelio.LOGGER.warn("[Solbelio] Failed to load profile '{}'", name, e);
            return null;
        }
    }

    /** Deletes the named profile. Returns whether a file was removed. */
    public static boolean delete(String name) {
        try {
            // Returns false when no such file exists as well as on failure.
            return Files.deleteIfExists(dir().resolve(sanitize(name) + EXT));
        } catch (IOException e) {
            Solbelio.LOGGER.warn("[Solbelio] Failed to delete profile '{}'", name, e);
            return false;
        }
    }
}
