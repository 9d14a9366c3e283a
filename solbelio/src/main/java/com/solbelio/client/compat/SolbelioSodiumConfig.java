/*
 * Adds a Solbelio settings page to Sodium's video options screen, and every control on it edits
 * the shared SolbelioConfig instance directly. registerConfigLate fetches that instance once. It
 * builds four option groups (general, upscaling, reconstruction, frame generation) whose bindings
 * read and write the instance's fields, then puts them on one page and registers it under the
 * solbelio mod id. Each setter writes its field and saves at once. Percentage sliders and the
 * frame-gen slider convert between the integers the UI shows and the values the config stores.
 * qualityLabel and frameGenLabel turn enum constants into short display strings.
 */
package com.solbelio.client.compat;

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
 * Registers Solbelio's settings page into Sodium's options screen.
 *
 * The whole registration is wrapped in a Throwable catch so a missing/changed
 * sodium-api can never crash the game; failures are only logged.
 */
public class SolbelioSodiumConfig implements ConfigEntryPoint {

    /**
     * Sodium calls this with its builder. Every option is created through that builder, grouped,
     * placed on a page and only then handed to registerModOptions, so the page is assembled first
     * and registered last. Nothing is returned; success or failure shows up only in the log. The
     * setDefaultValue literals are Sodium's reset values and live only here, separate from any
     * defaults SolbelioConfig itself uses, so a changed default must be edited in both places to
     * stay consistent.
     */
    @Override
    public void registerConfigLate(ConfigBuilder builder) {
        // The try covers the whole build. An exception from any option-building step therefore
        // means no page is registered, never a partial one. Catching Throwable instead of
        // Exception also catches linkage errors thrown when a Sodium API class or method cannot be
        // resolved.
        try {
            // Fetched once and captured by every binding lambda below, so all getters and setters
            // act on this one object. What the page shows is whatever this instance holds when
            // Sodium reads the bindings.
            SolbelioConfig cfg = SolbelioConfig.get();
            // Passed to every option as its storage handler, so Sodium can trigger cfg.save
            // itself. The setters below also call cfg.save directly, so a change is written even
            // if Sodium never invokes the handler.
            StorageEventHandler save = cfg::save;

            // Performance Mode writes through setPerformanceMode instead of assigning the field,
            // so any side effects of that method run when the toggle changes. Its getter still
            // reads the plain performanceMode field. Upscaling and Low-FPS Rescue are direct field
            // writes followed by a save.
            OptionGroupBuilder general = builder.createOptionGroup().setName(Component.literal("General"))
                    .addOption(builder.createBooleanOption(com.solbelio.Solbelio.id("performance_mode"))
                            .setName(Component.literal("Performance Mode (TURBO)"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("One switch for maximum FPS: renders at a low internal resolution with the cheapest reconstruction, adds frame generation, and turns on every adaptive saver. Remembers your previous settings and restores them exactly when turned off. Keybind: F10."))
                            .setDefaultValue(false)
                            .setBinding(v -> cfg.setPerformanceMode(v), () -> cfg.performanceMode))
                    .addOption(builder.createBooleanOption(com.solbelio.Solbelio.id("enabled"))
                            .setName(Component.literal("Upscaling"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("Master switch. When off, Solbelio is fully bypassed."))
                            .setDefaultValue(true)
                            .setBinding(v -> { cfg.enabled = v; cfg.save(); }, () -> cfg.enabled))
                    .addOption(builder.createBooleanOption(com.solbelio.Solbelio.id("low_fps_rescue"))
                            .setName(Component.literal("Low-FPS Rescue"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("When FPS drops very low, steps the internal resolution down (and finally adds frame generation) until the game feels smooth again, then backs off as headroom returns. Fixed quality presets only - Dynamic quality has its own governor."))
                            .setDefaultValue(true)
                            .setBinding(v -> { cfg.lowFpsRescue = v; cfg.save(); }, () -> cfg.lowFpsRescue));

            // The upscaler choices are limited to BUILTIN_UPSCALERS, copied into a new HashSet. If
            // the stored mode is not in that set, the getter reports NEAREST so the control always
            // shows an allowed value. cfg.mode itself is left unchanged until the user picks
            // something here. Quality offers nine presets: CUSTOM, SSAA_2X and SSAA_15X are left
            // out, and a stored CUSTOM is displayed as QUALITY. Both setters call markCustom
            // before saving, unlike most other options on the page.
            OptionGroupBuilder upscaling = builder.createOptionGroup().setName(Component.literal("Upscaling"))
                    .addOption(builder.createEnumOption(com.solbelio.Solbelio.id("upscaler"), SolbelioConfig.UpscaleMode.class)
                            .setName(Component.literal("Upscaler"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("Reconstruction method. XS1 is the cheap spatial default; XAIS/XeSS add quality. Community (upscalepacks) are selected in the F9 screen."))
                            .setElementNameProvider(m -> Component.literal(com.solbelio.client.gui.SolbelioOptions.modeLabel(m)))
                            .setAllowedValues(new HashSet<>(com.solbelio.client.gui.SolbelioOptions.BUILTIN_UPSCALERS))
                            .setDefaultValue(SolbelioConfig.UpscaleMode.XAIS2_ULTRA)
                            .setBinding(m -> { cfg.mode = m; cfg.markCustom(); cfg.save(); }, () -> com.solbelio.client.gui.SolbelioOptions.BUILTIN_UPSCALERS.contains(cfg.mode) ? cfg.mode : SolbelioConfig.UpscaleMode.NEAREST))
                    .addOption(builder.createEnumOption(com.solbelio.Solbelio.id("quality"), SolbelioConfig.Quality.class)
                            .setName(Component.literal("Quality"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("Internal render scale. Lower = faster. Dynamic tracks Target FPS."))
                            .setElementNameProvider(q -> Component.literal(qualityLabel(q)))
                            .setAllowedValues(Set.of(SolbelioConfig.Quality.SSAA_125X, SolbelioConfig.Quality.NATIVE_AA,
                                    SolbelioConfig.Quality.MAX_QUALITY, SolbelioConfig.Quality.ULTRA_QUALITY,
                                    SolbelioConfig.Quality.QUALITY, SolbelioConfig.Quality.BALANCED,
                                    SolbelioConfig.Quality.PERFORMANCE, SolbelioConfig.Quality.ULTRA_PERFORMANCE,
                                    SolbelioConfig.Quality.DYNAMIC))
                            .setDefaultValue(SolbelioConfig.Quality.QUALITY)
                            .setBinding(q -> { cfg.quality = q; cfg.markCustom(); cfg.save(); }, () -> cfg.quality == SolbelioConfig.Quality.CUSTOM ? SolbelioConfig.Quality.QUALITY : cfg.quality));

            // Each percentage slider here runs from 0 to 100 in steps of 5 and stores a 0..1
            // float. The setter divides by 100f and the getter multiplies by 100 and rounds. For
            // example, 45 is stored as 0.45f and read back as Math.round(45.000002) = 45, so float
            // error does not shift the slider. Reprojection binds to the spatialReproject field.
            // Motion Sharpen Strength has its own binding, so its value is kept and saved even
            // while Motion Sharpen is off. None of these setters call markCustom.
            OptionGroupBuilder reconstruction = builder.createOptionGroup().setName(Component.literal("Reconstruction"))
                    .addOption(builder.createIntegerOption(com.solbelio.Solbelio.id("history_strength"))
                            .setName(Component.literal("History Strength"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("Temporal accumulation: higher = sharper/more stable but more ghost-prone; lower = more responsive. Temporal modes only."))
                            .setRange(0, 100, 5)
                            .setValueFormatter(v -> Component.literal(v + "%"))
                            .setDefaultValue(100)
                            .setBinding(v -> { cfg.historyStrength = v / 100f; cfg.save(); }, () -> Math.round(cfg.historyStrength * 100)))
                    .addOption(builder.createIntegerOption(com.solbelio.Solbelio.id("ghost_reduction"))
                            .setName(Component.literal("Ghost Reduction"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("How aggressively moving-object ghost trails are rejected (XAIS/XeSS modes). Higher = fewer trails."))
                            .setRange(0, 100, 5)
                            .setValueFormatter(v -> Component.literal(v + "%"))
                            .setDefaultValue(50)
                            .setBinding(v -> { cfg.ghostReduction = v / 100f; cfg.save(); }, () -> Math.round(cfg.ghostReduction * 100)))
                    .addOption(builder.createBooleanOption(com.solbelio.Solbelio.id("static_refine"))
                            .setName(Component.literal("Static Refinement"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("While the view holds still, ramp the internal resolution up to native so a stationary image resolves to full detail; snaps back to the set scale the instant the camera moves."))
                            .setDefaultValue(false)
                            .setBinding(v -> { cfg.staticRefine = v; cfg.save(); }, () -> cfg.staticRefine))
                    .addOption(builder.createBooleanOption(com.solbelio.Solbelio.id("reprojection"))
                            .setName(Component.literal("Reprojection"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("Temporal anti-shimmer stability for the cheap spatial upscalers (Nearest/Bilinear/Bicubic/NIS/FSR 1): the previous frame is camera-reprojected and blended with the current one. A lightweight 'poor man's TAA'. No effect on the temporal modes."))
                            .setDefaultValue(false)
                            .setBinding(v -> { cfg.spatialReproject = v; cfg.save(); }, () -> cfg.spatialReproject))
                    .addOption(builder.createBooleanOption(com.solbelio.Solbelio.id("motion_sharpen"))
                            .setName(Component.literal("Motion Sharpen"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("Sharpen pixels that changed since the last frame (motion) instead of blurring them - the inverse of motion blur. Final pass over the composited frame; works with any mode."))
                            .setDefaultValue(false)
                            .setBinding(v -> { cfg.motionSharpen = v; cfg.save(); }, () -> cfg.motionSharpen))
                    .addOption(builder.createIntegerOption(com.solbelio.Solbelio.id("motion_sharpen_strength"))
                            .setName(Component.literal("Motion Sharpen Strength"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("How strongly moving (changed) pixels are sharpened."))
                            .setRange(0, 100, 5)
                            .setValueFormatter(v -> Component.literal(v + "%"))
                            .setDefaultValue(50)
                            .setBinding(v -> { cfg.motionSharpenStrength = v / 100f; cfg.save(); }, () -> Math.round(cfg.motionSharpenStrength * 100)))
                    .addOption(builder.createBooleanOption(com.solbelio.Solbelio.id("entity_mvec"))
                            .setName(Component.literal("Entity Motion Vectors"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("Give moving objects (mobs, minecarts, falling blocks, projectiles) real motion vectors so they stop ghosting/mispositioning under camera-only reprojection. Applies in the temporal (XAIS2) mode. Rigid whole-body motion."))
                            .setDefaultValue(true)
                            .setBinding(v -> { cfg.entityMvec = v; cfg.save(); }, () -> cfg.entityMvec))
                    .addOption(builder.createBooleanOption(com.solbelio.Solbelio.id("hand_mvec"))
                            .setName(Component.literal("Hand Motion Vectors"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("The camera-attached hand / held item is screen-static under camera motion, so its motion vector is zeroed to stop it smearing along a near-field parallax vector."))
                            .setDefaultValue(true)
                            .setBinding(v -> { cfg.handMvec = v; cfg.save(); }, () -> cfg.handMvec));

            // The Frame Gen slider shows the number of generated frames, but the config stores
            // fgFactor one higher. Slider 2 saves fgFactor 3 and reads back max(0, 3 - 1) = 2.
            // Slider 0 saves max(1, 0 + 1) = 1, and the formatter shows it as Off. A stored
            // fgFactor of 0 or 1 both read back as 0, and this control never writes a value below
            // 1. Only this frame-gen setter calls markCustom. Reprojection Quality lists its three
            // allowed values explicitly, while Frame Gen Engine allows every FgEngine constant
            // through values().
            OptionGroupBuilder frameGen = builder.createOptionGroup().setName(Component.literal("Frame Generation"))
                    .addOption(builder.createIntegerOption(com.solbelio.Solbelio.id("frame_gen"))
                            .setName(Component.literal("Frame Gen"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("Generated frames per real frame (0 = off). Adds latency; best on fast machines. Free integer up to 9×."))
                            .setRange(0, 9, 1)
                            .setValueFormatter(v -> Component.literal(v <= 0 ? "Off" : v + "×"))
                            .setDefaultValue(0)
                            .setBinding(v -> { cfg.fgFactor = Math.max(1, v + 1); cfg.markCustom(); cfg.save(); }, () -> Math.max(0, cfg.fgFactor - 1)))
                    .addOption(builder.createBooleanOption(com.solbelio.Solbelio.id("fg_motion_resolution"))
                            .setName(Component.literal("Motion Smoothness"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("While frame generation runs, drop internal resolution during camera motion so each real render is faster - the real (motion-visible) rate climbs, so motion feels as smooth as the presented FPS instead of stuttering at the lower real rate. Loss hidden by motion + interpolation."))
                            .setDefaultValue(true)
                            .setBinding(v -> { cfg.fgMotionResolution = v; cfg.save(); }, () -> cfg.fgMotionResolution))
                    .addOption(builder.createBooleanOption(com.solbelio.Solbelio.id("low_latency"))
                            .setName(Component.literal("Low Latency"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("Biases the frame-gen timeline toward the newest real frame sooner, loosely inspired by NVIDIA Reflex offsetting Frame Generation's added latency. No effect with frame gen off."))
                            .setDefaultValue(false)
                            .setBinding(v -> { cfg.lowLatency = v; cfg.save(); }, () -> cfg.lowLatency))
                    .addOption(builder.createEnumOption(com.solbelio.Solbelio.id("fg_engine"), SolbelioConfig.FgEngine.class)
                            .setName(Component.literal("Frame Gen Engine"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("How generated frames are produced. Interpolation blends two real frames (classic, cheapest). Optical Flow adds object motion so mobs/hands don't double. Live Reprojection warps the newest real frame to your CURRENT look direction so high FPS also feels responsive to mouse look. No effect with frame gen off."))
                            .setElementNameProvider(e -> Component.literal(com.solbelio.client.gui.SolbelioOptions.fgEngineLabel(e)))
                            .setAllowedValues(Set.of(SolbelioConfig.FgEngine.values()))
                            .setDefaultValue(SolbelioConfig.FgEngine.INTERPOLATION)
                            .setBinding(e -> { cfg.fgEngine = e; cfg.save(); }, () -> cfg.fgEngine))
                    .addOption(builder.createEnumOption(com.solbelio.Solbelio.id("reproject_quality"), SolbelioConfig.FgReprojectQuality.class)
                            .setName(Component.literal("Reprojection Quality"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("Live Reprojection only. How the leading edge of a pan (disoccluded area) is filled. Standard stretches the frame edge (cheapest, snappiest, most smear). Balanced predicts translation and fills holes from the previous real frame. Quality adds a soft fill where neither frame has the content, killing pan smear at a small GPU cost."))
                            .setElementNameProvider(q -> Component.literal(com.solbelio.client.gui.SolbelioOptions.reprojectQualityLabel(q)))
                            .setAllowedValues(Set.of(SolbelioConfig.FgReprojectQuality.STANDARD, SolbelioConfig.FgReprojectQuality.BALANCED, SolbelioConfig.FgReprojectQuality.QUALITY))
                            .setDefaultValue(SolbelioConfig.FgReprojectQuality.BALANCED)
                            .setBinding(q -> { cfg.reprojectQuality = q; cfg.save(); }, () -> cfg.reprojectQuality))
                    .addOption(builder.createIntegerOption(com.solbelio.Solbelio.id("fg_artifact_guard"))
                            .setName(Component.literal("Artifact Guard"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("One dial against frame-gen glitches: higher rejects ghost trails and halos harder in the generated frames, at the cost of slightly softer interpolated motion."))
                            .setRange(0, 100, 5)
                            .setValueFormatter(v -> Component.literal(v + "%"))
                            .setDefaultValue(50)
                            .setBinding(v -> { cfg.fgArtifactGuard = v / 100f; cfg.save(); }, () -> Math.round(cfg.fgArtifactGuard * 100)))
                    .addOption(builder.createBooleanOption(com.solbelio.Solbelio.id("fg_quick_turn_guard"))
                            .setName(Component.literal("Quick-Turn Guard"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("Skips frame blending during flick-fast camera turns, where interpolation can only smear - the freshest real frame is shown instead."))
                            .setDefaultValue(true)
                            .setBinding(v -> { cfg.fgQuickTurnGuard = v; cfg.save(); }, () -> cfg.fgQuickTurnGuard))
                    .addOption(builder.createBooleanOption(com.solbelio.Solbelio.id("fg_edge_fill"))
                            .setName(Component.literal("Edge Fill"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("Softly fills the screen regions revealed by camera motion in generated frames instead of leaving hard seams."))
                            .setDefaultValue(true)
                            .setBinding(v -> { cfg.fgEdgeFill = v; cfg.save(); }, () -> cfg.fgEdgeFill))
                    .addOption(builder.createBooleanOption(com.solbelio.Solbelio.id("fg_denoise"))
                            .setName(Component.literal("FG Denoiser"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("Cleans the speckle/fizz that interpolation leaves in low-confidence regions of GENERATED frames - an edge-aware smooth that only touches artifact pixels, so real edges and clean areas stay sharp. Real frames are never touched. Small GPU cost."))
                            .setDefaultValue(false)
                            .setBinding(v -> { cfg.fgDenoise = v; cfg.save(); }, () -> cfg.fgDenoise))
                    .addOption(builder.createIntegerOption(com.solbelio.Solbelio.id("fg_denoise_strength"))
                            .setName(Component.literal("FG Denoiser Strength"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("How hard the FG Denoiser smooths artifact pixels."))
                            .setRange(0, 100, 5)
                            .setValueFormatter(v -> Component.literal(v + "%"))
                            .setDefaultValue(50)
                            .setBinding(v -> { cfg.fgDenoiseStrength = v / 100f; cfg.save(); }, () -> Math.round(cfg.fgDenoiseStrength * 100)))
                    .addOption(builder.createBooleanOption(com.solbelio.Solbelio.id("fg_clarity"))
                            .setName(Component.literal("FG Clarity"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("Restores the micro-detail that interpolation and the denoiser soften, on GENERATED frames only, so every presented frame stays as crisp as the real ones and the image doesn't pulse soft/sharp at the frame-gen cadence. Ringing-clamped contrast-adaptive sharpen."))
                            .setDefaultValue(false)
                            .setBinding(v -> { cfg.fgClarity = v; cfg.save(); }, () -> cfg.fgClarity))
                    .addOption(builder.createIntegerOption(com.solbelio.Solbelio.id("fg_clarity_strength"))
                            .setName(Component.literal("FG Clarity Strength"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("How much micro-detail FG Clarity restores on generated frames."))
                            .setRange(0, 100, 5)
                            .setValueFormatter(v -> Component.literal(v + "%"))
                            .setDefaultValue(50)
                            .setBinding(v -> { cfg.fgClarityStrength = v / 100f; cfg.save(); }, () -> Math.round(cfg.fgClarityStrength * 100)))
                    .addOption(builder.createBooleanOption(com.solbelio.Solbelio.id("fg_realistic_latency"))
                            .setName(Component.literal("Realistic FG Latency"))
                            .setStorageHandler(save)
                            .setTooltip(Component.literal("A real interpolating frame generator holds the newest frame back to blend toward it, so input lag grows with how many frames it inserts. On, latency scales with the FG level (1x stays responsive); off = lowest latency at every level."))
                            .setDefaultValue(true)
                            .setBinding(v -> { cfg.fgRealisticLatency = v; cfg.save(); }, () -> cfg.fgRealisticLatency));

            // Groups appear on the page in the order they are added here. A group built above but
            // not added here never appears, even though its options were constructed.
            OptionPageBuilder page = builder.createOptionPage().setName(Component.literal("Solbelio"))
                    .addOptionGroup(general).addOptionGroup(upscaling).addOptionGroup(reconstruction).addOptionGroup(frameGen);

            // The page becomes reachable in Sodium's screen only once this call succeeds. That is
            // why it sits last inside the try, after every option has been built without throwing.
            builder.registerModOptions("solbelio").setName("Solbelio").setVersion("1.0.0").addPage(page);
            // Reached only when every step above has completed without throwing.
            com.solbelio.Solbelio.LOGGER.info("[Solbelio] Registered Sodium config page");
        } catch (Throwable t) {
            // The throwable is logged with its stack trace and is not rethrown, so Sodium
            // continues without a Solbelio page.
            com.solbelio.Solbelio.LOGGER.error("[Solbelio] Failed to register Sodium config page", t);
        }
    }

    /**
     * Display names for the Quality enum, used by the Quality option's element name provider. The
     * switch expression has no default, so it compiles only while every Quality constant has a
     * case. Adding a constant therefore means adding a label here. SSAA_2X, SSAA_15X and CUSTOM
     * have labels even though the Quality option never offers them; the labels keep the switch
     * complete.
     */
    private static String qualityLabel(SolbelioConfig.Quality q) {
        return switch (q) {
            case SSAA_2X -> "SSAA 2×";
            case SSAA_15X -> "SSAA 1.5×";
            case SSAA_125X -> "SSAA 1.25×";
            // NATIVE_AA is labelled as rendering without upscaling, which sets it apart from the
            // SSAA presets above it and the reduced-scale presets below it.
            case NATIVE_AA -> "Native (no upscale)";
            case MAX_QUALITY -> "Max Quality";
            case ULTRA_QUALITY -> "Ultra Quality";
            case QUALITY -> "Quality";
            case BALANCED -> "Balanced";
            case PERFORMANCE -> "Performance";
            case ULTRA_PERFORMANCE -> "Ultra Perf.";
            case DYNAMIC -> "Dynamic";
            case CUSTOM -> "Custom";
        };
    }

    /**
     * Builds a short label for a FrameGen value: the OFF constant reads Off, and any other value
     * reads its generatedFrames() count followed by an ASCII x. A value that generates 2 frames
     * reads 2x. The Frame Gen slider above uses its own formatter with the × sign instead.
     */
    private static String frameGenLabel(SolbelioConfig.FrameGen fg) {
        return fg == SolbelioConfig.FrameGen.OFF ? "Off" : fg.generatedFrames() + "x";
    }
}
