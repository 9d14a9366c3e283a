/*
 * Builds the mod's settings screen from custom-drawn rows grouped into cards. Each row reads and
 * writes a live SolbelioConfig field through getter and setter lambdas, and most setters save the
 * config on every change. init lays out every card and row at an unscrolled base position, records
 * them in the cards and rows lists, and measures how far the content overflows the viewport.
 * applyScroll then shifts every row by the current offset and hides rows outside the viewport;
 * wheel, thumb and track input only change that offset and call it again. Preset switches and the
 * Advanced header call rebuildWidgets so init runs again, while scroll, profile selection and the
 * open state survive because init never resets them.
 */
package com.solbelio.client.gui;

import com.solbelio.client.SolbelioSupport;
import com.solbelio.config.SolbelioConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Solbelio settings screen. All cards stack vertically inside one scrollable pane
 * with a mouse-wheel / draggable scrollbar (20px per notch) shown only when the
 * content is taller than the viewport. The Done button sits in a fixed footer
 * outside the moving pane, so it stays put while the settings scroll.
 */
public class SolbelioOptionsScreen extends Screen {

    // ---- layout ----
    private static final int TITLE_BAR_H = 8;
    /**
     * Height of the fixed footer under the viewport; viewportBottom is the screen height minus
     * this, and the Done button sits 4px below that line.
     */
    private static final int FOOTER_H = 28;
    /**
     * Standard row height, which also sets card heights: a six-row card is 22 + 6*24 + 5*2 + 8 =
     * 184px.
     */
    private static final int ROW_H = 24;
    private static final int ROW_GAP = 2;
    private static final int CARD_HEADER_H = 22;
    private static final int CARD_GAP = 8;

    // palette
    private static final int ACCENT       = 0xFF72A7FF; // light blue accent
    private static final int ACCENT_TXT   = 0xFFB9D2FF; // brighter accent, readable on dark
    private static final int BG_TOP       = 0xFF101318; // dark gradient
    private static final int BG_BOT       = 0xFF090B0F;
    private static final int BAR          = 0xFF101318;
    private static final int CARD         = 0xFF171B22; // dark card
    private static final int CARD_HERO    = 0xFF1B2533; // slightly lifted card for the master toggle
    private static final int ROW_HOVER    = 0xFF232A35; // well on hover (rows stay transparent otherwise)
    private static final int TEXT         = 0xFFD6DAE1;
    private static final int TEXT_HI      = 0xFFFFFFFF;
    private static final int TEXT_DIM     = 0xFF7E8894;
    private static final int SECTION      = 0xFFB9D2FF;
    private static final int TRACK        = 0xFF343C49;
    private static final int TOGGLE_OFF   = 0xFF343C49;
    private static final int KNOB         = 0xFFF2F5F8;

    private final Screen parent;

    /**
     * Every placed row, in placement order. applyScroll walks this list, so a row added any way
     * other than placeRow would neither move with the scroll nor be hidden outside the viewport.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Card backgrounds painted behind the rows, stored with unscrolled y so drawBackground can
     * subtract the scroll itself.
     */
    private final List<Card> cards = new ArrayList<>();
    /**
     * Taken from SolbelioConfig.get() on every init; the row lambdas read this field when they run
     * rather than capturing a copy.
     */
    private SolbelioConfig cfg;
    private Font uiFont;
    private DoneButton doneButton;

    /**
     * Set by init: the panel's horizontal bounds, and the band between the title bar and footer
     * that scrolled rows are clipped to.
     */
    private int panelLeft, panelRight, viewportTop, viewportBottom;
    /**
     * scroll is the current offset in pixels, kept within [0, maxScroll]; maxScroll is 0 when
     * everything fits, which disables both the wheel override and the scrollbar.
     */
    private int scroll, maxScroll;
    /** Scrollbar drag state. */
    private boolean draggingScroll = false;
    /**
     * Distance from the thumb's top to the grabbed point, so dragging keeps that point under the
     * cursor instead of snapping the thumb's top to it.
     */
    private int scrollGrabDy = 0;

    // ---- Profiles card state (one-click whole-config snapshots) ----
    private List<String> profileNames = new ArrayList<>();
    /**
     * Index into profileNames; refreshProfiles clamps it after the list changes, and init does not
     * reset it, so the selection survives rebuilds.
     */
    private int profileIdx = 0;        // selected index in profileNames
    /**
     * Copied from the config in the constructor and written back by the Advanced header; init
     * reads it to decide whether the advanced cards are laid out.
     */
    private boolean advancedOpen;

    /** @param parent the screen to return to when this one closes. */
    public SolbelioOptionsScreen(Screen parent) {
        super(Component.literal("Solbelio"));
        this.parent = parent;
        // Read once here; afterwards only the Advanced header changes it, and that header saves
        // the new value into the config as well.
        this.advancedOpen = com.solbelio.config.SolbelioConfig.get().advancedOpen;
    }

    /**
     * Background panel for a group of rows: baseY is the unscrolled top edge, a null title
     * suppresses the accent pip and heading, and hero selects the lighter fill.
     */
    private record Card(int x, int baseY, int w, int h, String title, boolean hero) {}

