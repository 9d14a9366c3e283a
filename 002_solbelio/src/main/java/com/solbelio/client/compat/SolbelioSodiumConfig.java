/*
 * Builds a "Solbelio" page for Sodium's video-settings screen and registers it under the mod id
 * "solbelio". The page holds four option groups: General, Upscaling, Reconstruction and Frame
 * Generation. Each option is tied to one field of a single SolbelioConfig instance through a
 * setter/getter pair, so the screen reads live values and writes straight back. Percent sliders
 * store value/100 as a float and read back Math.round(field*100). The frame-gen slider stores v+1
 * (at least 1) and reads fgFactor-1 (at least 0). The whole build runs inside one try/catch, so a
 * failure anywhere leaves no page instead of stopping the game.
 */
package com.solbelio.client.compat;

import com.solbelio.Solbelio;
import com.solbelio.client.gui.SolbelioOptions;
import com.solbelio.config.SolbelioConfig;

import java.util.HashSet;
import java.util.Set;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;
import net.minecraft.network.chat.Component;

/**
 * Registers a full Solbelio options page inside Sodium's video-settings
 * screen through the Sodium Options API.
 *
 * <p>Every read/write targets {@link com.solbelio.config.SolbelioConfig}
 * directly and saves it on each change.
 */
public class SolbelioSodiumConfig implements ConfigEntryPoint {

