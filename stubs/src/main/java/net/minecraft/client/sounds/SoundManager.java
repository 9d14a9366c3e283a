/* Stand-in for Minecraft's SoundManager (not the real class): plays nothing, records what was played. */
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonParser;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** A sound is heard only if its event is registered and its namespace's {@code sounds.json} defines it. */
public class SoundManager {
    private final List<Identifier> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        Identifier id = sound.getIdentifier();
        if (!BuiltInRegistries.SOUND_EVENT.containsKey(id) || !defined(id)) {
            System.out.println("[Sound] Unable to play unknown soundEvent: " + id);
            return;
        }
        played.add(id);
    }

    public List<Identifier> played() { return played; }

    private static boolean defined(Identifier id) {
        String name = "assets/" + id.getNamespace() + "/sounds.json";
        try (InputStream in = SoundManager.class.getClassLoader().getResourceAsStream(name)) {
            return in != null && JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().has(id.getPath());
        } catch (IOException e) {
            return false;
        }
    }
}