    @Override
    protected void init() {
        // rebuildWidgets runs init again, so both lists start empty; otherwise rows from the
        // previous layout would still be scrolled and old cards would keep being painted.
        rows.clear(); cards.clear();
        cfg = SolbelioConfig.get();
        uiFont = this.font;
        // Reloads the profile list before layout so the Profiles selector shows names that exist
        // now, with profileIdx clamped into range.
        refreshProfiles();

        // Panel is 24px narrower than the screen, capped at 740: an 854px screen gives 740 wide
        // starting at x = 57, a 500px screen gives 476 starting at 12.
        int panelW = Math.min(this.width - 24, 740);
        this.panelLeft = (this.width - panelW) / 2;
        this.panelRight = this.panelLeft + panelW;
        this.viewportTop = TITLE_BAR_H;
        this.viewportBottom = this.height - FOOTER_H;

        // y is the running top of the next card in unscrolled coordinates; each block adds its
        // height plus CARD_GAP, and the final value sizes the scroll range.
        int y = this.viewportTop + CARD_GAP;

        // Hero master enable (one card holding the first toggle).
        int heroH = 32;
        // The hero card has no title, so its single toggle sits 6px inside the card instead of
        // below a header.
        cards.add(new Card(this.panelLeft, y, panelW, heroH, null, true));
        ToggleRow master = new ToggleRow(Component.translatable("solbelio.option.enabled"),
                Component.translatable("solbelio.tip.enabled"),
                () -> cfg.enabled, v -> { cfg.enabled = v; cfg.save(); });
        placeRow(master, this.panelLeft + 12, y + 6, panelW - 24);
        y += heroH + CARD_GAP;

        // -- Basic --
        int basicH = card(this.panelLeft, y, panelW, "BASIC",
            new CycleRow(Component.translatable("solbelio.option.preset"),
                Component.translatable("solbelio.tip.preset"),
                () -> com.solbelio.client.gui.SolbelioOptions.presetLabel(cfg.matchingPreset()),
                d -> {
                    // The four presets the chevrons step through, in this order; wraparound comes
                    // from the modular index below.
                    SolbelioConfig.Preset[] all = { SolbelioConfig.Preset.PERFORMANCE_PRESET,
                        SolbelioConfig.Preset.BALANCED_PRESET, SolbelioConfig.Preset.QUALITY_PRESET,
                        SolbelioConfig.Preset.MAX_FPS };
                    SolbelioConfig.Preset cur = cfg.matchingPreset();
                    // Stays 0 if the matching preset is none of the four, so a forward step lands
                    // on BALANCED_PRESET and a backward one on MAX_FPS.
                    int idx = 0; for (int k = 0; k < all.length; k++) if (all[k] == cur) { idx = k; break; }
                    // Adding the length before the second modulo keeps a backward step
                    // non-negative: from index 0 with d = -1, (-1 % 4 + 4) % 4 = 3.
                    idx = ((idx + d) % all.length + all.length) % all.length; // wrap
                    // A preset rewrites many fields at once, so the screen is rebuilt; other rows
                    // only need a redraw because their getters read cfg every frame.
                    cfg.applyPreset(all[idx]); cfg.save(); rebuildWidgets(); }),
            new CycleRow(Component.translatable("solbelio.option.upscaler"),
                Component.translatable("solbelio.tip.upscaler"),
                () -> com.solbelio.client.gui.SolbelioOptions.upscalerLabel(cfg),
                d -> com.solbelio.client.gui.SolbelioOptions.advanceUpscaler(cfg, d)),
            new CycleRow(Component.translatable("solbelio.option.quality"),
                Component.literal("Internal render-scale preset. Lower = faster."),
                () -> com.solbelio.client.gui.SolbelioOptions.qualityName(cfg.quality),
                d -> { cfg.quality = cycle(QUALITIES, cfg.quality, d); cfg.save(); }),
            new SliderRow(Component.translatable("solbelio.option.sharpness"),
                Component.translatable("solbelio.tip.sharpness"),
                () -> cfg.sharpness, v -> { cfg.sharpness = (float) v; cfg.save(); },
                () -> Math.round(cfg.sharpness * 100f) + "%"),
            new NumberRow(Component.translatable("solbelio.option.frame_generation"),
                Component.translatable("solbelio.tip.frame_generation"),
                () -> Math.max(0, cfg.fgFactor - 1), v -> { cfg.fgFactor = Math.max(1, v + 1); cfg.save(); }, 0, 9,
                net.minecraft.client.resources.language.I18n.get("solbelio.option.frame_generation.off"), "\u00d7"),
            new CycleRow(Component.translatable("solbelio.option.fg_engine"),
                Component.translatable("solbelio.tip.fg_engine"),
                () -> com.solbelio.client.gui.SolbelioOptions.fgEngineLabel(cfg.fgEngine),
                d -> { cfg.fgEngine = cycle(com.solbelio.client.gui.SolbelioOptions.fgEngines(), cfg.fgEngine, d); cfg.save(); }));
        // Basic holds six rows, so basicH is 184 here. Its frame-generation row shows fgFactor -
        // 1, so a stored factor of 1 appears as the off label, and typing 2 stores a factor of 3.
        y += basicH + CARD_GAP;

        // -- Advanced (collapsible). The header toggle is always shown; the cards
        //    under it are only laid out when open.
        SectionToggleRow advHeader = new SectionToggleRow();
        // Placed as a row rather than a card so it takes clicks. It is laid out even when closed,
        // so a closed page is just the hero, Basic, this header and the support card.
        placeRow(advHeader, this.panelLeft, y, panelW);
        // getHeight is CARD_HEADER_H here because the header's constructor shrinks the default row
        // height.
        y += advHeader.getHeight() + CARD_GAP;
        // When closed, everything down to the Profiles card is skipped and y goes straight to the
        // support card, which shrinks maxScroll.
        if (advancedOpen) {

        // Column width for the two-column cards: the card's 12px insets total 24 and the gap
        // between columns is 14, so a 740px panel gives (740 - 38) / 2 = 351.
        int halfW = (panelW - 24 - 14) / 2;

        // setPerformanceMode is passed directly as the setter instead of a lambda that saves, so
        // any saving for that field is left to that method.
        int upAdvH = card(this.panelLeft, y, panelW, "UPSCALING",
                new ToggleRow(Component.translatable("solbelio.option.performance_mode"),
                        Component.translatable("solbelio.tip.performance_mode"),
                        () -> cfg.performanceMode, cfg::setPerformanceMode),
                new ToggleRow(Component.translatable("solbelio.option.low_fps_rescue"),
                        Component.translatable("solbelio.tip.low_fps_rescue"),
                        () -> cfg.lowFpsRescue, v -> { cfg.lowFpsRescue = v; cfg.save(); }));
        y += upAdvH + CARD_GAP;

        // -- Reconstruction --
        int reconH = card(this.panelLeft, y, panelW, "RECONSTRUCTION",
            new ToggleRow(Component.translatable("solbelio.option.hand_native"),
                Component.translatable("solbelio.tip.hand_native"),
                () -> cfg.handNative, v -> { cfg.handNative = v; cfg.save(); }),
            // anti-smear: temporal strength + ghost rejection.
            new SliderRow(Component.translatable("solbelio.option.history_strength"),
                Component.literal("Temporal accumulation. Higher = steadier but more ghost-prone."),
                () -> cfg.historyStrength, v -> { cfg.historyStrength = (float) v; cfg.save(); },
                () -> Math.round(cfg.historyStrength * 100f) + "%"),
            new SliderRow(Component.translatable("solbelio.option.ghost_reduction"),
                Component.literal("How hard moving-object ghost trails are rejected."),
                () -> cfg.ghostReduction, v -> { cfg.ghostReduction = (float) v; cfg.save(); },
                () -> Math.round(cfg.ghostReduction * 100f) + "%"),
            // stand still -> climb to native; reprojection -> temporal stability.
            new ToggleRow(Component.translatable("solbelio.option.static_refine"),
                Component.literal("Stand still \u2192 resolution climbs to native; snaps back on motion."),
                () -> cfg.staticRefine, v -> { cfg.staticRefine = v; cfg.save(); }),
            // reprojection: cheap spatial modes only.
            new ToggleRow(Component.translatable("solbelio.option.reprojection"),
                Component.literal("Anti-shimmer temporal stability for the cheap spatial modes (XS1/Bilinear/Bicubic)."),
                () -> cfg.spatialReproject, v -> { cfg.spatialReproject = v; cfg.save(); }),
            new ToggleRow(Component.translatable("solbelio.option.motion_sharpen"),
                Component.literal("Sharpen pixels that changed since last frame (motion) instead of blurring them."),
                () -> cfg.motionSharpen, v -> { cfg.motionSharpen = v; cfg.save(); }),
            new SliderRow(Component.translatable("solbelio.option.motion_sharpen_strength"),
                Component.literal("How strongly moving pixels are sharpened."),
                () -> cfg.motionSharpenStrength, v -> { cfg.motionSharpenStrength = (float) v; cfg.save(); },
                () -> Math.round(cfg.motionSharpenStrength * 100f) + "%"));
        y += reconH + CARD_GAP;

        // -- Frame Generation (two columns to save vertical space) --
        Row[] fgRows = {
            new CycleRow(Component.translatable("solbelio.option.reproject_quality"),
                Component.translatable("solbelio.tip.reproject_quality"),
                () -> com.solbelio.client.gui.SolbelioOptions.reprojectQualityLabel(cfg.reprojectQuality),
                d -> { cfg.reprojectQuality = cycle(SolbelioConfig.FgReprojectQuality.values(), cfg.reprojectQuality, d); cfg.save(); }),
            new NumberRow(Component.translatable("solbelio.option.fg_min_real_fps"),
                Component.translatable("solbelio.tip.fg_min_real_fps"),
                () -> cfg.fgMinRealFps, v -> { cfg.fgMinRealFps = v; cfg.save(); }, 0, 480,
                net.minecraft.client.resources.language.I18n.get("solbelio.option.frame_generation.off"), " fps"),
            new ToggleRow(Component.translatable("solbelio.option.fg_pacing"),
                Component.translatable("solbelio.tip.fg_pacing"),
                () -> cfg.fgPacing, v -> { cfg.fgPacing = v; cfg.save(); }),
            new ToggleRow(Component.translatable("solbelio.option.fg_motion_resolution"),
                Component.translatable("solbelio.tip.fg_motion_resolution"),
                () -> cfg.fgMotionResolution, v -> { cfg.fgMotionResolution = v; cfg.save(); }),
            new ToggleRow(Component.translatable("solbelio.option.frame_warp"),
                Component.translatable("solbelio.tip.frame_warp"),
                () -> cfg.frameWarp, v -> { cfg.frameWarp = v; cfg.save(); }),
            new ToggleRow(Component.translatable("solbelio.option.low_latency"),
                Component.translatable("solbelio.tip.low_latency"),
                () -> cfg.lowLatency, v -> { cfg.lowLatency = v; cfg.save(); }),
            new ToggleRow(Component.translatable("solbelio.option.fg_realistic_latency"),
                Component.translatable("solbelio.tip.fg_realistic_latency"),
                () -> cfg.fgRealisticLatency, v -> { cfg.fgRealisticLatency = v; cfg.save(); }) };
        // Rounds up so an odd count still gets its last line; these seven rows take four lines,
        // the last holding only the left column.
        int fgRowCount = (fgRows.length + 1) / 2;                       // two rows per line
        // With four lines: 22 + 96 + 6 + 8 = 132px, the same result card() would give for four
        // stacked rows.
        int fgH = CARD_HEADER_H + (ROW_H * fgRowCount) + (ROW_GAP * (fgRowCount - 1)) + 8;
        cards.add(new Card(this.panelLeft, y, panelW, fgH, "FRAME GENERATION", false));
        for (int i = 0; i < fgRows.length; i++) {
            // Even indices go to the left column and odd ones to the right, offset by one column
            // width plus the 14px gap.
            int fx = this.panelLeft + 12 + (i % 2) * (halfW + 14);
            // Integer division pairs rows onto one line: indices 0 and 1 share the first line, 2
            // and 3 the second.
            int fy = y + CARD_HEADER_H + (i / 2) * (ROW_H + ROW_GAP);
            placeRow(fgRows[i], fx, fy, halfW);
        }
        // The gap is added separately below, unlike the cards built through card(), where height
        // and gap are added in one step.
        y += fgH;

        y += CARD_GAP;

        // ===== FG Artifacts: frame-generation-specific ghost/jelly/mush rejection =====
        Row[] fgArtRows = {
            new SliderRow(Component.translatable("solbelio.option.fg_artifact_guard"),
                Component.translatable("solbelio.tip.fg_artifact_guard"),
                () -> cfg.fgArtifactGuard, v -> { cfg.fgArtifactGuard = (float) v; cfg.save(); },
                () -> Math.round(cfg.fgArtifactGuard * 100f) + "%"),
            new ToggleRow(Component.translatable("solbelio.option.fg_quick_turn_guard"),
                Component.translatable("solbelio.tip.fg_quick_turn_guard"),
                () -> cfg.fgQuickTurnGuard, v -> { cfg.fgQuickTurnGuard = v; cfg.save(); }),
            new ToggleRow(Component.translatable("solbelio.option.fg_edge_fill"),
                Component.translatable("solbelio.tip.fg_edge_fill"),
                () -> cfg.fgEdgeFill, v -> { cfg.fgEdgeFill = v; cfg.save(); }),
            new ToggleRow(Component.translatable("solbelio.option.fg_denoise"),
                Component.translatable("solbelio.tip.fg_denoise"),
                () -> cfg.fgDenoise, v -> { cfg.fgDenoise = v; cfg.save(); }),
            new SliderRow(Component.translatable("solbelio.option.fg_denoise_strength"),
                Component.translatable("solbelio.tip.fg_denoise_strength"),
                () -> cfg.fgDenoiseStrength, v -> { cfg.fgDenoiseStrength = (float) v; cfg.save(); },
                () -> Math.round(cfg.fgDenoiseStrength * 100f) + "%"),
            new ToggleRow(Component.translatable("solbelio.option.fg_clarity"),
                Component.translatable("solbelio.tip.fg_clarity"),
                () -> cfg.fgClarity, v -> { cfg.fgClarity = v; cfg.save(); }),
            new SliderRow(Component.translatable("solbelio.option.fg_clarity_strength"),
                Component.translatable("solbelio.tip.fg_clarity_strength"),
                () -> cfg.fgClarityStrength, v -> { cfg.fgClarityStrength = (float) v; cfg.save(); },
                () -> Math.round(cfg.fgClarityStrength * 100f) + "%") };
        // Same two-column layout as Frame Generation: seven rows again give four lines and a 132px
        // card.
        int fgArtCount = (fgArtRows.length + 1) / 2;
        int fgArtH = CARD_HEADER_H + (ROW_H * fgArtCount) + (ROW_GAP * (fgArtCount - 1)) + 8;
        cards.add(new Card(this.panelLeft, y, panelW, fgArtH, "FG ARTIFACTS", false));
        for (int i = 0; i < fgArtRows.length; i++) {
            int fx = this.panelLeft + 12 + (i % 2) * (halfW + 14);
            int fy = y + CARD_HEADER_H + (i / 2) * (ROW_H + ROW_GAP);
            placeRow(fgArtRows[i], fx, fy, halfW);
        }
        y += fgArtH;

        y += CARD_GAP;

        // -- Motion Clarity (display/pacing aids) --
        int mcH = card(this.panelLeft, y, panelW, "MOTION CLARITY",
                new ToggleRow(Component.translatable("solbelio.option.overlay_detailed"),
                        Component.literal("Expand the FPS overlay with the real (rendered) FPS beneath the presented one (they diverge under Frame Gen), a 1% low, and the internal\u2192output resolution."),
                        () -> cfg.overlayDetailed, v -> { cfg.overlayDetailed = v; cfg.save(); }),
                new ToggleRow(Component.translatable("solbelio.option.frame_pacing"),
                        Component.literal("Even out frame delivery so motion feels smoother than the raw FPS suggests - trades a little peak FPS for a steadier cadence. Ignored while Frame Gen is on (it paces itself)."),
                        () -> cfg.framePacing, v -> { cfg.framePacing = v; cfg.save(); }),
                new ToggleRow(Component.translatable("solbelio.option.motion_sharpen_camera"),
                        Component.literal("Sharpen the whole frame by camera-turn speed, so fast pans over flat surfaces / sky stay crisp - covers what Motion Sharpen's per-pixel signal misses. "
                                + "Works with or without it; uses the Motion Sharpen strength."),
                        () -> cfg.motionSharpenCamera, v -> { cfg.motionSharpenCamera = v; cfg.save(); }),
                new ToggleRow(Component.translatable("solbelio.option.bfi"),
                        Component.literal("Black Frame Insertion: strobe dark frames to cut motion blur (CRT / ULMB-style clarity). Needs a high, steady FPS - auto-off below ~90 - and dims the image. Best with Frame Gen on a high-refresh display."),
                        () -> cfg.bfi, v -> { cfg.bfi = v; cfg.save(); }),
                new SliderRow(Component.translatable("solbelio.option.bfi_strength"),
                        Component.literal("How dark each strobe frame goes. Higher = sharper motion but more flicker and brightness loss."),
                        () -> cfg.bfiStrength, v -> { cfg.bfiStrength = (float) v; cfg.save(); },
                        () -> Math.round(cfg.bfiStrength * 100f) + "%"));
        y += mcH;

        y += CARD_GAP;

        // -- Debug (render FPS cap lives here; Frame Gen is the Basics row) --
        int dbgH = card(this.panelLeft, y, panelW, "DEBUG",
            new NumberRow(Component.translatable("solbelio.option.base_fps"),
                Component.translatable("solbelio.tip.base_fps"),
                () -> cfg.baseFpsCap, v -> { cfg.baseFpsCap = v; cfg.save(); }, 0, 1000,
                net.minecraft.client.resources.language.I18n.get("solbelio.option.base_fps.off"), "FPS"));
        y += dbgH + CARD_GAP;

        // ===== Profiles: named one-click whole-config snapshots =====
        int pfH = CARD_HEADER_H + 2 * ROW_H + ROW_GAP + 8;
        cards.add(new Card(this.panelLeft, y, panelW, pfH, "PROFILES", false));
        int pfRowY = y + CARD_HEADER_H;
        CycleRow profileSel = new CycleRow(Component.translatable("solbelio.profile.select"),
            Component.literal("Named snapshots of every Solbelio setting. Save the current setup, load another, and switch between tuned configs (e.g. a max-quality build profile and a high-FPS combat profile)."),
            () -> { String s = selectedProfile();
                // Falls back to the none label when the list is empty, because selectedProfile
                // returns null for an out-of-range index.
                return s == null ? net.minecraft.client.resources.language.I18n.get("solbelio.profile.none") : s; },
            d -> { if (!profileNames.isEmpty()) {
                int n = profileNames.size();
                // Wraps both ways: with three profiles at index 0, a step of -1 gives 2.
                profileIdx = ((profileIdx + d) % n + n) % n;
            } });
        // Labels and actions are parallel arrays, so the button at position i runs action i.
        ActionRow profileActions = new ActionRow(
            new String[] { net.minecraft.client.resources.language.I18n.get("solbelio.profile.new"),
                net.minecraft.client.resources.language.I18n.get("solbelio.profile.save"),
                net.minecraft.client.resources.language.I18n.get("solbelio.profile.load"),
                net.minecraft.client.resources.language.I18n.get("solbelio.profile.delete") },
            new Runnable[] { this::profileNew, this::profileSave, this::profileLoad, this::profileDelete });
        // Both profile rows use a 12px inset on each side, unlike card()'s 10px.
        placeRow(profileSel, this.panelLeft + 12, pfRowY, panelW - 24);
        placeRow(profileActions, this.panelLeft + 12, pfRowY + ROW_H + ROW_GAP, panelW - 24);
        y += pfH + CARD_GAP;
        }

        // Support card at the end of the page.
        SupportRow support = new SupportRow();
        // Card height is the support row's 40px plus 6px above and below.
        cards.add(new Card(this.panelLeft, y, panelW, support.getHeight() + 12, null, false));
        placeRow(support, this.panelLeft + 12, y + 6, panelW - 24);
        y += support.getHeight() + 12;

        // Adds 12px of padding below the last card.
        int contentBottom = y + 12;
        // Overflow of the content past the viewport: content ending at 900 with viewportBottom at
        // 452 allows 448px of scroll, and shorter content gives 0.
        this.maxScroll = Math.max(0, contentBottom - this.viewportBottom);
        // Brings an offset carried over from before a rebuild back into the new range, so
        // collapsing Advanced while scrolled to the bottom cannot leave the view past the end.
        this.scroll = Math.max(0, Math.min(this.scroll, this.maxScroll));

        int doneW = 130;
        // Centred horizontally in the footer, 4px below the viewport and 20px tall.
        doneButton = new DoneButton(this.width / 2 - doneW / 2, this.viewportBottom + 4, doneW, 20);
        this.addRenderableWidget(doneButton);

        // Rows were placed at their base y; this shifts them to the current scroll and sets their
        // visibility before the first frame.
        applyScroll();
    }

