/*
 * Writes a config that opts in to the Vulkan bootstrap, starts the mod with `System.err` captured,
 * and reads the log. The log must show the pre-launch step starting and the missing interposer
 * path, and must not show the bootstrap running. LWJGL's Vulkan library setting and the game
 * directory must both be left unchanged.
 */
package com.solbelio.client.dlss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.solbelio.TestHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.system.Configuration;

/** Job 15: the DLSS-G Vulkan bootstrap at pre-launch, opted in through the config, without NVIDIA's natives. */
class SolbelioVulkanBootstrapTest {
    @TempDir static Path gameDir;

    @Test
    void optedInWithoutInterposerLogsWhyAndChangesNothing() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // The config holds only the opt-in flag; every other setting takes its default.
        Files.writeString(gameDir.resolve("config/solbelio.json"), "{\"dlssgVulkan\": true}");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Captures standard error with auto-flush as UTF-8; the finally block puts the real stream
        // back even if start throws.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            TestHost.start(gameDir);
        } finally {
            System.setErr(err);
        }
        String text = log.toString(StandardCharsets.UTF_8);
        Path interposer = gameDir.resolve("solbelio_natives/dlssg/sl.interposer.dll");
        assertTrue(text.contains("preLaunch: arming Streamline"), text);
        // The message names the full expected path under the game directory.
        assertTrue(text.contains(interposer + " is missing"), text);
        assertFalse(text.contains("DLSS-G Vulkan bootstrap"), text);
        assertNull(Configuration.VULKAN_LIBRARY_NAME.get(), "LWJGL's Vulkan library is left alone");
        // The natives directory is not created when the bootstrap gives up.
        assertFalse(Files.exists(gameDir.resolve("solbelio_natives")));
    }
}
