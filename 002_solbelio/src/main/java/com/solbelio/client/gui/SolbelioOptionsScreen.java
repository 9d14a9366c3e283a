/*
 * Builds and runs a scrollable settings screen whose rows read and write a shared SolbelioConfig
 * through supplier and consumer lambdas, most of which save the config right after each change.
 * init() lays out cards and rows from the top down, using the panel geometry. It records each
 * row's unscrolled baseY and each card's rectangle, then derives maxScroll from where the content
 * ends. init() runs again on every rebuild, so the lists are cleared first and the kept scroll
 * offset is re-clamped. Scrolling only shifts those stored positions: applyScroll() moves and
 * hides rows, and extractBackground() draws the cards at the same offset inside a scissor.
 * extractRenderState() draws the rows, then paints the header, footer, Done button and scroll
 * thumb above them, and the advanced header row flips a flag and rebuilds the whole layout.
 */
package com.solbelio.client.gui;

import com.solbelio.config.SolbelioConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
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
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Full-screen Solbelio settings menu: grouped section cards of custom-drawn
 * rows in a manually scrolled panel, with a pinned header and footer.
 * Every control edits a SolbelioConfig field.
 */
public class SolbelioOptionsScreen extends Screen {

    // ---- Layout ----
    private static final int TITLE_BAR_H = 44;
    /**
     * Heights in GUI pixels; a stacked card is CARD_HEADER_H + n*ROW_H + (n-1)*ROW_GAP + 8 tall,
     * so a four-row card is 28 + 104 + 9 + 8 = 149.
     */
    private static final int FOOTER_H = 38;
    private static final int ROW_H = 26;
    private static final int ROW_GAP = 3;
    private static final int CARD_HEADER_H = 28;
    private static final int CARD_GAP = 12;

    // ---- Design palette (ARGB) ----
    private static final int ACCENT = 0xFF35C2A6;      // brand teal
    /**
     * Colours are 0xAARRGGBB; the card, hover and hero fills have low alpha, so the gradient
     * backdrop shows through them.
     */
    private static final int ACCENT_TXT = 0xFF7FE3CE;  // soft teal text
    private static final int BG_TOP = 0xF3141A26;
    private static final int BG_BOT = 0xF308090F;
    private static final int BAR = 0xFF10141E;
    private static final int CARD = 0x14FFFFFF;
    private static final int CARD_HERO = 0x2635C2A6;
    private static final int ROW_HOVER = 0x16FFFFFF;
    private static final int TEXT = 0xFFC7CDD6;
    private static final int TEXT_HI = 0xFFFFFFFF;
    private static final int TEXT_DIM = 0xFF7E8894;
    private static final int SECTION = 0xFF74DFC9;
    private static final int TRACK = 0xFF39414E;
    private static final int TOGGLE_OFF = 0xFF39414E;
    private static final int KNOB = 0xFFF2F5F8;

    // Presets reachable from the quality cycle row.
    private static final SolbelioConfig.Quality[] QUALITIES = {
            SolbelioConfig.Quality.SSAA_2X, SolbelioConfig.Quality.SSAA_15X,
            SolbelioConfig.Quality.ULTRA_QUALITY,
            SolbelioConfig.Quality.QUALITY, SolbelioConfig.Quality.BALANCED,
            SolbelioConfig.Quality.PERFORMANCE,
            SolbelioConfig.Quality.ULTRA_PERFORMANCE,
            SolbelioConfig.Quality.DYNAMIC,
    };

    /**
     * Screen restored by onClose().
     */
    private final Screen parent;
    /**
     * Every placed row, kept so applyScroll() can re-derive each row's y from its baseY; each is
     * also registered as a renderable widget.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Card backgrounds in layout order; extractBackground() draws them at the current scroll
     * offset.
     */
    private final List<Card> cards = new ArrayList<>();
    /**
     * Live config object, fetched again in each init(); row lambdas read this field through the
     * screen instance on every call, so they act on whichever object it holds.
     */
    private SolbelioConfig cfg;
    private Font uiFont;
    private DoneButton doneButton;

    // Geometry shared between init() layout and the extract* passes.
    private int panelLeft, panelRight, viewportTop, viewportBottom;
    /**
     * scroll is the pixel offset subtracted from every baseY, kept within 0..maxScroll; it is a
     * field, so it survives rebuilds, and init() re-clamps it.
     */
    private int scroll, maxScroll;
    private List<String> profileNames = new ArrayList<>();
    /**
     * Index into profileNames; refreshProfiles() clamps it, and selectedProfile() returns null
     * when it is out of range, as it is with an empty list.
     */
    private int profileIdx = 0;
    // The advanced cards are collapsed by default.
    private boolean advancedOpen = false;

    /**
     * Keeps the caller's screen so closing returns to it.
     */
    public SolbelioOptionsScreen(Screen parent) {
        super(Component.literal("Solbelio"));
        this.parent = parent;
    }

    /**
     * Card rectangle in unscrolled coordinates; a null title skips the accent stripe and header
     * text, and hero picks the teal tint.
     */
    private record Card(int x, int baseY, int w, int h, String title, boolean hero) {}