    /**
     * Stacks rows inside a new titled card, inset 10px on each side, and returns the card height
     * so the caller can advance y. The height is header + rows + inner gaps + 8px padding, so
     * three rows give 22 + 72 + 4 + 8 = 106.
     */
    private int card(int x, int y, int w, String title, Row... cardRows) {
        int rowY = y + CARD_HEADER_H;
        for (Row r : cardRows) { placeRow(r, x + 10, rowY, w - 20); rowY += ROW_H + ROW_GAP; }
        int h = CARD_HEADER_H + cardRows.length * ROW_H + (cardRows.length - 1) * ROW_GAP + 8;
        cards.add(new Card(x, y, w, h, title, false));
        return h;
    }

    /**
     * Stores the unscrolled y in baseY so applyScroll can derive the on-screen y, and registers
     * the row both in rows for scrolling and as a renderable widget for drawing and input.
     */
    private void placeRow(Row r, int x, int baseY, int w) {
        r.setX(x); r.setWidth(w); r.baseY = baseY; r.setY(baseY);
        rows.add(r);
        addRenderableWidget(r);
    }

    /**
     * Returns the neighbour of cur in vals, wrapping at both ends and comparing by identity. If
     * cur is absent, idx stays -1, so a forward step gives vals[0] and a backward step gives
     * vals[n - 2]. With the 11 QUALITIES, a CUSTOM quality steps to SSAA_2X or to
     * ULTRA_PERFORMANCE. The array must be non-empty, since its length is the modulus.
     */
    private static <T> T cycle(T[] vals, T cur, int dir) {
        int idx = -1;
        for (int i = 0; i < vals.length; i++) if (vals[i] == cur) { idx = i; break; }
        int n = vals.length; return vals[((idx + dir) % n + n) % n];
    }

