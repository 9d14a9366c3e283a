/*
 * Points the game directory at a fresh temporary folder for each test and calls
 * SolbelioConfig.load against three states of config/solbelio.json: absent, an older layout and
 * unparseable text. The tests check the settings load returns and, where it writes, the file it
 * leaves on disk.
 */
package com.solbelio.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: the settings file {@code config/solbelio.json}. */
class SolbelioConfigTest {
    /**
     * Not static, so each test gets its own directory and starts without an earlier test's file.
     */
    @TempDir Path gameDir;

    private Path file() throws Exception {
        // load locates the game directory through the fabric.gameDir system property, which is set
        // before each load.
        System.setProperty("fabric.gameDir", gameDir.toString());
        Path f = gameDir.resolve("config/solbelio.json");
        // Creates only the config folder; the file itself exists only where a test writes it.
        Files.createDirectories(f.getParent());
        return f;
    }

    @Test
    void firstRunWritesDefaults() throws Exception {
        Path f = file();
        SolbelioConfig cfg = SolbelioConfig.load();
        assertTrue(Files.exists(f));
        var json = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
        assertEquals("XAIS2_ULTRA", json.get("mode").getAsString());
        assertEquals("QUALITY", json.get("quality").getAsString());
        // A fresh install reads as not benchmarked, while a loaded older file reads as
        // benchmarked.
        assertFalse(cfg.benchmarked, "a fresh install has not been benchmarked");
    }

    @Test
    void olderFileIsMigrated() throws Exception {
        Path f = file();
        // Older keys: liveReproject true and frameGen "X3" are expected to come back as fgEngine
        // REPROJECTION and fgFactor 3.
        Files.writeString(f, "{\"enabled\": false, \"liveReproject\": true, \"frameGen\": \"X3\"}");
        SolbelioConfig cfg = SolbelioConfig.load();
        assertEquals(SolbelioConfig.FgEngine.REPROJECTION, cfg.fgEngine);
        assertEquals(3, cfg.fgFactor);
        assertFalse(cfg.enabled);
        assertTrue(cfg.benchmarked);
        var json = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
        assertEquals("REPROJECTION", json.get("fgEngine").getAsString(), "the migrated file is written back");
    }

    @Test
    void brokenFileFallsBackToDefaults() throws Exception {
        Path f = file();
        // Unparseable text must not make load throw; it returns the defaults instead.
        Files.writeString(f, "{ this is not json");
        SolbelioConfig cfg = SolbelioConfig.load();
        assertTrue(cfg.enabled);
        assertEquals(SolbelioConfig.UpscaleMode.XAIS2_ULTRA, cfg.mode);
        assertEquals(1, cfg.fgFactor);
    }
}