    @Override
    protected void init() {
        // init() runs again on every rebuild (a resize or the advanced toggle), so both lists are
        // emptied first; otherwise rows and cards would be duplicated.
        rows.clear();
        cards.clear();
        cfg = SolbelioConfig.get();
        uiFont = this.font;
        refreshProfiles();

        // The panel is at most 720 wide and keeps 30px margins each side: width 854 gives 720 and
        // panelLeft 67, while width 400 gives 340 and panelLeft 30.
        int panelW = Math.min(this.width - 60, 720);
        panelLeft = (this.width - panelW) / 2;
        panelRight = panelLeft + panelW;
        // Rows and cards are visible only between the bottom of the title bar and the top of the
        // footer.
        viewportTop = TITLE_BAR_H;
        viewportBottom = this.height - FOOTER_H;

        // Content starts one card gap below the title bar; cards and rows
        // scroll together (see applyScroll()).
        int y = viewportTop + CARD_GAP;

        // --- Card 0 (hero): the master switch ---
        int heroH = 38;
        // The hero card has no title; its 26px row sits 6px below the card top, leaving 6px below
        // it inside the 38px card.
        cards.add(new Card(panelLeft, y, panelW, heroH, null, true));
        ToggleRow master = new ToggleRow(Component.translatable("solbelio.option.enabled"),
                Component.literal("Master switch - turn the whole upscaler on or off."),
                () -> cfg.enabled, v -> { cfg.enabled = v; cfg.save(); });
        placeRow(master, panelLeft + 12, y + 6, panelW - 24);
        y += heroH + CARD_GAP;

        // --- Card 1: Basic - upscaler, quality preset, Frame Gen multiplier
        // and engine. ---
        int basicH = card(panelLeft, y, panelW, "BASIC",
                new CycleRow(Component.translatable("solbelio.option.upscaler"),
                        Component.translatable("solbelio.tip.upscaler"),
                        () -> SolbelioOptions.upscalerLabel(cfg),
                        d -> SolbelioOptions.advanceUpscaler(cfg, d)),
                new CycleRow(Component.translatable("solbelio.option.quality"),
                        Component.literal("Internal render-scale preset. Lower = faster."),
                        () -> SolbelioOptions.qualityName(cfg.quality),
                        d -> { cfg.quality = cycle(QUALITIES, cfg.quality, d); cfg.save(); }),
                new NumberRow(Component.translatable("solbelio.option.frame_generation"),
                        Component.translatable("solbelio.tip.frame_generation"),
                        () -> Math.max(0, cfg.fgFactor - 1),
                        v -> { cfg.fgFactor = Math.max(1, v + 1); cfg.save(); },
                        0, 9, I18n.get("solbelio.option.frame_generation.off"), "\u00d7"),
                new CycleRow(Component.translatable("solbelio.option.fg_engine"),
                        Component.translatable("solbelio.tip.fg_engine"),
                        () -> SolbelioOptions.fgEngineLabel(cfg.fgEngine),
                        d -> { cfg.fgEngine = cycle(SolbelioConfig.FgEngine.values(), cfg.fgEngine, d); cfg.save(); }));
        y += basicH + CARD_GAP;

        // --- Collapsible header for the advanced cards; a click toggles. ---
        SectionToggleRow advHeader = new SectionToggleRow();
        // The advanced header is a row, not a card, so it scrolls through applyScroll() and paints
        // its own card-styled background; y advances by CARD_HEADER_H because that is its height.
        placeRow(advHeader, panelLeft, y, panelW);
        y += CARD_HEADER_H + CARD_GAP;

        // Every card below is laid out only while advancedOpen is true; when the section is
        // collapsed, y stops right after the header.
        if (advancedOpen) {
            // Column width for the two-up grids: panel width minus the 12px side insets and a 14px
            // gutter, halved; for panelW 720 that is (720 - 38) / 2 = 341.
            int halfW = (panelW - 24 - 14) / 2;

            // --- Upscaling extras ---
            int upAdvH = card(panelLeft, y, panelW, "UPSCALING",
                    new ToggleRow(Component.translatable("solbelio.option.performance_mode"),
                            Component.translatable("solbelio.tip.performance_mode"),
                            () -> cfg.performanceMode, cfg::setPerformanceMode),
                    new ToggleRow(Component.translatable("solbelio.option.low_fps_rescue"),
                            Component.translatable("solbelio.tip.low_fps_rescue"),
                            () -> cfg.lowFpsRescue,
                            v -> { cfg.lowFpsRescue = v; cfg.save(); }));
            y += upAdvH + CARD_GAP;

            // --- Reconstruction ---
            int reconH = card(panelLeft, y, panelW, "RECONSTRUCTION",
                    new SliderRow(Component.translatable("solbelio.option.history_strength"),
                            Component.literal("Temporal accumulation. Higher = steadier but more ghost-prone."),
                            () -> cfg.historyStrength,
                            v -> { cfg.historyStrength = (float) v; cfg.save(); },
                            () -> Math.round(cfg.historyStrength * 100) + "%"),
                    new SliderRow(Component.translatable("solbelio.option.ghost_reduction"),
                            Component.literal("How hard moving-object ghost trails are rejected."),
                            () -> cfg.ghostReduction,
                            v -> { cfg.ghostReduction = (float) v; cfg.save(); },
                            () -> Math.round(cfg.ghostReduction * 100) + "%"),
                    new ToggleRow(Component.translatable("solbelio.option.static_refine"),
                            Component.literal("Stand still \u2192 resolution climbs to native; snaps back on motion."),
                            () -> cfg.staticRefine, v -> { cfg.staticRefine = v; cfg.save(); }),
                    new ToggleRow(Component.translatable("solbelio.option.reprojection"),
                            Component.literal("Anti-shimmer temporal stability for the cheap spatial modes "
                                    + "(XS1/Bilinear/Bicubic)."),
                            () -> cfg.spatialReproject, v -> { cfg.spatialReproject = v; cfg.save(); }),
                    new ToggleRow(Component.translatable("solbelio.option.motion_sharpen"),
                            Component.literal("Sharpen pixels that changed since last frame (motion) instead of blurring them."),
                            () -> cfg.motionSharpen, v -> { cfg.motionSharpen = v; cfg.save(); }),
                    new SliderRow(Component.translatable("solbelio.option.motion_sharpen_strength"),
                            Component.literal("How strongly moving pixels are sharpened."),
                            () -> cfg.motionSharpenStrength,
                            v -> { cfg.motionSharpenStrength = (float) v; cfg.save(); },
                            () -> Math.round(cfg.motionSharpenStrength * 100) + "%"));
            y += reconH + CARD_GAP;

            // --- Frame Generation rows are built first and placed in a
            // half-width grid, two per line. ---
            Row[] fgRows = {
                    new CycleRow(Component.translatable("solbelio.option.reproject_quality"),
                            Component.translatable("solbelio.tip.reproject_quality"),
                            () -> SolbelioOptions.reprojectQualityLabel(cfg.reprojectQuality),
                            d -> { cfg.reprojectQuality = cycle(SolbelioConfig.FgReprojectQuality.values(),
                                    cfg.reprojectQuality, d); cfg.save(); }),
                    new CycleRow(Component.translatable("solbelio.option.reflex"),
                            Component.translatable("solbelio.tip.reflex"),
                            () -> SolbelioOptions.reflexLabel(cfg.reflexMode),
                            d -> { cfg.reflexMode = cycle(SolbelioConfig.ReflexMode.values(), cfg.reflexMode, d); cfg.save(); }),
                    new ToggleRow(Component.translatable("solbelio.option.fg_motion_resolution"),
                            Component.translatable("solbelio.tip.fg_motion_resolution"),
                            () -> cfg.fgMotionResolution,
                            v -> { cfg.fgMotionResolution = v; cfg.save(); }),
                    new ToggleRow(Component.translatable("solbelio.option.frame_warp"),
                            Component.translatable("solbelio.tip.frame_warp"),
                            () -> cfg.frameWarp, v -> { cfg.frameWarp = v; cfg.save(); }),
                    new ToggleRow(Component.translatable("solbelio.option.low_latency"),
                            Component.translatable("solbelio.tip.low_latency"),
                            () -> cfg.lowLatency, v -> { cfg.lowLatency = v; cfg.save(); }),
                    new ToggleRow(Component.translatable("solbelio.option.fg_realistic_latency"),
                            Component.translatable("solbelio.tip.fg_realistic_latency"),
                            () -> cfg.fgRealisticLatency, v -> { cfg.fgRealisticLatency = v; cfg.save(); }),
            };
            // Lines in the grid, rounded up: 6 rows make 3 lines, so the card is 28 + 78 + 6 + 8 =
            // 120 tall.
            int fgRowCount = (fgRows.length + 1) / 2;
            int fgH = CARD_HEADER_H + fgRowCount * ROW_H + (fgRowCount - 1) * ROW_GAP + 8;
            cards.add(new Card(panelLeft, y, panelW, fgH, "FRAME GENERATION", false));
            for (int i = 0; i < fgRows.length; i++) {
                // Even indices go in the left column and odd ones in the right; i / 2 picks the
                // line, so i = 3 lands in the right column of the second line.
                int fx = panelLeft + 12 + (i % 2) * (halfW + 14);
                int fy = y + CARD_HEADER_H + (i / 2) * (ROW_H + ROW_GAP);
                placeRow(fgRows[i], fx, fy, halfW);
            }
            y += fgH + CARD_GAP;

            // --- FG artifact guards (two-up) ---
            Row[] fgArtRows = {
                    new SliderRow(Component.translatable("solbelio.option.fg_artifact_guard"),
                            Component.translatable("solbelio.tip.fg_artifact_guard"),
                            () -> cfg.fgArtifactGuard,
                            v -> { cfg.fgArtifactGuard = (float) v; cfg.save(); },
                            () -> Math.round(cfg.fgArtifactGuard * 100) + "%"),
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
                            () -> cfg.fgDenoiseStrength,
                            v -> { cfg.fgDenoiseStrength = (float) v; cfg.save(); },
                            () -> Math.round(cfg.fgDenoiseStrength * 100) + "%"),
                    new ToggleRow(Component.translatable("solbelio.option.fg_clarity"),
                            Component.translatable("solbelio.tip.fg_clarity"),
                            () -> cfg.fgClarity, v -> { cfg.fgClarity = v; cfg.save(); }),
                    new SliderRow(Component.translatable("solbelio.option.fg_clarity_strength"),
                            Component.translatable("solbelio.tip.fg_clarity_strength"),
                            () -> cfg.fgClarityStrength,
                            v -> { cfg.fgClarityStrength = (float) v; cfg.save(); },
                            () -> Math.round(cfg.fgClarityStrength * 100) + "%"),
            };
            // Seven rows round up to 4 lines, and the last slider sits alone in the left column.
            int fgArtCount = (fgArtRows.length + 1) / 2;
            int fgArtH = CARD_HEADER_H + fgArtCount * ROW_H + (fgArtCount - 1) * ROW_GAP + 8;
            cards.add(new Card(panelLeft, y, panelW, fgArtH, "FG ARTIFACTS", false));
            for (int i = 0; i < fgArtRows.length; i++) {
                int fx = panelLeft + 12 + (i % 2) * (halfW + 14);
                int fy = y + CARD_HEADER_H + (i / 2) * (ROW_H + ROW_GAP);
                placeRow(fgArtRows[i], fx, fy, halfW);
            }
            y += fgArtH + CARD_GAP;

            // --- Motion clarity ---
            int mcH = card(panelLeft, y, panelW, "MOTION CLARITY",
                    new ToggleRow(Component.translatable("solbelio.option.overlay_detailed"),
                            Component.literal("Expand the FPS overlay with the real (rendered) FPS beneath "
                                    + "the presented one (they diverge under Frame Gen), a 1% low, and the "
                                    + "internal\u2192output resolution."),
                            () -> cfg.overlayDetailed,
                            v -> { cfg.overlayDetailed = v; cfg.save(); }),
                    new ToggleRow(Component.translatable("solbelio.option.frame_pacing"),
                            Component.literal("Even out frame delivery so motion feels smoother than the raw "
                                    + "FPS suggests - trades a little peak FPS for a steadier cadence. Ignored "
                                    + "while Frame Gen is on (it paces itself)."),
                            () -> cfg.framePacing,
                            v -> { cfg.framePacing = v; cfg.save(); }),
                    new ToggleRow(Component.translatable("solbelio.option.motion_sharpen_camera"),
                            Component.literal("Sharpen the whole frame by camera-turn speed, so fast pans over "
                                    + "flat surfaces / sky stay crisp - covers what Motion Sharpen's per-pixel "
                                    + "signal misses. Works with or without it; uses the Motion Sharpen strength."),
                            () -> cfg.motionSharpenCamera,
                            v -> { cfg.motionSharpenCamera = v; cfg.save(); }),
                    new ToggleRow(Component.translatable("solbelio.option.bfi"),
                            Component.literal("Black Frame Insertion: strobe dark frames to cut motion blur "
                                    + "(CRT / ULMB-style clarity). Needs a high, steady FPS - auto-off below "
                                    + "~90 - and dims the image. Best with Frame Gen on a high-refresh display."),
                            () -> cfg.bfi,
                            v -> { cfg.bfi = v; cfg.save(); }),
                    new SliderRow(Component.translatable("solbelio.option.bfi_strength"),
                            Component.literal("How dark each strobe frame goes. Higher = sharper motion but "
                                    + "more flicker and brightness loss."),
                            () -> cfg.bfiStrength,
                            v -> { cfg.bfiStrength = (float) v; cfg.save(); },
                            () -> Math.round(cfg.bfiStrength * 100) + "%"));
            y += mcH + CARD_GAP;

            // --- Debug: base framerate cap (0 = off) ---
            int dbgH = card(panelLeft, y, panelW, "DEBUG",
                    new NumberRow(Component.translatable("solbelio.option.base_fps"),
                            Component.translatable("solbelio.tip.base_fps"),
                            () -> cfg.baseFpsCap,
                            v -> { cfg.baseFpsCap = v; cfg.save(); },
                            0, 1000, I18n.get("solbelio.option.base_fps.off"), "FPS"));
            y += dbgH + CARD_GAP;

        // --- Profiles: select a saved config, action row per selection ---
        int pfH = CARD_HEADER_H + ROW_H + ROW_GAP + ROW_H + 8;
        cards.add(new Card(panelLeft, y, panelW, pfH, "PROFILES", false));
        int pfRowY = y + CARD_HEADER_H;
        CycleRow profileSel = new CycleRow(
                Component.translatable("solbelio.profile.select"),
                Component.literal("Named snapshots of every Solbelio setting. Save the current setup, "
                        + "load another, and switch between tuned configs (e.g. a max-quality build "
                        + "profile and a high-FPS combat profile)."),
                () -> { String s = selectedProfile();
                        return s == null ? I18n.get("solbelio.profile.none") : s; },
                d -> { if (!profileNames.isEmpty()) { int n = profileNames.size();
                        profileIdx = ((profileIdx + d) % n + n) % n; } });
        // Labels and actions pair by index; ActionRow runs actions[i] when the i-th button is
        // clicked.
        ActionRow profileActions = new ActionRow(
                new String[] { I18n.get("solbelio.profile.new"),
                               I18n.get("solbelio.profile.save"),
                               I18n.get("solbelio.profile.load"),
                               I18n.get("solbelio.profile.delete") },
                new Runnable[] { this::profileNew, this::profileSave,
                                 this::profileLoad, this::profileDelete });
        placeRow(profileSel, panelLeft + 12, pfRowY, panelW - 24);
        placeRow(profileActions, panelLeft + 12, pfRowY + ROW_H + ROW_GAP, panelW - 24);
            y += pfH;
        }