    /**
     * Order the quality row cycles through; CUSTOM is not in the list, so cycling can leave it but
     * never reach it.
     */
    private static final SolbelioConfig.Quality[] QUALITIES = {
        SolbelioConfig.Quality.SSAA_2X, SolbelioConfig.Quality.SSAA_15X, SolbelioConfig.Quality.SSAA_125X,
        SolbelioConfig.Quality.NATIVE_AA, SolbelioConfig.Quality.MAX_QUALITY, SolbelioConfig.Quality.ULTRA_QUALITY,
        SolbelioConfig.Quality.QUALITY, SolbelioConfig.Quality.BALANCED, SolbelioConfig.Quality.PERFORMANCE,
        SolbelioConfig.Quality.ULTRA_PERFORMANCE, SolbelioConfig.Quality.DYNAMIC };

    /** Resolution scale implied by the current Quality setting. */
    private float baseScale() {
        // DYNAMIC and CUSTOM take their factor from separate config fields, clamped to at most 1
        // and at least 0.33 or 0.01 respectively; every other quality uses its enum's own scale.
        return switch (cfg.quality) {
            case DYNAMIC -> Math.max(0.33f, Math.min(1f, cfg.dynamicScale));
            case CUSTOM -> Math.max(0.01f, Math.min(1f, cfg.customRenderScale));
            default -> cfg.quality.scale;
        };
    }

    // ===== Profile helpers (one-click whole-config profiles) =====

    private void refreshProfiles() {
        // Replaces the list with the one SolbelioProfiles.list returns, then pulls the index back
        // to the last entry, or to 0 when empty. Deleting the last of three profiles while index 2
        // is selected leaves two names and index 1.
        profileNames = com.solbelio.config.SolbelioProfiles.list();
        if (profileIdx >= profileNames.size()) profileIdx = Math.max(0, profileNames.size() - 1);
    }

    private String selectedProfile() {
        // Returns null for an empty list, and the Save, Load and Delete handlers treat null as
        // nothing selected.
        return (profileIdx >= 0 && profileIdx < profileNames.size()) ? profileNames.get(profileIdx) : null;
    }

    private void selectByName(String name) {
        if (name == null) return;
        // Matches case-insensitively and keeps the current index when the name is null or matches
        // nothing.
        for (int i = 0; i < profileNames.size(); i++) if (profileNames.get(i).equalsIgnoreCase(name)) { profileIdx = i; return; }
    }

    /** New: snapshot the current settings under the next free default name + select it. */
    private void profileNew() {
        // Selection and the toast use the name save returns rather than the requested one; when it
        // returns null the selection is left as it was and the toast shows a dash.
        String saved = com.solbelio.config.SolbelioProfiles.save(com.solbelio.config.SolbelioProfiles.nextDefaultName(), cfg);
        refreshProfiles();
        selectByName(saved);
        com.solbelio.client.hud.SolbelioHud.showToast(net.minecraft.client.resources.language.I18n.get("solbelio.profile.toast.saved"), saved == null ? "-" : saved);
    }

