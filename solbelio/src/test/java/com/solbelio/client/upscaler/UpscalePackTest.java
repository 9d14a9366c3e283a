package com.solbelio.client.upscaler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.mojang.blaze3d.systems.RenderSystem;
import com.solbelio.TestHost;
import com.solbelio.config.SolbelioConfig;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11: upscale packs from {@code upscalepacks/} (folder, .zip, .rar), selectable as the COMMUNITY upscaler. */
class UpscalePackTest {
    @TempDir static Path gameDir;

    /**
     * The manifest's shader name must match the file written beside it, or the pack is skipped.
     */
    private static final String MANIFEST = "{\"name\": \"P\", \"shader\": \"shader.fsh\"}";
    /**
     * A pass-through shader that samples InSampler at texCoord.
     */
    private static final String SHADER = "#version 330\nuniform sampler2D InSampler;\nin vec2 texCoord;\nout vec4 fragColor;\n"
            + "void main() { fragColor = texture(InSampler, texCoord); }\n";

    @Test
    void packsAreFoundCompiledAndRunAsTheCommunityUpscaler() throws Exception {
        Minecraft mc = TestHost.start(gameDir);
        Path packs = gameDir.resolve("upscalepacks");
        // First run: the reload created the folder with the bundled example pack, which loaded.
        assertTrue(Files.isRegularFile(packs.resolve("SharpBilinearExample/upscaler.json")));
        assertTrue(Files.isRegularFile(packs.resolve("SharpBilinearExample/shader.fsh")));
        // On a first run only the bundled example pack is registered.
        assertEquals(List.of("upscalepacks:sharpbilinearexample"), ids());

        // A folder, a .zip and a .rar (RAR 4, stored; RarPack.rar = upscaler.json + shader.fsh), each named by its
        // lower-cased base name with runs of other characters as '_'; a pack without manifest and one whose
        // manifest names a missing shader are skipped.
        Files.createDirectories(packs.resolve("My Pack"));
        Files.writeString(packs.resolve("My Pack/upscaler.json"), MANIFEST);
        Files.writeString(packs.resolve("My Pack/shader.fsh"), SHADER);
        // "Zip-Pack.v2" is lower-cased and its runs of '-' and '.' become '_', which gives
        // zip_pack_v2.
        zip(packs.resolve("Zip-Pack.v2.zip"), Map.of("upscaler.json", MANIFEST, "shader.fsh", SHADER));
        // Resolved next to this class's package; if the resource is absent, in is null and
        // Files.copy throws.
        try (InputStream in = getClass().getResourceAsStream("RarPack.rar")) {
            Files.copy(in, packs.resolve("RarPack.rar"));
        }
        Files.createDirectories(packs.resolve("NoManifest"));
        Files.writeString(packs.resolve("NoManifest/shader.fsh"), SHADER);
        // The manifest names shader.fsh, which this zip lacks, so the pack must be skipped.
        zip(packs.resolve("NoShader.zip"), Map.of("upscaler.json", MANIFEST));
        mc.reloadResources();
        // Expected in alphabetical id order; NoManifest and NoShader are absent.
        assertEquals(List.of("upscalepacks:my_pack", "upscalepacks:rarpack", "upscalepacks:sharpbilinearexample",
                "upscalepacks:zip_pack_v2"), ids());

        // Selected as COMMUNITY, the pack's own pipeline (its shader compiled) upscales the scene into the main target.
        SolbelioConfig cfg = SolbelioConfig.get();
        cfg.benchmarked = true;
        cfg.mode = SolbelioConfig.UpscaleMode.COMMUNITY;
        mc.joinWorld();
        for (String pack : List.of("sharpbilinearexample", "rarpack")) {
            // The id is switched between runs, and each pack gets 30 rounds to take effect.
            cfg.communityId = "upscalepacks:" + pack;
            TestHost.run(mc, 30);
            assertEquals("solbelio_scene 1281x720", mc.gameRenderer.levelTarget);
            List<String> passes = RenderSystem.passLog();
            // The pack's pipeline id is upscalepack/ followed by the pack's id path.
            assertTrue(passes.contains("solbelio/spatial | solbelio:pipeline/upscalepack/" + pack + " | Main 1920x1080"),
                    passes::toString);
        }
    }

    private static List<String> ids() {
        return SolbelioUpscalerRegistry.all().stream().map(u -> u.id).toList();
    }

    private static void zip(Path file, Map<String, String> entries) throws Exception {
        // Closing the ZipOutputStream first writes the central directory; without it the archive
        // could not be read.
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                // putNextEntry closes the previous entry, so there is no closeEntry call.
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
