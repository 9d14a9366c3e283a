/* Stand-in for Fabric Loader's FabricLoader (not the real class): directories and the mods present. */
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Entrypoints and mod ids come from the {@code fabric.mod.json} files on the classpath. The game dir is the working directory unless the system property {@code fabric.gameDir} names another. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", "")).toAbsolutePath();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    /** True for the game, the loader and every mod whose {@code fabric.mod.json} is on the classpath. */
    public boolean isModLoaded(String id) {
        return modIds().contains(id);
    }

    /** A new instance of every class the mods list under {@code key}, in mod and list order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (JsonObject mod : modJsons()) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            for (JsonElement e : entrypoints.getAsJsonArray(key)) {
                try {
                    out.add(type.cast(Class.forName(e.getAsString()).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("Could not create entrypoint " + e, ex);
                }
            }
        }
        return out;
    }

    private static Set<String> modIds() {
        Set<String> ids = new HashSet<>(Set.of("minecraft", "java", "fabricloader"));
        for (JsonObject mod : modJsons()) ids.add(mod.get("id").getAsString());
        return ids;
    }

    private static List<JsonObject> modJsons() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            Enumeration<URL> urls = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(r).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return mods;
    }
}