    /** Save: overwrite the selected profile with the current settings (or create one if none). */
    private void profileSave() {
        String sel = selectedProfile();
        // With nothing selected, such as when no profiles exist yet, Save behaves like New.
        if (sel == null) { profileNew(); return; }
        // No refresh or reselection follows, so the list and index stay as they were.
        com.solbelio.config.SolbelioProfiles.save(sel, cfg);
        com.solbelio.client.hud.SolbelioHud.showToast(net.minecraft.client.resources.language.I18n.get("solbelio.profile.toast.updated"), sel);
    }

    /** Load: one-click apply every field of the selected profile to the live config. */
    private void profileLoad() {
        String sel = selectedProfile();
        if (sel == null) return;
        // A null result is reported as a failed load and leaves the live config unchanged.
        SolbelioConfig loaded = com.solbelio.config.SolbelioProfiles.load(sel);
        if (loaded != null) {
            // Copies into the existing cfg instance instead of replacing it, so every row's getter
            // shows the loaded values on the next frame without a rebuild.
            cfg.applyFrom(loaded);
            cfg.save();
            com.solbelio.client.hud.SolbelioHud.showToast(net.minecraft.client.resources.language.I18n.get("solbelio.profile.toast.loaded"), sel);
        } else {
            com.solbelio.client.hud.SolbelioHud.showToast(net.minecraft.client.resources.language.I18n.get("solbelio.profile.toast.failed"), sel);
        }
    }

    /**
     * refreshProfiles afterwards clamps the index, so a neighbouring entry becomes selected, or
     * none once the list is empty.
     */
    private void profileDelete() {
        String sel = selectedProfile();
        if (sel == null) return;
        com.solbelio.config.SolbelioProfiles.delete(sel);
        refreshProfiles();
        com.solbelio.client.hud.SolbelioHud.showToast(net.minecraft.client.resources.language.I18n.get("solbelio.profile.toast.deleted"), sel);
    }

    // --- scrolling ---

    private void applyScroll() {
        // Each row's screen y is its base y minus the scroll: with scroll 50, a row placed at 300
        // draws at 250.
        for (Row r : rows) {
            int ry = r.baseY - scroll;
            r.setY(ry);
            // A row counts as visible if any part lies inside the viewport, with a 1px margin;
            // hidden rows are also made inactive, so they take no hover or clicks.
            boolean vis = ry + r.getHeight() > viewportTop + 1 && ry < viewportBottom - 1;
            r.visible = vis;
            r.active = vis;
        }
    }

    // One wheel notch scrolls 20px, rounded to whole pixels.
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Consumes the wheel only when there is something to scroll; otherwise the event goes to
        // the default handling.
        if (maxScroll > 0) {
            // A positive scrollY (wheel up) lowers the offset: from scroll 35, one notch up gives
            // 15, and the result is clamped to [0, maxScroll].
            this.scroll = Math.max(0, Math.min(maxScroll, (int) Math.round(scroll - scrollY * 20.0)));
            applyScroll();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** {@code [thumbY, thumbH]} for the scrollbar. Mirrors the render code so hit-testing matches. */
    private int[] scrollThumb() {
        // Thumb height is proportional to the visible share of the content, at least 20px, and its
        // top moves linearly with scroll. A 200px viewport with maxScroll 100 gives total 300 and
        // thumbH 200*200/300 = 133; at scroll 50, thumbY = viewportTop + round(67 * 0.5) =
        // viewportTop + 34.
        int availH = viewportBottom - viewportTop;
        int total = availH + maxScroll;
        // The max(1, ...) guards keep these divisions defined when the viewport has no height or
        // nothing scrolls.
        int thumbH = Math.max(20, availH * availH / Math.max(1, total));
        int thumbY = viewportTop + Math.round((availH - thumbH) * ((float) scroll / Math.max(1, maxScroll)));
        return new int[] { thumbY, thumbH };
    }

    private boolean overScrollBar(double mouseX, double mouseY) {
        // The hit zone spans 12px beside the panel, wider than the 3px track drawn at panelRight +
        // 6, and it is off whenever nothing scrolls.
        return maxScroll > 0 && mouseX >= panelRight + 2 && mouseX <= panelRight + 14
                && mouseY >= viewportTop && mouseY <= viewportBottom;
    }

    /** Map a desired thumb-top position to a {@link #scroll} value (inverse of {@link #scrollThumb()}). */
    private void scrollToThumbY(double desiredThumbY) {
        int[] t = scrollThumb();
        // usable is how far the thumb's top can travel; with the 133px thumb in a 200px viewport,
        // it is 67.
        int usable = (viewportBottom - viewportTop) - t[1];
        // A thumb that fills the viewport cannot travel, so the call is ignored rather than
        // dividing by zero.
        if (usable <= 0) return;
        // Continuing the example, a desired top at viewportTop + 33.5 gives frac 0.5 and scroll
        // round(0.5 * 100) = 50; positions past either end clamp to 0 or maxScroll.
        float frac = (float) ((desiredThumbY - viewportTop) / usable);
        frac = Math.max(0f, Math.min(1f, frac));
        scroll = Math.round(frac * maxScroll);
        applyScroll();
    }

    /** Click the scrollbar (jump/grab) or drag to scroll. Returns true when consumed. */
    private boolean beginScrollDrag(double mx, double my) {
        if (!overScrollBar(mx, my)) return false;
        int[] t = scrollThumb();
        // A press on the thumb keeps the grab point, so the thumb does not jump.
        if (my >= t[0] && my <= t[0] + t[1]) {
            scrollGrabDy = (int) Math.round(my - t[0]);
        } else {
            // A press on the track centres the thumb on the cursor at once and then drags from its
            // middle; with a 133px thumb the grab offset is 66.
            scrollGrabDy = t[1] / 2;
            scrollToThumbY(my - scrollGrabDy);
        }
        // Set in both cases, so later drag events keep moving the view until release.
        draggingScroll = true;
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The scrollbar is checked first, so a press there is consumed before the widgets see it.
        if (beginScrollDrag(event.x(), event.y())) return true;
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Uses the absolute cursor y rather than the drag delta, so the thumb follows the cursor
        // exactly.
        if (draggingScroll) { scrollToThumbY(event.y() - scrollGrabDy); return true; }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releasing ends a scrollbar drag and consumes the event; all other releases go to the
        // default handling.
        if (draggingScroll) { draggingScroll = false; return true; }
        return super.mouseReleased(event);
    }

    // --- background (gradient + rounded cards) ---

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Uses the same routine as extractRenderState, so the page background and cards look the
        // same from either entry point.
        drawBackground(new PGfx(g), mouseX, mouseY);
    }

