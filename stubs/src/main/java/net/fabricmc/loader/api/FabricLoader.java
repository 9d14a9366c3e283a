/* Stand-in for Fabric Loader's FabricLoader (not the real class): directories and the mods present. */
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import com.google.gson.JsonParser;

/** The game dir is the working directory unless the system property {@code fabric.gameDir} names another. */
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

    private static Set<String> modIds() {
        Set<String> ids = new HashSet<>(Set.of("minecraft", "java", "fabricloader"));
        try {
            Enumeration<URL> urls = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    ids.add(JsonParser.parseReader(r).getAsJsonObject().get("id").getAsString());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return ids;
    }
}
