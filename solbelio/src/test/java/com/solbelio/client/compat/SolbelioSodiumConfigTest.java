/*
 * Starts the mod, fills a fresh Sodium `ConfigBuilder` through the config API entrypoints, and
 * checks the page's groups. It then sets the upscaler and the history strength through their
 * options, checking both the in-memory config and the saved JSON after each set. A final
 * out-of-range value must throw and leave both untouched.
 */
package com.solbelio.client.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solbelio.TestHost;
import com.solbelio.config.SolbelioConfig;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.ModOptionsBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionBuilder;
import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 6: Sodium's page for Solbelio reads and writes the settings. */
class SolbelioSodiumConfigTest {
    @TempDir static Path gameDir;

    private static JsonObject saved() throws Exception {
        return JsonParser.parseString(Files.readString(gameDir.resolve("config/solbelio.json"))).getAsJsonObject();
    }

    @Test
    void pageOptionsReadAndWriteTheSettings() throws Exception {
        TestHost.start(gameDir);
        SolbelioConfig cfg = SolbelioConfig.get();
        // The builder starts empty; every entrypoint registered under "sodium:config_api_user"
        // adds to it.
        ConfigBuilder builder = new ConfigBuilder();
        FabricLoader.getInstance().getEntrypoints("sodium:config_api_user", ConfigEntryPoint.class)
                .forEach(e -> e.registerConfigLate(builder));

        // Only the first mod on the builder is checked, along with the group names of its first
        // page.
        ModOptionsBuilder mod = builder.mods().get(0);
        assertEquals("solbelio", mod.modId);
        assertEquals(List.of("General", "Upscaling", "Reconstruction", "Frame Generation"),
                mod.pages.get(0).groups.stream().map(g -> g.name.getString()).toList());

        OptionBuilder<?, ?> upscaler = builder.find("upscaler");
        // The option returns the enum constant, here the default for a fresh install.
        assertEquals(SolbelioConfig.UpscaleMode.XAIS2_ULTRA, upscaler.get());
        // The option accepts the shown name, while the JSON stores the enum constant's name.
        upscaler.set("XeSS"); // by the name the page shows
        assertEquals(SolbelioConfig.UpscaleMode.XESS, cfg.mode);
        assertEquals("XESS", saved().get("mode").getAsString());

        OptionBuilder<?, ?> history = builder.find("history_strength");
        // The option works in percent and the config in a fraction: 35 becomes 0.35f, and `get`
        // returns the integer 35.
        history.set("35");
        assertEquals(0.35f, cfg.historyStrength, 1e-6);
        assertEquals(35, history.get());
        assertEquals(0.35f, saved().get("historyStrength").getAsFloat(), 1e-6);

        // 105 is outside the percent range, so the set throws before anything is stored.
        assertThrows(IllegalArgumentException.class, () -> history.set("105"));
        assertEquals(0.35f, cfg.historyStrength, 1e-6, "an out-of-range value changes nothing");
        assertEquals(0.35f, saved().get("historyStrength").getAsFloat(), 1e-6);
    }
}