    private void drawBackground(PGfx g, int mouseX, int mouseY) {
        // flat base fill plus a gradient over the top third
        g.fill(0, 0, this.width, this.height, BG_BOT);
        g.fillGradient(0, 0, this.width, this.height / 3, BG_TOP, BG_BOT);

        // cards (and the hero card), scrolled with the content
        for (Card c : cards) {
            // Cards move by the same offset as the rows so each stays behind its rows; unlike
            // rows, they are painted whatever their position relative to the viewport.
            int cy = c.baseY() - scroll;
            roundRect(g, c.x(), cy, c.w(), c.h(), 6, c.hero() ? CARD_HERO : CARD);
            if (c.title() != null) {
                // Pip and title offsets match the ones the Advanced header draws, so titled cards
                // and that header line up.
                g.fill(c.x() + 12, cy + 9, c.x() + 14, cy + 19, ACCENT); // accent pip
                g.text(uiFont, c.title(), c.x() + 20, cy + 10, SECTION, false);
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Painted before super so the widgets that super draws sit on top of the cards.
        drawBackground(new PGfx(g), mouseX, mouseY);
        // vanilla draws the widgets here (rows + Done button added in init())
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // foreground (scrollbar + Done button) AFTER super -> on top of scrolled cards/widgets.
        drawForeground(new PGfx(g), mouseX, mouseY);
    }

    private void drawForeground(PGfx g, int mouseX, int mouseY) {
        // raise these above the widgets so no scrolled row can paint over the Done button
        g.nextStratum();
        // the Done button's own render is empty; its visual is painted here
        drawDone(g, mouseX, mouseY);

        // Drawn only while content overflows, the same condition overScrollBar requires for hits.
        if (maxScroll > 0) {
            int trackX = panelRight + 6;
            int[] t = scrollThumb();
            boolean hot = draggingScroll || overScrollBar(mouseX, mouseY);
            g.fill(trackX, viewportTop, trackX + 3, viewportBottom, 0x30FFFFFF); // faint translucent track
            // The thumb widens by 2px and becomes opaque while hovered or dragged; its position
            // comes from scrollThumb, the same source the hit test uses.
            roundRect(g, trackX - (hot ? 1 : 0), t[0], 3 + (hot ? 2 : 0), t[1], 1, hot ? 0xFF35C2A6 : 0xB035C2A6);
        }
    }

    /** Paint the fixed footer Done button (matches DoneButton's hover math). */
    private void drawDone(PGfx g, int mouseX, int mouseY) {
        // Reads the Done widget's own bounds, so the painted button and its click area coincide.
        int x = doneButton.getX(), y = doneButton.getY(), w = doneButton.getWidth(), h = doneButton.getHeight();
        boolean hov = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        roundRect(g, x, y, w, h, 5, hov ? ACCENT : 0xFF2A3340);
        String label = "Done";
        // Label is centred horizontally; the vertical offset assumes 8px-tall text.
        int tx = x + (w - uiFont.width(label)) / 2;
        g.text(uiFont, label, tx, y + (h - 8) / 2, hov ? 0xFF0A0C12 : TEXT_HI, false);
    }

    @Override
    public void onClose() {
        // Returns to the parent screen; with no client instance, nothing happens.
        if (this.minecraft != null) {
            this.minecraft.setScreenAndShow(parent);
        }
    }

    // --- primitives ---

    /** Filled rectangle with corners rounded to radius {@code r}. */
    private static void roundRect(PGfx g, int x, int y, int w, int h, int r, int col) {
        // Zero or negative sizes draw nothing.
        if (w <= 0 || h <= 0) return;
        // Limits the radius to half the shorter side so the top and bottom arcs cannot overlap: a
        // 3px-wide thumb with radius 1 keeps 1, and a 14px-tall pill with radius 7 stays a full
        // semicircle.
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        if (r == 0) { g.fill(x, y, x + w, y + h, col); return; }
        // The middle band covers every pixel row except the r rows at the top and at the bottom,
        // which the loop fills one row at a time.
        g.fill(x, y + r, x + w, y + h - r, col);
        for (int i = 0; i < r; i++) {
            double dy = (r - i) - 0.5;                                  // sample at the row's vertical center
            // Horizontal half-extent of the circle on that row: with r = 6, row 0 samples dy =
            // 5.5, giving round(sqrt(36 - 30.25)) = 2 and an inset of 4, while row 5 samples dy =
            // 0.5 and reaches inset 0.
            int dx = (int) Math.round(Math.sqrt(Math.max(0, (double) r * r - dy * dy)));
            int inset = r - dx;
            g.fill(x + inset, y + i, x + w - inset, y + i + 1, col);
            // Mirrors each top row onto the bottom edge, so both ends round the same way.
            g.fill(x + inset, y + h - 1 - i, x + w - inset, y + h - i, col);
        }
    }

    // =====================================================================
    //  Rows (custom-drawn widgets)
    // =====================================================================

    private abstract class Row extends AbstractWidget {
        /**
         * Unscrolled y set by placeRow; applyScroll derives the real y from it every time the
         * scroll changes.
         */
        int baseY;
        private final Component tip;

        Row(Component label, Component tip) {
            // Position and width are overwritten by placeRow; the height stays ROW_H unless a
            // subclass resets it.
            super(0, 0, 100, ROW_H, label);
            this.tip = tip;
        }

        /**
         * Drives the hover fill and tooltip; unlike isMouseOver it ignores the viewport band but
         * requires the row to be active and visible, which applyScroll clears for off-screen rows.
         */
        boolean hovered(int mx, int my) {
            return active && visible && mx >= getX() && mx < getX() + width && my >= getY() && my < getY() + height;
        }

        /** Only the part inside the scrolled viewport takes clicks, so the footer's Done button wins below it. */
        @Override
        public boolean isMouseOver(double mx, double my) {
            // The vertical test is half-open, so a cursor exactly at viewportBottom, where the
            // footer begins, already counts as outside.
            return super.isMouseOver(mx, my) && my >= viewportTop && my < viewportBottom;
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
            PGfx pg = new PGfx(g);
            // Hover is computed once and passed to drawContent, so subclass highlights match the
            // background fill.
            boolean hov = hovered(mx, my);
            if (hov) roundRect(pg, getX(), getY(), width, height, 4, ROW_HOVER);
            drawContent(pg, mx, my, hov);
            // Shows a tooltip only when the row has one; ActionRow passes null.
            if (hov && tip != null) pg.setTooltipForNextFrame(tip, mx, my);
        }

        /** Draw value/label content for this row on top of the hover background. */
        protected abstract void drawContent(PGfx g, int mx, int my, boolean hov);

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {
            // Narration reads only the label, not the row's current value.
            out.add(NarratedElementType.TITLE, getMessage());
        }
    }

    /** Label + iOS pill that toggles on click. */
    private final class ToggleRow extends Row {
        private final BooleanSupplier get;
        private final java.util.function.Consumer<Boolean> set;

        ToggleRow(Component label, Component tip, BooleanSupplier get, java.util.function.Consumer<Boolean> set) {
            super(label, tip);
            this.get = get;
            this.set = set;
        }

        @Override
        protected void drawContent(PGfx g, int mx, int my, boolean hov) {
            int x = getX(), y = getY();
            g.text(uiFont, getMessage(), x + 10, y + (height - 8) / 2, hov ? TEXT_HI : TEXT, false);

            // Reads the live value every frame, so a preset or profile load shows at once.
            boolean on = get.getAsBoolean();
            int pillW = 30, pillH = 14;
            // The pill sits 10px from the right edge, centred vertically.
            int px = x + width - 10 - pillW, py = y + (height - pillH) / 2;
            roundRect(g, px, py, pillW, pillH, pillH / 2, on ? ACCENT : TOGGLE_OFF);
            // The knob is 10px square with a 2px margin, so it sits at px + 2 when off and at px +
            // 18 when on.
            int k = pillH - 4;
            int kx = on ? px + pillW - k - 2 : px + 2;
            roundRect(g, kx, py + 2, k, k, k / 2, KNOB);
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            // Flips whatever the getter reports at click time; saving is left to the setter
            // lambda.
            set.accept(!get.getAsBoolean());
        }
    }

    /** Label + ‹ value › ; click the left chevron to go back, anywhere else to advance. */
    private final class CycleRow extends Row {
        private final Supplier<String> value;
        private final java.util.function.Consumer<Integer> step;
        // left-chevron hot zone, captured each render, used by onClick
        private int leftChevLo, leftChevHi;

        CycleRow(Component label, Component tip, Supplier<String> value, java.util.function.Consumer<Integer> step) {
            super(label, tip);
            this.value = value;
            this.step = step;
        }

        @Override
        protected void drawContent(PGfx g, int mx, int my, boolean hov) {
            int x = getX(), y = getY();
            int ty = y + (height - 8) / 2;
            g.text(uiFont, getMessage(), x + 10, ty, hov ? TEXT_HI : TEXT, false);

            String val = value.get();
            int vw = uiFont.width(val);
            int rightX = x + width - 12;
            int chevRx = rightX - uiFont.width(">");
            // Laid out right to left: the right chevron keeps a 12px margin, the value ends 6px
            // before it, and the left chevron ends 6px before the value, so longer values push the
            // left chevron further left.
            int valX = chevRx - 6 - vw;
            int chevLx = valX - 6 - uiFont.width("<");
            // The left hot zone runs from 3px before the "<" to 3px before the value, so a click
            // on the value text itself advances.
            leftChevLo = chevLx - 3;
            leftChevHi = valX - 3;

            boolean hovL = hov && mx >= leftChevLo && mx <= leftChevHi;
            // Everything from 3px before ">" to the row's right edge lights the right chevron; no
            // separate zone is kept because any click outside the left zone advances.
            boolean hovR = hov && mx >= chevRx - 3;
            g.text(uiFont, "<", chevLx, ty, hovL ? ACCENT : TEXT_DIM, false);
            g.text(uiFont, val, valX, ty, TEXT_HI, false);
            g.text(uiFont, ">", chevRx, ty, hovR ? ACCENT : TEXT_DIM, false);
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            double mouseX = event.x();
            // Uses the bounds from the latest render; before the first render both are 0, so
            // clicks advance.
            boolean left = mouseX >= leftChevLo && mouseX <= leftChevHi;
            // Passes -1 or +1 to the row's step lambda, which does the wrapping and, where it
            // does, the saving.
            step.accept(left ? -1 : 1);
        }
    }

    /** Label + slider + %; click or drag to set. */
    private final class SliderRow extends Row {
        private final DoubleSupplier get01;
        private final java.util.function.DoubleConsumer set01;
        private final Supplier<String> text;
        /**
         * Track geometry saved during render, so mouse input maps onto the same pixels that were
         * drawn.
         */
        private int trackX, trackW;

        SliderRow(Component label, Component tip, DoubleSupplier get01, java.util.function.DoubleConsumer set01,
                  Supplier<String> text) {
            super(label, tip);
            this.get01 = get01;
            this.set01 = set01;
            this.text = text;
        }

        @Override
        protected void drawContent(PGfx g, int mx, int my, boolean hov) {
            int x = getX(), y = getY();
            g.text(uiFont, getMessage(), x + 10, y + 4, hov ? TEXT_HI : TEXT, false);
            String txt = text.get();
            // The value text is right-aligned 10px from the edge, on the label's line.
            g.text(uiFont, txt, x + width - 10 - uiFont.width(txt), y + 4, SECTION, false);

            // slider track in the bottom half of the row
            trackX = x + 10;
            trackW = width - 20;
            // The track sits 9px above the row's bottom edge, which is y + 15 for a 24px row.
            int ty = y + height - 9;
            // Clamps only for display, so an out-of-range stored value such as 1.3 draws as full
            // without changing the config.
            double v = Mth.clamp(get01.getAsDouble(), 0, 1);
            roundRect(g, trackX, ty, trackW, 3, 1, TRACK);
            // A value of 0.25 on a 200px track fills 50px.
            int fill = (int) Math.round(v * trackW);
            if (fill > 0) roundRect(g, trackX, ty, fill, 3, 1, ACCENT);
            // The 10px knob is centred on the end of the fill and can overhang the track by 5px at
            // either end.
            int kx = trackX + fill - 5;
            roundRect(g, kx, ty + 1 - 5, 10, 10, 5, hov ? TEXT_HI : KNOB);
        }

        private void setFromMouse(double mouseX) {
            // Maps the cursor linearly onto [0, 1]: trackX 100, trackW 200 and mouseX 150 give
            // 0.25. Positions past either end clamp, and max(1, trackW) avoids a division by zero
            // before the first render.
            set01.accept(Mth.clamp((mouseX - trackX) / Math.max(1, trackW), 0, 1));
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            // A click jumps straight to the clicked position; the knob does not need to be
            // grabbed.
            setFromMouse(event.x());
        }

        @Override
        protected void onDrag(MouseButtonEvent event, double dx, double dy) {
            // Uses the absolute x rather than the delta, so the value keeps tracking the cursor
            // during a drag.
            setFromMouse(event.x());
        }
    }

    /**
     * Inline-editable whole-number row: label + a click-to-edit value box. Click to type (digits
     * only, clamped to {@code [min,max]}); 0 shows as the "off" label.
     */
    private final class NumberRow extends Row {
        private final IntSupplier get;
        private final IntConsumer set;
        private final int min, max, maxDigits;
        private final String offLabel, unit;
        /** Non-null while editing; the in-progress digit string. */
        private String editing;

        NumberRow(Component label, Component tip, IntSupplier get, IntConsumer set,
                  int min, int max, String offLabel, String unit) {
            super(label, tip);
            this.get = get;
            this.set = set;
            this.min = min;
            this.max = max;
            // maxDigits is the digit count of max: 9 allows 1 digit, 480 allows 3 and 1000 allows
            // 4, and typing stops at that length.
            this.maxDigits = Integer.toString(Math.max(1, max)).length();
            this.offLabel = offLabel;
            // A null unit becomes empty, so drawContent can test isEmpty without a null check.
            this.unit = unit == null ? "" : unit;
        }

        /** Current display string; shows the off-label when the value is 0 (disabled). */
        private String displayValue() {
            int v = get.getAsInt();
            // Any value of 0 or less shows the off label.
            return v <= 0 ? offLabel : Integer.toString(v);
        }

        /**
         * Leaves edit mode first, then applies the text: empty text means 0, a parse failure
         * discards the edit, and anything else is clamped to [min, max], so 999 typed into a row
         * with max 480 stores 480.
         */
        private void commit() {
            // Runs on Enter and on focus loss; after Enter, the second call returns here because
            // editing is already null.
            if (editing == null) return;
            String s = editing;
            editing = null;
            int v;
            if (s.isEmpty()) v = 0;
            else {
                try { v = Integer.parseInt(s); } catch (NumberFormatException e) { return; }
            }
            set.accept(Mth.clamp(v, min, max));
        }

        @Override
        protected void drawContent(PGfx g, int mx, int my, boolean hov) {
            int x = getX(), y = getY();
            int ty = y + (height - 8) / 2;
            g.text(uiFont, getMessage(), x + 10, ty, hov ? TEXT_HI : TEXT, false);

            boolean edit = editing != null;
            String shown = edit ? editing : displayValue();
            // A trailing bar marks the caret while editing.
            String box = edit ? shown + "|" : shown;
            int unitW = unit.isEmpty() ? 0 : uiFont.width(unit) + 4;
            // The chip is at least as wide as "0000", so its size stays steady as short values
            // change.
            int boxW = Math.max(uiFont.width(box), uiFont.width("0000"));
            int rightX = x + width - 10;
            // Any unit is drawn outside the chip on the right, 4px from it.
            int chipRight = rightX - unitW;
            int chipLeft = chipRight - boxW - 12;
            int chipY = y + (height - 16) / 2;
            roundRect(g, chipLeft, chipY, chipRight - chipLeft, 16, 4,
                    edit ? CARD_HERO : (hov ? ROW_HOVER : TRACK));
            g.text(uiFont, box, chipRight - 6 - uiFont.width(box), ty, edit ? TEXT_HI : SECTION, false);
            if (!unit.isEmpty()) g.text(uiFont, unit, chipRight + 4, ty, TEXT_DIM, false);
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            // Starts editing from the current value, or from empty when the value is 0, so typing
            // replaces the off state instead of appending to "0".
            int v = get.getAsInt();
            editing = v <= 0 ? "" : Integer.toString(v);
        }

        @Override
        public boolean charTyped(net.minecraft.client.input.CharacterEvent event) {
            int cp = event.codepoint();
            // Outside edit mode, characters are left to other handlers.
            if (editing == null) return false;
            // Only ASCII digits are added, and only below maxDigits; other characters are
            // swallowed while editing.
            if (cp >= '0' && cp <= '9') {
                if (editing.length() < maxDigits) editing = editing + (char) cp;
            }
            return true; // consume so the editing digits don't also drive other widgets
        }

        @Override
        public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
            int k = event.key();
            if (editing == null) return false;
            if (k == org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE) {
                // Backspace on empty text does nothing.
                if (!editing.isEmpty()) editing = editing.substring(0, editing.length() - 1);
            } else if (k == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || k == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) {
                // Commits, then drops focus; setFocused(false) calls commit again, which returns
                // early.
                commit();
                setFocused(false);
            } else if (k == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
                editing = null; // cancel, keep the original value
            }
            // Every key counts as handled while editing.
            return true;
        }

        @Override
        public void setFocused(boolean focused) {
            super.setFocused(focused);
            if (!focused) commit(); // focus lost (clicked elsewhere / tab) -> commit the typed value
        }

    }

    /** Row of one-click action buttons (Profiles: New / Save / Load / Delete). */
    private final class ActionRow extends Row {
        private final String[] labels;
        private final Runnable[] actions;
        /**
         * Left edge of each button and their shared width, captured in drawContent and read by
         * onClick.
         */
        private final int[] bxs;
        private int bw;

        ActionRow(String[] labels, Runnable[] actions) {
            // Empty label and no tooltip, since each button draws its own text.
            super(Component.empty(), null);
            this.labels = labels;
            this.actions = actions;
            this.bxs = new int[labels.length];
        }

        @Override
        protected void drawContent(PGfx g, int mx, int my, boolean hov) {
            int n = labels.length, gap = 6;
            int by = getY() + 3, bh = height - 6;
            // Equal widths after 10px margins and 6px gaps: a 716px row with four buttons gives
            // (716 - 20 - 18) / 4 = 169px each, and any remainder is left unused at the right.
            bw = (width - 20 - gap * (n - 1)) / n;
            int start = getX() + 10;
            for (int i = 0; i < n; i++) {
                bxs[i] = start + i * (bw + gap);
                // Each button has its own hover test, separate from the row's hover flag.
                boolean bHov = mx >= bxs[i] && mx < bxs[i] + bw && my >= by && my < by + bh;
                roundRect(g, bxs[i], by, bw, bh, 4, bHov ? ACCENT : 0xFF2A3340);
                int tw = uiFont.width(labels[i]);
                // The label is centred in its button, but starts no closer than 2px to the
                // button's left edge when it is wider than the button.
                g.text(uiFont, labels[i], bxs[i] + Math.max(2, (bw - tw) / 2), getY() + (height - 8) / 2,
                        bHov ? 0xFF0A0C12 : TEXT_HI, false);
            }
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            double mouseX = event.x();
            for (int i = 0; i < labels.length; i++) {
                // Tests only x, against the bounds from the last render; clicks in the gaps or
                // margins run nothing, and at most one action runs.
                if (mouseX >= bxs[i] && mouseX < bxs[i] + bw) { actions[i].run(); return; }
            }
        }
    }

    /**
     * The collapsible "Advanced" header. Always visible; clicking it toggles whether
     * the advanced cards below render, and persists the choice. The cards themselves
     * are laid out in {@link #init} only when open.
     */
    private final class SectionToggleRow extends Row {
        SectionToggleRow() {
            super(Component.translatable("solbelio.section.advanced"),
                    Component.translatable("solbelio.tip.advanced"));
            // Shrinks the row to header height so it matches card headers; init advances y by this
            // height.
            this.height = CARD_HEADER_H;
        }

        @Override
        protected void drawContent(PGfx g, int mx, int my, boolean hov) {
            int x = getX(), y = getY();
            // Paints its own card-like background because no Card entry backs it.
            roundRect(g, x, y, width, height, 6, hov ? CARD_HERO : CARD);
            g.fill(x + 12, y + 9, x + 14, y + 19, ACCENT);
            g.text(uiFont, getMessage(), x + 20, y + 10, SECTION, false);
            // a chevron that flips with the open state
            String chev = advancedOpen ? "\u25be" : "\u25b8";
            g.text(uiFont, chev, x + width - 22, y + 10, hov ? ACCENT : TEXT_DIM, false);
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            // Flips the screen's state, stores it in the config and saves, then rebuilds so init
            // adds or drops the advanced cards.
            advancedOpen = !advancedOpen;
            // Fetches the config again; this local hides the screen's cfg field inside the method.
            com.solbelio.config.SolbelioConfig cfg = com.solbelio.config.SolbelioConfig.get();
            cfg.advancedOpen = advancedOpen;
            cfg.save();
            rebuildWidgets();
        }
    }

    /** Author card: avatar, download count and a button that opens the author's profile. */
    private final class SupportRow extends Row {
        SupportRow() {
            super(Component.literal("modauthor"), Component.translatable("solbelio.support.tip"));
            // Taller than ROW_H; init sizes the support card from this height.
            this.height = 40;
        }

        @Override
        protected void drawContent(PGfx g, int mx, int my, boolean hov) {
            int x = getX(), y = getY();
            int bs = 34;
            int bx = x + 2, by = y + (height - bs) / 2;
            // A 34px accent disc; the avatar or a lettered placeholder is drawn 2px inside it.
            roundRect(g, bx, by, bs, bs, bs / 2, ACCENT);
            // The texture is drawn only when textured blits are available and the avatar is loaded
            // with a positive width; otherwise a plain disc with two letters appears.
            if (PGfx.hasTexturedBlit() && SolbelioSupport.avatarReady() && SolbelioSupport.avatarW() > 0) {
                int tw = SolbelioSupport.avatarW(), th = SolbelioSupport.avatarH();
                // The source size equals the texture size, so the whole avatar is scaled into the
                // 30px inner square.
                g.blit(RenderPipelines.GUI_TEXTURED, SolbelioSupport.AVATAR_ID, bx + 2, by + 2, 0f, 0f,
                        bs - 4, bs - 4, tw, th, tw, th);
            } else {
                // no avatar yet: initials on a plain disc
                roundRect(g, bx + 2, by + 2, bs - 4, bs - 4, (bs - 4) / 2, CARD_HERO);
                String initials = "modauthor".substring(0, 2);
                g.text(uiFont, initials, bx + (bs - uiFont.width(initials)) / 2, by + (bs - 8) / 2, SECTION, false);
            }
            int tx = bx + bs + 10;
            g.text(uiFont, "modauthor", tx, y + 6, TEXT_HI, false);
            // The download count and the localized labels are joined by a middle dot.
            String sub = SolbelioSupport.downloads() + " " + I18n.get("solbelio.support.downloads")
                    + "  \u00b7  " + I18n.get("solbelio.support.author");
            g.text(uiFont, sub, tx, y + 22, TEXT_DIM, false);

            String label = I18n.get("solbelio.support.button");
            int btnW = uiFont.width(label) + 20, btnH = 20;
            // The button is right-aligned 4px from the edge and sized to its label plus 20px.
            int btnX = x + width - btnW - 4, btnY = y + (height - btnH) / 2;
            boolean bHov = hov && mx >= btnX && mx < btnX + btnW && my >= btnY && my < btnY + btnH;
            roundRect(g, btnX, btnY, btnW, btnH, 5, bHov ? ACCENT : 0xFF2A3340);
            g.text(uiFont, label, btnX + (btnW - uiFont.width(label)) / 2, btnY + (btnH - 8) / 2,
                    bHov ? 0xFF0A0C12 : TEXT_HI, false);
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            // A click anywhere in the row opens the profile, not only a click on the drawn button.
            SolbelioSupport.openProfile();
        }
    }

    /** Footer Done button. */
    private final class DoneButton extends AbstractWidget {
        /**
         * Built in init at the footer's fixed position; it is not in rows, so applyScroll never
         * moves or hides it.
         */
        DoneButton(int x, int y, int w, int h) {
            super(x, y, w, h, Component.translatable("gui.done"));
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
            // intentionally empty: the button visual is painted in drawForeground, above
            // the scrolled content. Click target and narration still use the base class.
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            // Done runs the screen's own close path, which returns to the parent.
            SolbelioOptionsScreen.this.onClose();
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {
            // Narrates the translated gui.done label.
            out.add(NarratedElementType.TITLE, getMessage());
        }
    }

}
