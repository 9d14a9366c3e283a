/* Stand-in for Minecraft's I18n (not the real class): en_us strings from the lang files on the classpath. */
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Translates keys with {@code assets/minecraft/lang/en_us.json} plus {@code assets/<id>/lang/en_us.json}
 * for the id of every {@code fabric.mod.json} on the classpath. Loaded on first use and by {@link #reload()}.
 */
public final class I18n {
    private static volatile Map<String, String> strings;

    private I18n() {}

    /** The translation of {@code key} formatted with {@code args} ({@code %s}, {@code %d}); the key itself if unknown. */
    public static String get(String key, Object... args) {
        String pattern = strings().getOrDefault(key, key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    /** Reads the lang files again (the host's resource reload). */
    public static synchronized void reload() {
        strings = load();
    }

    private static Map<String, String> strings() {
        Map<String, String> s = strings;
        if (s == null) {
            synchronized (I18n.class) {
                if (strings == null) strings = load();
                s = strings;
            }
        }
        return s;
    }

    private static Map<String, String> load() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = I18n.class.getClassLoader();
        Set<String> namespaces = new LinkedHashSet<>();
        namespaces.add("minecraft");
        try {
            for (URL url : Collections.list(cl.getResources("fabric.mod.json"))) {
                JsonElement id = readJson(url).get("id");
                if (id != null) namespaces.add(id.getAsString());
            }
            Map<String, String> out = new HashMap<>();
            for (String ns : namespaces) {
                for (URL url : Collections.list(cl.getResources("assets/" + ns + "/lang/en_us.json"))) {
                    for (Map.Entry<String, JsonElement> e : readJson(url).entrySet()) {
                        out.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
            return out;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read lang files: " + e, e);
        }
    }

    private static JsonObject readJson(URL url) throws IOException {
        try (InputStream in = url.openStream(); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }
}