    /**
     * Sodium calls this through ConfigEntryPoint with a builder for creating groups, options and
     * pages. The steps run in dependency order: groups are built first, then the page that adds
     * them in display order, then registerModOptions, which attaches the page. The upscaler,
     * quality and frame-gen setters also call cfg.markCustom() before saving, so picking any of
     * them moves the config off a named preset. Other setters just assign and save. The getters
     * never cache; they reread the config field each time, so values changed elsewhere still show
     * up.
     */
    @Override
    public void registerConfigLate(ConfigBuilder builder) {
        // The try spans everything from fetching the config to the final log line. Catching
        // Throwable rather than Exception also covers errors, so a throw from the Sodium builder
        // or a link failure against its API classes is logged. Any options built before the throw
        // are simply dropped, because nothing is registered until registerModOptions runs.
        try {
        // Every binding lambda below captures this one reference. Setters and getters all act on
        // the same object fetched here once, and nothing fetches it again while the page is open.
        SolbelioConfig cfg = SolbelioConfig.get();
        // This method reference is the storage handler handed to every option via
        // setStorageHandler, so each option shares the same save path. Most setters below also
        // call cfg.save() inline, so one edit may save twice. The performance-mode setter
        // delegates to setPerformanceMode and has no inline save, so for that option this handler
        // is the save visible in this method.
        StorageEventHandler storage = cfg::save;

        // --- General ------------------------------------------------------
        // Performance mode, the master switch and the low-FPS rescue.
        OptionGroupBuilder general = builder.createOptionGroup()
            .setName(Component.literal("General"))
            .addOption(builder.createBooleanOption(Solbelio.id("performance_mode"))
                .setName(Component.literal("Performance Mode (TURBO)"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("One switch for maximum FPS: renders at a low internal resolution "
                    + "with the cheapest reconstruction, adds frame generation, and turns on every adaptive saver. "
                    + "Remembers your previous settings and restores them exactly when turned off. Keybind: F10."))
                .setDefaultValue(false)
                .setBinding(v -> cfg.setPerformanceMode(v), () -> cfg.performanceMode))
            .addOption(builder.createBooleanOption(Solbelio.id("enabled"))
                .setName(Component.literal("Upscaling"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("Master switch. When off, Solbelio is fully bypassed."))
                .setDefaultValue(true)
                .setBinding(v -> { cfg.enabled = v; cfg.save(); }, () -> cfg.enabled))
            .addOption(builder.createBooleanOption(Solbelio.id("low_fps_rescue"))
                .setName(Component.literal("Low-FPS Rescue"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("When FPS drops very low, steps the internal resolution down (and "
                    + "finally adds frame generation) until the game feels smooth again, then backs off as "
                    + "headroom returns. Fixed quality presets only - Dynamic quality has its own governor."))
                .setDefaultValue(true)
                .setBinding(v -> { cfg.lowFpsRescue = v; cfg.save(); }, () -> cfg.lowFpsRescue));

        // --- Upscaling ----------------------------------------------------
        // Upscaler and Quality.
        OptionGroupBuilder upscaling = builder.createOptionGroup()
            .setName(Component.literal("Upscaling"))
            .addOption(builder.createEnumOption(Solbelio.id("upscaler"), SolbelioConfig.UpscaleMode.class)
                .setName(Component.literal("Upscaler"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("Reconstruction method. XS1 is the cheap spatial default; XAIS/XeSS add quality. DLSS is real NVIDIA DLSS on RTX. Community (upscalepacks) are selected in the F9 screen."))
                .setElementNameProvider(m -> Component.literal(SolbelioOptions.modeLabel(m)))
                .setAllowedValues(new HashSet<>(SolbelioOptions.BUILTIN_UPSCALERS))
                .setDefaultValue(SolbelioConfig.UpscaleMode.NEAREST)
                .setBinding(m -> { cfg.mode = m; cfg.markCustom(); cfg.save(); },
                    // A mode outside the built-in list (e.g. a community one) is shown as Nearest.
                    () -> SolbelioOptions.BUILTIN_UPSCALERS.contains(cfg.mode) ? cfg.mode
                        : SolbelioConfig.UpscaleMode.NEAREST))
            .addOption(builder.createEnumOption(Solbelio.id("quality"), SolbelioConfig.Quality.class)
                .setName(Component.literal("Quality"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("Internal render scale. Lower = faster. Dynamic tracks Target FPS."))
                .setElementNameProvider(q -> Component.literal(qualityLabel(q)))
                .setAllowedValues(Set.of(SolbelioConfig.Quality.ULTRA_QUALITY, SolbelioConfig.Quality.QUALITY, SolbelioConfig.Quality.BALANCED,
                    SolbelioConfig.Quality.PERFORMANCE, SolbelioConfig.Quality.ULTRA_PERFORMANCE, SolbelioConfig.Quality.DYNAMIC))
                .setDefaultValue(SolbelioConfig.Quality.BALANCED)
                .setBinding(q -> { cfg.quality = q; cfg.markCustom(); cfg.save(); },
                    () -> cfg.quality == SolbelioConfig.Quality.CUSTOM ? SolbelioConfig.Quality.QUALITY : cfg.quality));

        // Core quality tuning shared by the spatial and temporal paths.
        OptionGroupBuilder reconstruction = builder.createOptionGroup()
            .setName(Component.literal("Reconstruction"))
            .addOption(builder.createIntegerOption(Solbelio.id("history_strength"))
                .setName(Component.literal("History Strength"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("Temporal accumulation: higher = sharper/more stable but more ghost-prone; lower = more responsive. Temporal modes only."))
                .setRange(0, 100, 5)
                .setValueFormatter(v -> Component.literal(v + "%"))
                .setDefaultValue(100)
                .setBinding(v -> { cfg.historyStrength = v / 100f; cfg.save(); }, () -> Math.round(cfg.historyStrength * 100f)))
            .addOption(builder.createIntegerOption(Solbelio.id("ghost_reduction"))
                .setName(Component.literal("Ghost Reduction"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("How aggressively moving-object ghost trails are rejected (XAIS/XeSS modes). Higher = fewer trails."))
                .setRange(0, 100, 5)
                .setValueFormatter(v -> Component.literal(v + "%"))
                .setDefaultValue(50)
                .setBinding(v -> { cfg.ghostReduction = v / 100f; cfg.save(); }, () -> Math.round(cfg.ghostReduction * 100f)))
            .addOption(builder.createBooleanOption(Solbelio.id("static_refine"))
                .setName(Component.literal("Static Refinement"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("While the view holds still, ramp the internal resolution up to "
                    + "native so a stationary image resolves to full detail; snaps back to the set scale the "
                    + "instant the camera moves."))
                .setDefaultValue(false)
                .setBinding(v -> { cfg.staticRefine = v; cfg.save(); }, () -> cfg.staticRefine))
            .addOption(builder.createBooleanOption(Solbelio.id("reprojection"))
                .setName(Component.literal("Reprojection"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("Temporal anti-shimmer stability for the cheap spatial "
                    + "upscalers (Nearest/Bilinear/Bicubic/NIS/FSR 1): the previous frame is camera-reprojected "
                    + "and blended with the current one. A lightweight 'poor man's TAA'. No effect on the "
                    + "temporal modes."))
                .setDefaultValue(false)
                .setBinding(v -> { cfg.spatialReproject = v; cfg.save(); }, () -> cfg.spatialReproject))
            .addOption(builder.createBooleanOption(Solbelio.id("motion_sharpen"))
                .setName(Component.literal("Motion Sharpen"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("Sharpen pixels that changed since the last frame (motion) "
                    + "instead of blurring them - the inverse of motion blur. Final pass over the composited "
                    + "frame; works with any mode."))
                .setDefaultValue(false)
                .setBinding(v -> { cfg.motionSharpen = v; cfg.save(); }, () -> cfg.motionSharpen))
            .addOption(builder.createIntegerOption(Solbelio.id("motion_sharpen_strength"))
                .setName(Component.literal("Motion Sharpen Strength"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("How strongly moving (changed) pixels are sharpened."))
                .setRange(0, 100, 5)
                .setValueFormatter(v -> Component.literal(v + "%"))
                .setDefaultValue(50)
                .setBinding(v -> { cfg.motionSharpenStrength = v / 100f; cfg.save(); },
                    () -> Math.round(cfg.motionSharpenStrength * 100f)))
            .addOption(builder.createBooleanOption(Solbelio.id("entity_mvec"))
                .setName(Component.literal("Entity Motion Vectors"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("DLSS only: give moving objects (mobs, minecarts, falling blocks, "
                    + "projectiles) real motion vectors so they stop ghosting under camera-only reprojection. "
                    + "Rigid whole-body motion."))
                .setDefaultValue(false)
                .setBinding(v -> { cfg.entityMvec = v; cfg.save(); }, () -> cfg.entityMvec))
            .addOption(builder.createBooleanOption(Solbelio.id("hand_mvec"))
                .setName(Component.literal("Hand Motion Vectors"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("DLSS only: the camera-attached hand / held item is screen-static "
                    + "under camera motion, so its motion vector is zeroed to stop DLSS smearing it along a "
                    + "near-field parallax vector."))
                .setDefaultValue(true)
                .setBinding(v -> { cfg.handMvec = v; cfg.save(); }, () -> cfg.handMvec));
        // DLSS model/preset picker (real DLSS only) — lives with the other reconstruction quality knobs.
        reconstruction.addOption(builder.createEnumOption(Solbelio.id("dlss_preset"), SolbelioConfig.DlssPreset.class)
            .setName(Component.literal("DLSS Preset"))
            .setStorageHandler(storage)
            .setTooltip(Component.literal("DLSS model (real DLSS only). Transformer (K) is the best-quality "
                + "DLSS-4 model; CNN (E) is the lighter legacy model. Default lets the SDK pick its "
                + "per-mode transformer default."))
            .setElementNameProvider(p -> Component.literal(SolbelioOptions.dlssPresetLabel(p)))
            .setAllowedValues(Set.of(SolbelioConfig.DlssPreset.DEFAULT, SolbelioConfig.DlssPreset.TRANSFORMER_K,
                SolbelioConfig.DlssPreset.TRANSFORMER_J, SolbelioConfig.DlssPreset.CNN_E))
            .setDefaultValue(SolbelioConfig.DlssPreset.DEFAULT)
            .setBinding(p -> { cfg.dlssPreset = p; cfg.save(); }, () -> cfg.dlssPreset));

        // --- Frame generation + frame pacing (interpolation latency) --------
        OptionGroupBuilder frameGen = builder.createOptionGroup()
            .setName(Component.literal("Frame Generation"))
            .addOption(builder.createIntegerOption(Solbelio.id("frame_gen"))
                .setName(Component.literal("Frame Gen"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("Generated frames per real frame (0 = off). Adds latency; best on fast machines. Free integer up to 9×."))
                .setRange(0, 9, 1)
                .setValueFormatter(v -> Component.literal(v <= 0 ? "Off" : v + "×"))
                .setDefaultValue(0)
                .setBinding(v -> { cfg.fgFactor = Math.max(1, v + 1); cfg.markCustom(); cfg.save(); },
                    () -> Math.max(0, cfg.fgFactor - 1)))
            .addOption(builder.createBooleanOption(Solbelio.id("fg_motion_resolution"))
                .setName(Component.literal("Motion Smoothness"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("While frame generation runs, drop internal resolution during "
                    + "camera motion so each real render is faster - the real (motion-visible) rate climbs, "
                    + "so motion feels as smooth as the presented FPS instead of stuttering at the lower "
                    + "real rate. Loss hidden by motion + interpolation."))
                .setDefaultValue(true)
                .setBinding(v -> { cfg.fgMotionResolution = v; cfg.save(); }, () -> cfg.fgMotionResolution))
            .addOption(builder.createBooleanOption(Solbelio.id("low_latency"))
                .setName(Component.literal("Low Latency"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("Biases the frame-gen timeline toward the newest real frame "
                    + "sooner, loosely inspired by NVIDIA Reflex offsetting Frame Generation's added latency. "
                    + "No effect with frame gen off."))
                .setDefaultValue(false)
                .setBinding(v -> { cfg.lowLatency = v; cfg.save(); }, () -> cfg.lowLatency))
            .addOption(builder.createEnumOption(Solbelio.id("fg_engine"), SolbelioConfig.FgEngine.class)
                .setName(Component.literal("Frame Gen Engine"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("How generated frames are produced. Interpolation blends two "
                    + "real frames (classic, cheapest). Optical Flow adds object motion so mobs/hands "
                    + "don't double. Live Reprojection warps the newest real frame to your CURRENT look "
                    + "direction so high FPS also feels responsive to mouse look. No effect with frame gen off."))
                .setElementNameProvider(e -> Component.literal(SolbelioOptions.fgEngineLabel(e)))
                .setAllowedValues(Set.of(SolbelioConfig.FgEngine.values()))
                .setDefaultValue(SolbelioConfig.FgEngine.INTERPOLATION)
                .setBinding(e -> { cfg.fgEngine = e; cfg.save(); }, () -> cfg.fgEngine))
            .addOption(builder.createEnumOption(Solbelio.id("reproject_quality"), SolbelioConfig.FgReprojectQuality.class)
                .setName(Component.literal("Reprojection Quality"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("Live Reprojection only. How the leading edge of a pan "
                    + "(disoccluded area) is filled. Standard stretches the frame edge (cheapest, "
                    + "snappiest, most smear). Balanced predicts translation and fills holes from the "
                    + "previous real frame. Quality adds a soft fill where neither frame has the content, "
                    + "killing pan smear at a small GPU cost."))
                .setElementNameProvider(q -> Component.literal(SolbelioOptions.reprojectQualityLabel(q)))
                .setAllowedValues(Set.of(SolbelioConfig.FgReprojectQuality.STANDARD,
                    SolbelioConfig.FgReprojectQuality.BALANCED, SolbelioConfig.FgReprojectQuality.QUALITY))
                .setDefaultValue(SolbelioConfig.FgReprojectQuality.BALANCED)
                .setBinding(q -> { cfg.reprojectQuality = q; cfg.save(); }, () -> cfg.reprojectQuality))
            .addOption(builder.createEnumOption(Solbelio.id("reflex"), SolbelioConfig.ReflexMode.class)
                .setName(Component.literal("NVIDIA Reflex"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("REAL NVIDIA Reflex: a driver-level low-latency sleep that "
                    + "keeps the CPU from running ahead of the GPU, cutting render-queue input lag - most "
                    + "useful with frame generation. Boost is slightly more aggressive. Works with any "
                    + "upscaler; needs an NVIDIA GPU."))
                .setElementNameProvider(m -> Component.literal(SolbelioOptions.reflexLabel(m)))
                .setAllowedValues(Set.of(SolbelioConfig.ReflexMode.OFF, SolbelioConfig.ReflexMode.ON, SolbelioConfig.ReflexMode.BOOST))
                .setDefaultValue(SolbelioConfig.ReflexMode.OFF)
                .setBinding(m -> { cfg.reflexMode = m; cfg.save(); }, () -> cfg.reflexMode))
            .addOption(builder.createIntegerOption(Solbelio.id("fg_artifact_guard"))
                .setName(Component.literal("Artifact Guard"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("One dial against frame-gen glitches: higher rejects ghost "
                    + "trails and halos harder in the generated frames, at the cost of slightly softer "
                    + "interpolated motion."))
                .setRange(0, 100, 5)
                .setValueFormatter(v -> Component.literal(v + "%"))
                .setDefaultValue(50)
                .setBinding(v -> { cfg.fgArtifactGuard = v / 100f; cfg.save(); }, () -> Math.round(cfg.fgArtifactGuard * 100f)))
            .addOption(builder.createBooleanOption(Solbelio.id("fg_quick_turn_guard"))
                .setName(Component.literal("Quick-Turn Guard"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("Skips frame blending during flick-fast camera turns, where "
                    + "interpolation can only smear - the freshest real frame is shown instead."))
                .setDefaultValue(true)
                .setBinding(v -> { cfg.fgQuickTurnGuard = v; cfg.save(); }, () -> cfg.fgQuickTurnGuard))
            .addOption(builder.createBooleanOption(Solbelio.id("fg_edge_fill"))
                .setName(Component.literal("Edge Fill"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("Softly fills the screen regions revealed by camera motion "
                    + "in generated frames instead of leaving hard seams."))
                .setDefaultValue(true)
                .setBinding(v -> { cfg.fgEdgeFill = v; cfg.save(); }, () -> cfg.fgEdgeFill))
            .addOption(builder.createBooleanOption(Solbelio.id("fg_denoise"))
                .setName(Component.literal("FG Denoiser"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("Cleans the speckle/fizz that interpolation leaves in low-confidence "
                    + "regions of GENERATED frames - an edge-aware smooth that only touches artifact pixels, "
                    + "so real edges and clean areas stay sharp. Real frames are never touched. Small GPU cost."))
                .setDefaultValue(false)
                .setBinding(v -> { cfg.fgDenoise = v; cfg.save(); }, () -> cfg.fgDenoise))
            .addOption(builder.createIntegerOption(Solbelio.id("fg_denoise_strength"))
                .setName(Component.literal("FG Denoiser Strength"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("How hard the FG Denoiser smooths artifact pixels."))
                .setRange(0, 100, 5)
                .setValueFormatter(v -> Component.literal(v + "%"))
                .setDefaultValue(50)
                .setBinding(v -> { cfg.fgDenoiseStrength = v / 100f; cfg.save(); },
                    () -> Math.round(cfg.fgDenoiseStrength * 100f)))
            .addOption(builder.createBooleanOption(Solbelio.id("fg_clarity"))
                .setName(Component.literal("FG Clarity"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("Restores the micro-detail that interpolation and the denoiser "
                    + "soften, on GENERATED frames only, so every presented frame stays as crisp as the real "
                    + "ones and the image doesn't pulse soft/sharp at the frame-gen cadence. "
                    + "Ringing-clamped contrast-adaptive sharpen."))
                .setDefaultValue(false)
                .setBinding(v -> { cfg.fgClarity = v; cfg.save(); }, () -> cfg.fgClarity))
            .addOption(builder.createIntegerOption(Solbelio.id("fg_clarity_strength"))
                .setName(Component.literal("FG Clarity Strength"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("How much micro-detail FG Clarity restores on generated frames."))
                .setRange(0, 100, 5)
                .setValueFormatter(v -> Component.literal(v + "%"))
                .setDefaultValue(50)
                .setBinding(v -> { cfg.fgClarityStrength = v / 100f; cfg.save(); },
                    () -> Math.round(cfg.fgClarityStrength * 100f)))
            .addOption(builder.createBooleanOption(Solbelio.id("fg_realistic_latency"))
                .setName(Component.literal("Realistic FG Latency"))
                .setStorageHandler(storage)
                .setTooltip(Component.literal("A real interpolating frame generator holds the newest frame back "
                    + "to blend toward it, so input lag grows with how many frames it inserts. On, latency scales "
                    + "with the FG level (1x stays responsive); off = lowest latency at every level."))
                .setDefaultValue(true)
                .setBinding(v -> { cfg.fgRealisticLatency = v; cfg.save(); }, () -> cfg.fgRealisticLatency));

        // --- Page ---------------------------------------------------------
        OptionPageBuilder page = builder.createOptionPage()
            .setName(Component.literal("Solbelio"))
            .addOptionGroup(general)
            .addOptionGroup(upscaling)
            .addOptionGroup(reconstruction)
            .addOptionGroup(frameGen);

        // Register the page under this mod's id.
        builder.registerModOptions("solbelio")
            .setName("Solbelio")
            .setVersion("1.0.0")
            .addPage(page);
        // Reached only when every group, the page and the mod registration have been built without
        // throwing. This success line and the error line in the catch block never both appear for
        // one call.
        Solbelio.LOGGER.info("[Solbelio] Registered Sodium config page");
        } catch (Throwable t) {
            // A failure to register the page must not crash the game.
            Solbelio.LOGGER.error("[Solbelio] Failed to register Sodium config page", t);
        }
    }

    // Exhaustive switch: every Quality constant has an arm.
    private static String qualityLabel(SolbelioConfig.Quality q) {
        // A switch expression with no default arm must cover every Quality constant for the code
        // to compile. A null q throws a NullPointerException from the switch rather than returning
        // a label. The returned strings are what the Quality option shows for each value through
        // setElementNameProvider.
        return switch (q) {
            // The first five arms name the fixed render-scale presets offered in the Quality
            // option's allowed set.
            case ULTRA_QUALITY -> "Ultra Quality";
            // The getter maps CUSTOM to QUALITY, so a custom config shows up in the option as this
            // label.
            case QUALITY -> "Quality";
            // BALANCED is also the Quality option's default, so this is the label shown when the
            // option is reset.
            case BALANCED -> "Balanced";
            // A plain mapping from the PERFORMANCE preset to its display name.
            case PERFORMANCE -> "Performance";
            // Shortened label; the option's value list and this switch are the only places it is
            // produced in this method.
            case ULTRA_PERFORMANCE -> "Ultra Perf.";
            // DYNAMIC is in the allowed set, and its tooltip says it tracks Target FPS instead of
            // a fixed scale.
            case DYNAMIC -> "Dynamic";
            // The Quality option leaves CUSTOM out of its allowed values and its getter reports
            // CUSTOM as QUALITY. This arm is still required because the switch expression has to
            // be exhaustive.
            case CUSTOM -> "Custom";
            // Supersampling presets.
            case SSAA_2X -> "SSAA 2\u00d7";
            case SSAA_15X -> "SSAA 1.5\u00d7";
        };
    }

    /**
     * Builds a label for the separate FrameGen enum, not the integer fgFactor the Frame Gen slider
     * edits. OFF gives "Off". Any other constant gives the count from generatedFrames() followed
     * by a plain ASCII "x", unlike the slider formatter, which appends "×". For example, a
     * constant whose generatedFrames() returns 2 gives "2x", while the slider shows 2 as "2×". On
     * the slider side, picking 2 stores fgFactor = max(1, 2+1) = 3, and reading it back gives
     * max(0, 3-1) = 2, so the round trip holds for every slider value from 0 to 9.
     */
    private static String frameGenLabel(SolbelioConfig.FrameGen fg) {
        return fg == SolbelioConfig.FrameGen.OFF ? "Off" : fg.generatedFrames() + "x";
    }
}