        // 12px bottom margin; maxScroll is how far the content runs past the viewport bottom, and
        // zero when it fits.
        int contentBottom = y + 12;
        maxScroll = Math.max(0, contentBottom - viewportBottom);
        // Re-clamp the kept offset, because collapsing the advanced cards or resizing can shrink
        // maxScroll below it.
        scroll = Math.max(0, Math.min(scroll, maxScroll));

        // Footer: a single Done button pinned in the footer bar.
        int doneW = 130;
        // Centered horizontally; 9px down the 38px footer, a 20px-high button leaves 9px below it.
        doneButton = new DoneButton(this.width / 2 - doneW / 2, viewportBottom + 9, doneW, 20);
        // Registered as a widget so it takes clicks and narration; drawDone() paints it.
        this.addRenderableWidget(doneButton);

        // placeRow() left every row at its unscrolled baseY, so positions and visibility are set
        // from scroll right away.
        applyScroll();
    }

    /** Adds one card of rows stacked from {@code y}; returns the card height. */
    private int card(int x, int y, int w, String title, Row... cardRows) {
        // Rows start below the card header and are inset 10px from each card side.
        int rowY = y + CARD_HEADER_H;
        for (Row r : cardRows) {
            placeRow(r, x + 10, rowY, w - 20);
            rowY += ROW_H + ROW_GAP;
        }
        // Same formula as the layout constants; the five-row MOTION CLARITY card is 28 + 130 + 12
        // + 8 = 178.
        int h = CARD_HEADER_H + cardRows.length * ROW_H + (cardRows.length - 1) * ROW_GAP + 8;
        cards.add(new Card(x, y, w, h, title, false));
        return h;
    }

    /**
     * baseY is stored before the first setY so that applyScroll() can later recompute the position
     * from it. Adding the row to rows lets it scroll, and registering it as a widget lets it draw
     * and take input.
     */
    private void placeRow(Row r, int x, int baseY, int w) {
        r.setX(x);
        r.setWidth(w);
        r.baseY = baseY;
        r.setY(baseY);
        rows.add(r);
        addRenderableWidget(r);
    }

    /**
     * Finds cur by identity and steps by dir with wrap-around: in the 8-entry QUALITIES, index 0
     * with dir -1 gives ((0 - 1) % 8 + 8) % 8 = 7, the last entry.
     */
    private static <T> T cycle(T[] vals, T cur, int dir) {
        // When cur is not in vals, idx stays -1, so a forward step lands on index 0.
        int idx = -1;
        for (int i = 0; i < vals.length; i++) if (vals[i] == cur) { idx = i; break; }
        int n = vals.length;
        return vals[((idx + dir) % n + n) % n];
    }

    /** Effective render scale for the current quality preset. */
    private float baseScale() {
        return switch (cfg.quality) {
            case CUSTOM -> Math.max(0.01f, Math.min(1.0f, cfg.customRenderScale));
            case DYNAMIC -> Math.max(0.33f, Math.min(1.0f, cfg.dynamicScale));
            default -> cfg.quality.scale;
        };
    }

    private void refreshProfiles() {
        // Re-reads the list, then pulls the index onto the last entry if the list shrank: index 2
        // with 2 names left becomes 1, and an empty list gives 0.
        profileNames = com.solbelio.config.SolbelioProfiles.list();
        if (profileIdx >= profileNames.size()) profileIdx = Math.max(0, profileNames.size() - 1);
    }

    private String selectedProfile() {
        return profileIdx >= 0 && profileIdx < profileNames.size() ? profileNames.get(profileIdx) : null;
    }

    /**
     * Case-insensitive match; a null or unmatched name leaves the selection unchanged.
     */
    private void selectByName(String name) {
        if (name == null) return;
        for (int i = 0; i < profileNames.size(); i++)
            if (profileNames.get(i).equalsIgnoreCase(name)) { profileIdx = i; return; }
    }

    /**
     * Saves the current settings under the next default name and reloads the list. It then selects
     * the name that save returned, and the toast shows "-" when that name is null.
     */
    private void profileNew() {
        String saved = com.solbelio.config.SolbelioProfiles.save(
                com.solbelio.config.SolbelioProfiles.nextDefaultName(), cfg);
        refreshProfiles();
        selectByName(saved);
        com.solbelio.client.hud.SolbelioHud.showToast(
                I18n.get("solbelio.profile.toast.saved"), saved == null ? "-" : saved);
    }

    /**
     * With nothing selected this falls back to creating a new profile; otherwise it overwrites the
     * selected snapshot with the current settings.
     */
    private void profileSave() {
        String sel = selectedProfile();
        if (sel == null) { profileNew(); return; }
        com.solbelio.config.SolbelioProfiles.save(sel, cfg);
        com.solbelio.client.hud.SolbelioHud.showToast(
                I18n.get("solbelio.profile.toast.updated"), sel);
    }

    /**
     * Copies the loaded snapshot into the live config and persists it. Rows read cfg on every
     * frame, so they show the loaded values without a rebuild. A null load only shows the failure
     * toast.
     */
    private void profileLoad() {
        String sel = selectedProfile();
        if (sel == null) return;
        SolbelioConfig loaded = com.solbelio.config.SolbelioProfiles.load(sel);
        if (loaded != null) {
            cfg.applyFrom(loaded);
            cfg.save();
            com.solbelio.client.hud.SolbelioHud.showToast(
                    I18n.get("solbelio.profile.toast.loaded"), sel);
        } else {
            com.solbelio.client.hud.SolbelioHud.showToast(
                    I18n.get("solbelio.profile.toast.failed"), sel);
        }
    }

    /**
     * Deletes the selected snapshot; refreshProfiles() then moves the index onto a remaining
     * entry.
     */
    private void profileDelete() {
        String sel = selectedProfile();
        if (sel == null) return;
        com.solbelio.config.SolbelioProfiles.delete(sel);
        refreshProfiles();
        com.solbelio.client.hud.SolbelioHud.showToast(
                I18n.get("solbelio.profile.toast.deleted"), sel);
    }

    // ---- Scrolling (cards and rows move together) ----

    private void applyScroll() {
        // Each row is shifted by the same offset the cards use; because of the 1px margins, a row
        // that only touches an edge of the viewport counts as hidden.
        for (Row r : rows) {
            int ry = r.baseY - scroll;
            r.setY(ry);
            boolean vis = ry + r.getHeight() > viewportTop + 1 && ry < viewportBottom - 1;
            r.visible = vis;
            // Clearing active as well as visible means hovered() is false for rows outside the
            // viewport.
            r.active = vis;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel is consumed only when there is something to scroll, at 20px per notch; a
        // positive scrollY (wheel up) lowers the offset toward the top.
        if (maxScroll > 0) {
            scroll = Math.max(0, Math.min(maxScroll, (int) Math.round(scroll - scrollY * 20)));
            applyScroll();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    // ---- Rendering ----

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Gradient backdrop, then the cards clipped to the scrolling viewport.
        g.fillGradient(0, 0, this.width, this.height, BG_TOP, BG_BOT);
        // Clips the cards to the band between the bars, so cards scrolled past the viewport do not
        // paint over the header or footer.
        g.enableScissor(0, viewportTop, this.width, viewportBottom);
        for (Card c : cards) {
            // Same subtraction as in applyScroll(), which keeps card backgrounds aligned with
            // their rows.
            int cy = c.baseY() - scroll;
            roundRect(g, c.x(), cy, c.w(), c.h(), 6, c.hero() ? CARD_HERO : CARD);
            if (c.title() != null) {
                // A 2x10 accent stripe to the left of the title text.
                g.fill(c.x() + 12, cy + 9, c.x() + 14, cy + 19, ACCENT);
                g.text(uiFont, c.title(), c.x() + 20, cy + 10, SECTION, false);
            }
        }
        g.disableScissor();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // super draws the registered widgets, which are the rows and the DoneButton; DoneButton
        // draws nothing itself.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.nextStratum(); // header and footer bars draw above the rows

        // Header bar
        g.fillGradient(0, 0, this.width, viewportTop, BAR, BG_BOT);
        g.fill(0, viewportTop - 2, this.width, viewportTop, ACCENT);
        g.text(uiFont, "Solbelio", panelLeft + 2, 8, TEXT_HI, false);
        g.text(uiFont, "upscaler settings", panelLeft + 2, 22, ACCENT_TXT, false);

        // Status line (right): upscaler, quality preset and off state.
        String status = SolbelioOptions.upscalerLabel(cfg) + "  \u00b7  "
                + SolbelioOptions.qualityName(cfg.quality)
                + (cfg.enabled ? "" : "  (off)");
        // Right-aligned to the panel edge by subtracting the measured text width.
        g.text(uiFont, status, panelRight - uiFont.width(status) - 2, 15, TEXT_DIM, false);

        // Footer bar
        g.fill(0, viewportBottom, this.width, this.height, BAR);
        g.fill(0, viewportBottom, this.width, viewportBottom + 1, ACCENT);
        // Drawn after the footer fill so the button sits on top of the bar.
        drawDone(g, mouseX, mouseY);

        // Thin scroll thumb on the right edge when the panel overflows.
        if (maxScroll > 0) {
            int trackX = panelRight + 6;
            int availH = viewportBottom - viewportTop;
            int total = availH + maxScroll;
            // Thumb length is the visible fraction of the total content, with a minimum of 20px:
            // availH 400 and maxScroll 200 give 400 * 400 / 600 = 266.
            int thumbH = Math.max(20, availH * availH / Math.max(1, total));
            // Thumb travel is scaled by scroll / maxScroll, and maxScroll is positive in this
            // branch; with the numbers above and scroll 100, the thumb top is viewportTop +
            // round(134 * 0.5) = viewportTop + 67.
            int thumbY = viewportTop + Math.round((availH - thumbH) * ((float) scroll / maxScroll));
            g.fill(trackX, viewportTop, trackX + 3, viewportBottom, 0x30FFFFFF);
            roundRect(g, trackX, thumbY, 3, thumbH, 1, 0xB035C2A6);
        }
    }

    private void drawDone(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int x = doneButton.getX(), y = doneButton.getY(), w = doneButton.getWidth(), h = doneButton.getHeight();
        // Hover is computed here from the widget bounds, since the widget itself draws nothing.
        boolean hov = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        roundRect(g, x, y, w, h, 5, hov ? ACCENT : 0xFF2A3340);
        String label = "Done";
        // Label centered horizontally; (h - 8) / 2 centers the 8px text line vertically.
        int tx = x + (w - uiFont.width(label)) / 2;
        g.text(uiFont, label, tx, y + (h - 8) / 2, hov ? 0xFF0A0C12 : TEXT_HI, false);
    }

    @Override
    public void onClose() {
        // Without a minecraft instance there is nothing to switch, so closing does nothing.
        if (minecraft != null) {
            minecraft.setScreenAndShow(parent);
        }
    }

    /** Filled rounded rectangle, corners stepped one pixel row at a time. */
    private static void roundRect(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int col) {
        // Zero or negative sizes draw nothing.
        if (w <= 0 || h <= 0) return;
        // The radius is capped at half the shorter side so opposite corners never overlap; a
        // radius of 0 is a plain fill.
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        if (r == 0) { g.fill(x, y, x + w, y + h, col); return; }
        // The middle band spans the full width; the loop then adds r one-pixel rows at the top and
        // bottom, each inset by r - dx.
        g.fill(x, y + r, x + w, y + h - r, col);
        for (int i = 0; i < r; i++) {
            // Corner inset follows the circle: thinner rows at the tips.
            double dy = r - i - 0.5;
            // Samples the circle at each row's center: r = 4 gives insets 2, 1, 0, 0 from the
            // outer row inward, e.g. row 0 has dy 3.5 and dx = round(sqrt(16 - 12.25)) = 2.
            int dx = (int) Math.round(Math.sqrt(Math.max(0.0, (double) r * r - dy * dy)));
            int inset = r - dx;
            g.fill(x + inset, y + i, x + w - inset, y + i + 1, col);
            // Mirrored row for the bottom corners.
            g.fill(x + inset, y + h - 1 - i, x + w - inset, y + h - i, col);
        }
    }

    // ---- Rows: custom-drawn widgets that render from live config state ----

    /** Base for Solbelio rows: hover highlight + tooltip. */
    private abstract class Row extends AbstractWidget {
        /**
         * Unscrolled y assigned by placeRow(); applyScroll() derives the drawn y from it.
         */
        int baseY;
        private final Component tip;

        Row(Component label, Component tip) {
            // Placeholder x, y and width, replaced by placeRow(); height defaults to ROW_H.
            super(0, 0, 100, ROW_H, label);
            this.tip = tip;
        }

        /**
         * Requires the row to be active and visible, so rows hidden by applyScroll() never
         * highlight or show a tooltip.
         */
        boolean hovered(int mx, int my) {
            return active && visible && mx >= getX() && mx < getX() + this.width
                    && my >= getY() && my < getY() + this.height;
        }

        /** Only the part inside the scrolled viewport takes clicks, so the footer's Done button wins below it. */
        @Override
        public boolean isMouseOver(double mx, double my) {
            // The widget's own bounds test runs first; the y limits then drop any part of the row
            // that lies under the header or footer.
            return super.isMouseOver(mx, my) && my >= viewportTop && my < viewportBottom;
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
            // Hover fill goes down first, and each subclass draws its content on top of it.
            boolean hov = hovered(mx, my);
            if (hov) {
                roundRect(g, getX(), getY(), this.width, this.height, 4, ROW_HOVER);
            }
            drawContent(g, mx, my, hov);
            // Rows built without a tip, such as ActionRow, show no tooltip.
            if (hov && tip != null) {
                g.setTooltipForNextFrame(tip, mx, my);
            }
        }

        protected abstract void drawContent(GuiGraphicsExtractor g, int mx, int my, boolean hov);

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {
            // Narrates only the row label, not its current value.
            out.add(NarratedElementType.TITLE, getMessage());
        }
    }

    /** Label left, iOS-style pill toggle right; click flips. */
    private final class ToggleRow extends Row {
        /**
         * get and set wrap one boolean setting; set is expected to store the value, and most
         * callers also save.
         */
        private final BooleanSupplier get;
        private final Consumer<Boolean> set;

        ToggleRow(Component label, Component tip, BooleanSupplier get, Consumer<Boolean> set) {
            super(label, tip);
            this.get = get;
            this.set = set;
        }

        @Override
        protected void drawContent(GuiGraphicsExtractor g, int mx, int my, boolean hov) {
            int x = getX(), y = getY();
            g.text(uiFont, getMessage(), x + 10, y + (this.height - 8) / 2,
                    hov ? TEXT_HI : TEXT, false);
            // State is read live on every frame, so changes made elsewhere, such as a profile
            // load, show at once.
            boolean on = get.getAsBoolean();
            int pillW = 30, pillH = 14;
            // The pill is 30x14, sits 10px from the right edge and is vertically centered; the
            // 10px knob sits 2px inside it, on the right when on and the left when off.
            int px = x + width - 10 - pillW;
            int py = y + (this.height - pillH) / 2;
            roundRect(g, px, py, pillW, pillH, pillH / 2, on ? ACCENT : TOGGLE_OFF);
            int k = pillH - 4;
            int kx = on ? px + pillW - k - 2 : px + 2;
            roundRect(g, kx, py + 2, k, k, k / 2, KNOB);
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            // Flips the value freshly read through get, not a cached state.
            set.accept(!get.getAsBoolean());
        }
    }

    /** Label left, {@code < value >} value-cycle right; left chevron steps back. */
    private final class CycleRow extends Row {
        private final Supplier<String> value;
        private final Consumer<Integer> step;
        /**
         * Screen-x hit range of the left chevron, recomputed on every draw and read by onClick();
         * both are 0 before the first draw.
         */
        private int leftChevLo, leftChevHi;

        CycleRow(Component label, Component tip, Supplier<String> value, Consumer<Integer> step) {
            super(label, tip);
            this.value = value;
            this.step = step;
        }

        @Override
        protected void drawContent(GuiGraphicsExtractor g, int mx, int my, boolean hov) {
            int x = getX(), y = getY();
            int ty = y + (this.height - 8) / 2;
            g.text(uiFont, getMessage(), x + 10, ty, hov ? TEXT_HI : TEXT, false);

            // Layout runs right to left from the measured value width, so the left chevron moves
            // as the value text changes length.
            String val = value.get();
            int vw = uiFont.width(val);
            int rightX = x + width - 12;
            int chevRx = rightX - uiFont.width(">");
            int valX = chevRx - 6 - vw;
            int chevLx = valX - 6 - uiFont.width("<");
            // The hit range reaches 3px beyond each side of the "<" glyph, ending 3px short of the
            // value text.
            leftChevLo = chevLx - 3;
            leftChevHi = valX - 3;
            boolean hovL = hov && mx >= leftChevLo && mx <= leftChevHi;
            // The right chevron highlights from 3px left of its glyph to the row's right edge.
            boolean hovR = hov && mx >= chevRx - 3;
            g.text(uiFont, "<", chevLx, ty, hovL ? ACCENT : TEXT_DIM, false);
            g.text(uiFont, val, valX, ty, TEXT_HI, false);
            g.text(uiFont, ">", chevRx, ty, hovR ? ACCENT : TEXT_DIM, false);
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            // Only a click inside the left-chevron range steps back; anywhere else on the row,
            // including the label, steps forward.
            step.accept(event.x() >= leftChevLo && event.x() <= leftChevHi ? -1 : 1);
        }
    }

    /** Label + value stack, full-width slider below (0..1 domain). */
    private final class SliderRow extends Row {
        /**
         * Values in 0..1; callers cast to their float fields and format the percentage text
         * themselves.
         */
        private final DoubleSupplier get01;
        private final DoubleConsumer set01;
        private final Supplier<String> text;
        /**
         * Track geometry cached by drawContent() and reused by setFromMouse().
         */
        private int trackX, trackW;

        SliderRow(Component label, Component tip, DoubleSupplier get01, DoubleConsumer set01,
                  Supplier<String> text) {
            super(label, tip);
            this.get01 = get01;
            this.set01 = set01;
            this.text = text;
        }

        @Override
        protected void drawContent(GuiGraphicsExtractor g, int mx, int my, boolean hov) {
            int x = getX(), y = getY();
            g.text(uiFont, getMessage(), x + 10, y + 4, hov ? TEXT_HI : TEXT, false);
            String val = text.get();
            g.text(uiFont, val, x + width - 10 - uiFont.width(val), y + 4, ACCENT_TXT, false);

            trackX = x + 10;
            trackW = width - 20;
            // Label and value sit at the top; the 3px track lies 9px above the row bottom, which
            // is y + 17 for a 26px row.
            int ty = y + this.height - 9;
            // Clamped only for display, so an out-of-range config value is drawn at the nearer
            // end.
            double v = Mth.clamp(get01.getAsDouble(), 0, 1);
            roundRect(g, trackX, ty, trackW, 3, 1, TRACK);
            int fill = (int) Math.round(v * trackW);
            if (fill > 0) {
                roundRect(g, trackX, ty, fill, 3, 1, ACCENT);
            }
            // The 10x10 knob is centered on the fill end; ty + 1 - 5 puts its middle on the 3px
            // track.
            int kx = trackX + fill - 5;
            roundRect(g, kx, ty + 1 - 5, 10, 10, 5, hov ? TEXT_HI : KNOB);
        }

        private void setFromMouse(double mouseX) {
            // Maps the pointer linearly onto the track: trackX 100, trackW 200 and mouse x 150
            // give 0.25, and points past either end clamp. max(1, trackW) avoids dividing by zero
            // while trackW is still 0 before the first draw.
            set01.accept(Mth.clamp((mouseX - trackX) / Math.max(1, trackW), 0, 1));
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            setFromMouse(event.x());
        }

        @Override
        protected void onDrag(MouseButtonEvent event, double dx, double dy) {
            // Every drag event sets the value from the pointer's x, and each call runs the
            // caller's setter, which usually saves.
            setFromMouse(event.x());
        }
    }

    /** Label left, editable number field right; blank / 0 = inactive value.
     * Click edits; type digits; Enter or blur commits. */
    private final class NumberRow extends Row {
        private final IntSupplier get;
        private final IntConsumer set;
        private final int min, max, maxDigits;
        private final String offLabel, unit;
        private String editing; // null = displaying value, non-null = typing

        NumberRow(Component label, Component tip, IntSupplier get, IntConsumer set,
                  int min, int max, String offLabel, String unit) {
            super(label, tip);
            this.get = get;
            this.set = set;
            this.min = min;
            this.max = max;
            // Digit limit taken from max: a max of 9 allows 1 digit and 1000 allows 4.
            this.maxDigits = Integer.toString(Math.max(1, max)).length();
            this.offLabel = offLabel;
            this.unit = unit == null ? "" : unit;
        }

        private String displayValue() {
            int v = get.getAsInt();
            // Zero or below shows offLabel instead of a number.
            return v <= 0 ? offLabel : Integer.toString(v);
        }

        /**
         * Leaves edit mode first, so even a failed parse exits it. Empty input means 0, the off
         * value. The parsed number is clamped to min..max before set, so typing 9999 in a row with
         * max 1000 stores 1000.
         */
        private void commit() {
            if (editing == null) return;
            String s = editing;
            editing = null;
            int v;
            if (s.isEmpty()) {
                v = 0;
            } else {
                try {
                    v = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    // Only digits reach editing, and at most maxDigits of them; if parsing still
                    // fails, nothing is written.
                    return;
                }
            }
            set.accept(Mth.clamp(v, min, max));
        }

        @Override
        protected void drawContent(GuiGraphicsExtractor g, int mx, int my, boolean hov) {
            int x = getX(), y = getY();
            int ty = y + (this.height - 8) / 2;
            g.text(uiFont, getMessage(), x + 10, ty, hov ? TEXT_HI : TEXT, false);

            boolean edit = editing != null;
            // While editing, the typed text is shown with a "|" caret.
            String shown = edit ? editing : displayValue();
            String box = edit ? shown + "|" : shown;
            int unitW = unit.isEmpty() ? 0 : uiFont.width(unit) + 4;
            // The chip is never narrower than the text "0000", so short values keep one minimum
            // width.
            int boxW = Math.max(uiFont.width(box), uiFont.width("0000"));
            int rightX = x + width - 10;
            // The unit sits 4px right of the chip; the chip text is right-aligned 6px inside it.
            int chipRight = rightX - unitW;
            int chipLeft = chipRight - boxW - 12;
            int chipY = y + (this.height - 16) / 2;
            roundRect(g, chipLeft, chipY, chipRight - chipLeft, 16, 4,
                    edit ? 0x2635C2A6 : (hov ? ROW_HOVER : TRACK));
            g.text(uiFont, box, chipRight - 6 - uiFont.width(box), ty, edit ? TEXT_HI : ACCENT_TXT, false);
            if (!unit.isEmpty()) {
                g.text(uiFont, unit, chipRight + 4, ty, TEXT_DIM, false);
            }
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            int v = get.getAsInt();
            // A click enters edit mode, seeded with the current value; an off value starts empty,
            // so typed digits replace it.
            editing = v <= 0 ? "" : Integer.toString(v);
        }

        @Override
        public boolean charTyped(CharacterEvent event) {
            if (editing == null) return false;
            int cp = event.codepoint();
            // Only ASCII digits are appended, up to maxDigits; while editing, every other
            // character is consumed without effect.
            if (cp >= '0' && cp <= '9' && editing.length() < maxDigits) {
                editing = editing + (char) cp;
            }
            return true;
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Outside edit mode, keys pass on to the screen.
            if (editing == null) return false;
            int k = event.key();
            if (k == org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE) {
                if (!editing.isEmpty()) editing = editing.substring(0, editing.length() - 1);
            } else if (k == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || k == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) {
                // commit() and then unfocus; the setFocused(false) override calls commit() again,
                // which returns early because editing is already null.
                commit();
                setFocused(false);
            } else if (k == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) { // drop the edit, keep the old value
                editing = null;
            }
            // While editing, every key is reported as handled.
            return true;
        }

        @Override
        public void setFocused(boolean focused) {
            super.setFocused(focused);
            // Losing focus commits the typed value, so moving to another widget keeps the edit.
            if (!focused) commit();
        }
    }

    /** The profiles card's action row: evenly split buttons. */
    private final class ActionRow extends Row {
        private final String[] labels;
        private final Runnable[] actions;
        /**
         * Left x of each button, filled in by drawContent() and used by onClick(); bw is the
         * shared button width.
         */
        private final int[] bxs;
        private int bw;

        ActionRow(String[] labels, Runnable[] actions) {
            // Empty label and no tooltip; each button carries its own text.
            super(Component.empty(), null);
            this.labels = labels;
            this.actions = actions;
            this.bxs = new int[labels.length];
        }

        @Override
        protected void drawContent(GuiGraphicsExtractor g, int mx, int my, boolean hov) {
            int n = labels.length;
            int gap = 6;
            int by = getY() + 3; // inset a hair vs the card so it reads in the stack
            int bh = this.height - 6;
            // Width left after the 10px side insets and the 6px gaps, split evenly: width 696 with
            // four buttons gives (696 - 20 - 18) / 4 = 164.
            bw = (width - 20 - gap * (n - 1)) / n;
            int start = getX() + 10;
            for (int i = 0; i < n; i++) {
                bxs[i] = start + i * (bw + gap);
                boolean bHov = mx >= bxs[i] && mx < bxs[i] + bw && my >= by && my < by + bh;
                roundRect(g, bxs[i], by, bw, bh, 4, bHov ? ACCENT : 0xFF2A3340);
                int tw = uiFont.width(labels[i]);
                // Label centered in its button, but never closer than 2px to the button's left
                // edge.
                g.text(uiFont, labels[i], bxs[i] + Math.max(2, (bw - tw) / 2),
                        getY() + (this.height - 8) / 2, bHov ? 0xFF0A0C12 : TEXT_HI, false);
            }
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            for (int i = 0; i < labels.length; i++) {
                // Only x is tested; clicks in the gaps or side insets run nothing.
                if (event.x() >= bxs[i] && event.x() < bxs[i] + bw) {
                    actions[i].run();
                    return;
                }
            }
        }
    }

    /** Card-header-styled collapse row; flips {@code advancedOpen} and
     * rebuilds. The ▸/▾ glyph signals the state. */
    private final class SectionToggleRow extends Row {
        SectionToggleRow() {
            super(Component.translatable("solbelio.section.advanced"),
                    Component.translatable("solbelio.tip.advanced"));
            // Taller than ROW_H to match card headers; init() advances y by the same amount.
            this.height = CARD_HEADER_H;
        }

        @Override
        protected void drawContent(GuiGraphicsExtractor g, int mx, int my, boolean hov) {
            int x = getX(), y = getY();
            roundRect(g, x, y, width, height, 6, hov ? CARD_HERO : CARD);
            g.fill(x + 12, y + 9, x + 14, y + 19, ACCENT);
            g.text(uiFont, getMessage(), x + 20, y + 10, SECTION, false);
            // Down-pointing glyph when open, right-pointing when collapsed.
            String chev = advancedOpen ? "\u25be" : "\u25b8";
            g.text(uiFont, chev, x + width - 22, y + 10, hov ? ACCENT : TEXT_DIM, false);
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            // The scroll offset is kept and re-clamped by init(), so collapsing near the bottom
            // pulls it back into range.
            advancedOpen = !advancedOpen;
            rebuildWidgets(); // the whole card stack shifts under one layout pass
        }
    }

    /** Footer Done button: renders nothing itself (the screen draws it). */
    private final class DoneButton extends AbstractWidget {
        DoneButton(int x, int y, int w, int h) {
            super(x, y, w, h, Component.translatable("gui.done"));
        }

        /**
         * Left empty; drawDone() paints the button above the footer bar after the widgets are
         * drawn.
         */
        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            // Returns to the parent screen.
            onClose();
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {
            out.add(NarratedElementType.TITLE, getMessage());
        }
    }
}
