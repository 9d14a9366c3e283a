package com.solbelio.client.upscaler;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solbelio.Solbelio;
import com.solbelio.client.render.SolbelioShaders;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;

/**
 * Discovers community upscalers from loose pack folders, {@code .zip} archives, and {@code .rar}
 * archives dropped into {@code <gameDir>/upscalepacks/}. Each pack ships an {@value #MANIFEST}
 * pointing at a fragment shader, which Solbelio loads itself.
 */
public final class SolbelioUpscalerRegistry {
    private SolbelioUpscalerRegistry() {}

    private static final String FOLDER = "upscalepacks";
    private static final String MANIFEST = "upscaler.json";

    /**
     * Replaced as a whole by reload() and never mutated, so readers see either the previous set or
     * the new complete one. Volatile makes the new map visible to other threads once assigned.
     */
    private static volatile Map<String, CommunityUpscaler> registry = Collections.emptyMap();

    private static Path packsDir() {
        return FabricLoader.getInstance().getGameDir().resolve(FOLDER);
    }

    public static void reload() {
        Path dir = packsDir();
        // Runs before listing so that on first run the freshly copied example pack is loaded in
        // the same pass.
        ensureDirAndExample(dir);

        // Keyed by full id. TreeMap keeps all() sorted by id.
        Map<String, CommunityUpscaler> found = new TreeMap<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> entries = Files.list(dir)) {
                // Sorted paths make duplicate ids resolve the same way every run: the first entry
                // in path order keeps the id and later ones are skipped. For example, folder
                // 'my.pack' and 'my_pack.zip' both become 'my_pack', and the folder wins.
                entries.sorted().forEach(entry -> loadEntry(entry, found));
            } catch (IOException e) {
                // A folder that cannot be opened leaves the new registry empty.
                Solbelio.LOGGER.warn("[Solbelio] Could not read {}/ folder: {}", FOLDER, e.toString());
            }
        }

        // Published only after every entry has been tried, so a reload never exposes a half-filled
        // map.
        registry = Collections.unmodifiableMap(found);
        Solbelio.LOGGER.info("[Solbelio] Loaded {} upscale pack(s) from {}/: {}",
                found.size(), FOLDER, found.keySet());
    }

    private static void loadEntry(Path entry, Map<String, CommunityUpscaler> out) {
        String fileName = entry.getFileName().toString();
        String lower = fileName.toLowerCase(Locale.ROOT);
        try {
            if (Files.isDirectory(entry)) {
                // Dots become underscores before baseName so nothing is cut off as an extension:
                // 'My.Pack' gives 'my_pack', not 'my'.
                addPack(baseName(fileName.replace('.', '_')), folderReader(entry), out); // a folder has no extension
            } else if (lower.endsWith(".zip")) {
                // The zip must stay open for the whole of addPack because the reader fetches
                // entries on demand. Try-with-resources closes it afterwards.
                try (ZipFile zip = new ZipFile(entry.toFile())) {
                    addPack(baseName(fileName), zipReader(zip), out);
                }
            } else if (lower.endsWith(".rar")) {
                addRarPack(entry, baseName(fileName), out);
            }
        } catch (Exception e) {
            Solbelio.LOGGER.warn("[Solbelio] Skipping upscale pack '{}': {}", fileName, e.toString());
        }
    }

    /** Reads the pack manifest + the GLSL it references and registers the upscaler. {@code reader} maps a relative path to file text. */
    private static void addPack(String id, UpscalePackReader reader, Map<String, CommunityUpscaler> out)
            throws IOException {
        // The duplicate check comes before any reading, so the first pack holding an id wins.
        if (out.containsKey("upscalepacks:" + id)) {
            Solbelio.LOGGER.warn("[Solbelio] Upscale pack id '{}' is already taken by another pack; skipping", id);
            return;
        }
        String manifestText = reader.read(MANIFEST);
        if (manifestText == null) {
            Solbelio.LOGGER.warn("[Solbelio] Upscale pack '{}' has no {}; skipping", id, MANIFEST);
            return;
        }
        // getAsJsonObject throws when the manifest is valid JSON but not an object. The caller's
        // catch turns that into a skip.
        JsonObject json = JsonParser.parseString(manifestText).getAsJsonObject();
        if (!json.has("shader")) {
            Solbelio.LOGGER.warn("[Solbelio] Upscale pack '{}' manifest has no \"shader\"; skipping", id);
            return;
        }

        String name = json.has("name") ? json.get("name").getAsString() : id;
        String shaderPath = json.get("shader").getAsString();
        // Any filter value other than 'linear' (case-insensitive), including a missing key, means
        // nearest.
        boolean linear = "linear".equalsIgnoreCase(optString(json, "filter", "nearest"));
        boolean usesSharpness = json.has("use_sharpness") && json.get("use_sharpness").getAsBoolean();

        // Backslashes become forward slashes because zip entry names use '/'. For example,
        // 'shaders\main.fsh' is looked up as 'shaders/main.fsh'.
        String glsl = reader.read(shaderPath.replace('\\', '/'));
        if (glsl == null) {
            Solbelio.LOGGER.warn("[Solbelio] Upscale pack '{}' references missing shader '{}'; skipping", id, shaderPath);
            return;
        }

        // baseName limits ids to [a-z0-9_], which keeps these identifier paths valid.
        Identifier fragmentId = Solbelio.id("upscalepack/" + id);
        Identifier location = Solbelio.id("pipeline/upscalepack/" + id);
        CommunityUpscaler upscaler = new CommunityUpscaler("upscalepacks:" + id, name, fragmentId, glsl,
                SolbelioShaders.communityPipeline(location, fragmentId), linear, usesSharpness);
        out.put(upscaler.id, upscaler);
    }

    /** Opens a relative-path reader rooted at a loose folder. Rejects paths that escape the root. */
    private static UpscalePackReader folderReader(Path root) {
        return rel -> {
            // Normalizing first lets startsWith reject paths such as '../other/x' that climb out
            // of the pack folder. Those paths and missing files both read as absent (null).
            Path p = root.resolve(rel).normalize();
            if (!p.startsWith(root) || !Files.isRegularFile(p)) return null;
            return Files.readString(p, StandardCharsets.UTF_8);
        };
    }

    /** Opens a relative-path reader rooted at a zip archive. {@code zip} must stay open while the reader is used. */
    private static UpscalePackReader zipReader(ZipFile zip) {
        return rel -> {
            ZipEntry e = zip.getEntry(rel);
            // An absent entry reads as null, the same as a missing file in a folder pack.
            if (e == null) return null;
            try (InputStream in = zip.getInputStream(e)) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        };
    }

    /** Loads a {@code .rar} pack. Behind a {@link Throwable} catch so a missing junrar lib never breaks loading. */
    private static void addRarPack(Path file, String id, Map<String, CommunityUpscaler> out) {
        try {
            // The callback cannot throw IOException, so it is wrapped unchecked and caught by the
            // Throwable handler below.
            SolbelioRarReader.read(file, reader -> {
                try {
                    addPack(id, reader, out);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } catch (Throwable t) { // NoClassDefFoundError when junrar isn't present
            Solbelio.LOGGER.warn("[Solbelio] Could not read .rar upscale pack '{}': {}", file.getFileName(), t.toString());
        }
    }

    /**
     * Creates the {@value #FOLDER}/ folder and an example pack on first run.
     * If the folder already exists (even empty), it is left alone.
     */
    private static void ensureDirAndExample(Path dir) {
        try {
            // An existing folder is left as it is, so a user who deletes the example does not get
            // it back.
            if (Files.exists(dir)) return; // don't touch an existing folder
            Files.createDirectories(dir);
            Path example = dir.resolve("SharpBilinearExample");
            Files.createDirectories(example);
            copyBundled("/assets/solbelio/example_upscalepack/upscaler.json", example.resolve(MANIFEST));
            copyBundled("/assets/solbelio/example_upscalepack/shader.fsh", example.resolve("shader.fsh"));
            Solbelio.LOGGER.info("[Solbelio] Created {}/ with the bundled example pack", FOLDER);
        } catch (IOException e) {
            Solbelio.LOGGER.warn("[Solbelio] Could not create {}/ or its example: {}", FOLDER, e.toString());
        }
    }

    private static void copyBundled(String resource, Path dest) throws IOException {
        // A missing bundled resource only logs. The example folder then lacks that file and is
        // skipped with a warning at load time.
        try (InputStream in = SolbelioUpscalerRegistry.class.getResourceAsStream(resource)) {
            if (in == null) {
                Solbelio.LOGGER.warn("[Solbelio] Bundled example resource missing: {}", resource);
                return;
            }
            Files.write(dest, in.readAllBytes());
        }
    }

    private static String optString(JsonObject json, String key, String fallback) {
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }

    private static String baseName(String fileName) {
        // dot > 0 keeps a leading dot from counting as an extension: '.hidden' becomes '_hidden'.
        // Runs of other characters collapse to one underscore, so 'My Pack!.zip' becomes
        // 'my_pack_'.
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        return base.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_");
    }

    /** All discovered community upscalers, in deterministic (sorted-by-id) order. */
    public static List<CommunityUpscaler> all() {
        // Copied so callers hold a fixed list even if a later reload swaps the map.
        return List.copyOf(registry.values());
    }

    /** The community upscaler with the given saved id, or {@code null} if it's no longer present. */
    public static CommunityUpscaler get(String id) {
        // A null id returns null before the lookup, since the sorted map behind it rejects null
        // keys.
        return id == null ? null : registry.get(id);
    }

    public static boolean isEmpty() {
        return registry.isEmpty();
    }
}
