/*
 * Starts Fabric's entrypoints and a Minecraft instance, then reads commands from standard input
 * and turns each line into calls on the game. Each line is echoed and split on whitespace, then
 * `command` dispatches it on its first word. Most commands end by rendering one frame and printing
 * what was drawn, option lists or render status. After every command, `printNews` prints the
 * sounds played and URIs opened since the previous one, using two running counters. The Sodium
 * config builder is built on first use and reused afterwards, and the look rate persists across
 * `run` commands until it is changed.
 */
package com.solbelio.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.systems.RenderSystem;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.ModOptionsBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Plays the host for the mod: Fabric Loader (entrypoints from fabric.mod.json), Minecraft (a window,
 * 20 ticks a second, frames in real time) and Sodium (its options page). Reads one command per line.
 */
public final class Host {
    /**
     * Printed once at start and again after every command that throws a runtime exception.
     */
    private static final String USAGE = "commands: join | leave | run SECONDS | look DEGREES_PER_SECOND | key NAME | type TEXT | click X Y"
            + " | drag X1 Y1 X2 Y2 | scroll X Y AMOUNT | resize W H | reload | video | options | set CAPTION = VALUE"
            + " | sodium | sodium-set ID VALUE | screen | hud | status | quit";
    /**
     * Key names the `key` command accepts, mapped to the codes passed to `pressKey`; lookups
     * upper-case the input, so "f3" matches as well.
     */
    private static final Map<String, Integer> KEYS = Map.of("F3", 292, "F6", 295, "F8", 297, "F9", 298,
            "ESCAPE", 256, "ENTER", 257, "TAB", 258, "BACKSPACE", 259);

    /**
     * Created in the constructor after the preLaunch and main entrypoints and before the client
     * ones.
     */
    private final Minecraft mc;
    /**
     * Null until the first `sodium` or `sodium-set` command; after that the same builder is
     * reused, so late registration runs only once and later sets act on the same option objects.
     */
    private ConfigBuilder sodium;
    /**
     * Indexes of the first sound and first URI not yet printed; `printNews` advances them to the
     * end of each list, so every entry is printed once.
     */
    private int soundsSeen, urisSeen;
    /**
     * Yaw change in degrees per second, set by `look` and applied only inside `run`; 0 means no
     * turning.
     */
    private double turnRate;

    /**
     * Runs preLaunch and main entrypoints before the game object exists and client entrypoints
     * after it, then does the first resource reload only once every client entrypoint has run, so
     * a reload listener they register is already in place for it.
     */
    private Host(int width, int height) {
        FabricLoader loader = FabricLoader.getInstance();
        loader.getEntrypoints("preLaunch", PreLaunchEntrypoint.class).forEach(PreLaunchEntrypoint::onPreLaunch);
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        mc = new Minecraft(width, height);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        mc.reloadResources();
        System.out.println("[Host] window " + width + "x" + height + ", game dir " + loader.getGameDir());
    }

    public static void main(String[] args) throws Exception {
        // Width and height come from the arguments only when at least two are given; a single
        // argument is ignored and 1920x1080 is used. A non-numeric size throws out of `main`,
        // since this line is outside the try.
        Host host = new Host(args.length > 1 ? Integer.parseInt(args[0]) : 1920, args.length > 1 ? Integer.parseInt(args[1]) : 1080);
        System.out.println(USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Loops until end of input; `quit` also ends it.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // Blank lines are skipped with no echo and no news.
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            // Compares the whole trimmed line, so "quit now" reaches `command` and is rejected as
            // unknown.
            if (line.equals("quit")) break;
            // Any runtime exception, including a missing argument's index error or a bad number,
            // is printed with the usage and the loop goes on; an `InterruptedException` from `run`
            // is not caught and ends `main`.
            try {
                // The line is trimmed, so the first token is never empty; the full line is passed
                // too, for commands whose argument is the rest of the line.
                host.command(line.split("\\s+"), line);
            } catch (RuntimeException e) {
                System.out.println("[Host] " + e.getMessage() + "\n" + USAGE);
            }
            // Runs after failed commands as well, so sounds or URIs caused before the failure are
            // still reported.
            host.printNews();
        }
    }

    private void command(String[] a, String line) throws InterruptedException {
        switch (a[0]) {
            case "join" -> { mc.joinWorld(); frames(1); }
            case "leave" -> { mc.leaveWorld(); frames(1); }
            case "run" -> { run(Double.parseDouble(a[1])); status(); }
            case "look" -> {
                // The rate is only stored here; it takes effect during the next `run`.
                if (mc.player == null) throw new IllegalStateException("not in a world");
                turnRate = num(a[1]);
            }
            case "key" -> {
                Integer key = KEYS.get(a[1].toUpperCase());
                if (key == null) throw new IllegalArgumentException("keys: " + KEYS.keySet());
                // One tick follows the press before the frame, the same press, tick, frame order
                // the tests use, so tick-time key handling sees the key before anything is drawn.
                mc.pressKey(key);
                mc.tick();
                frames(1);
            }
            // Drops the five characters of "type " and sends each code point as its own event, so
            // characters outside the basic plane stay whole; a bare "type" throws an index error,
            // which `main` reports.
            case "type" -> { line.substring(5).codePoints().forEach(c -> screen().charTyped(new CharacterEvent(c))); frames(1); }
            case "click" -> {
                screen().mouseClicked(mouse(a[1], a[2]), false);
                // Reads `mc.screen` again rather than calling `screen()`, which would throw if the
                // press closed the screen.
                if (mc.screen != null) mc.screen.mouseReleased(mouse(a[1], a[2])); // a click may close it
                frames(1);
            }
            case "drag" -> {
                screen().mouseClicked(mouse(a[1], a[2]), false);
                // The delta is the whole press-to-release distance, sent as one drag event: for
                // drag 10 20 50 80, dx is 40 and dy is 60.
                double dx = Double.parseDouble(a[3]) - Double.parseDouble(a[1]), dy = Double.parseDouble(a[4]) - Double.parseDouble(a[2]);
                screen().mouseDragged(mouse(a[3], a[4]), dx, dy);
                // `screen()` is read afresh on each call, so if the press closed the screen, the
                // drag or release throws instead of reaching a stale screen.
                screen().mouseReleased(mouse(a[3], a[4]));
                frames(1);
            }
            // Arguments are x, y, a horizontal amount fixed at 0, then the vertical amount.
            case "scroll" -> { screen().mouseScrolled(num(a[1]), num(a[2]), 0, num(a[3])); frames(1); }
            // The frame after the resize lets `status` report the new target sizes.
            case "resize" -> { mc.resize(Integer.parseInt(a[1]), Integer.parseInt(a[2])); frames(1); status(); }
            case "reload" -> mc.reloadResources();
            // The current screen, possibly null, becomes the parent of the new video settings
            // screen.
            case "video" -> { mc.setScreenAndShow(new VideoSettingsScreen(mc.screen, mc, mc.options)); frames(1); options(); }
            case "options" -> options();
            case "set" -> {
                // Drops "set " and splits on the first "=" only, so a value may itself contain
                // "="; a line without "=" leaves one element and fails on `kv[1]`.
                String[] kv = line.substring(4).split("=", 2);
                option(kv[0].trim()).setFromString(kv[1].trim());
                frames(1);
                options();
            }
            case "sodium" -> sodium();
            case "sodium-set" -> {
                // The value is the rest of the line after the id, trimmed, so values containing
                // spaces survive the split.
                sodiumOption(a[1]).set(line.substring(line.indexOf(a[1]) + a[1].length()).trim());
                sodium();
            }
            // The last captured screen drawing is shown only while a screen is open; otherwise
            // null makes `print` report that none was drawn.
            case "screen" -> print(mc.screen == null ? null : mc.gameRenderer.lastScreen, "screen");
            case "hud" -> print(mc.gameRenderer.lastHud, "HUD");
            case "status" -> status();
            // Caught in `main`, which prints this message followed by the usage.
            default -> throw new IllegalArgumentException("unknown command: " + a[0]);
        }
    }

    /** Ticks at 20 a second and frames up to the frame-rate limit, in real time, turning the player by the look rate. */
    private void run(double seconds) throws InterruptedException {
        // All deadlines are `System.nanoTime` values from one start: for `run 2.5`, `end` is start
        // plus 2,500,000,000 ns.
        long start = System.nanoTime(), end = start + (long) (seconds * 1e9), nextTick = start, nextFrame = start, lastFrame = start;
        while (System.nanoTime() < end) {
            long now = System.nanoTime();
            // `nextTick` advances by a fixed 50 ms from its own schedule, not from `now`, so ticks
            // average 20 a second; after a stall only one tick runs per pass, and the backlog is
            // worked off over the following passes.
            if (now >= nextTick) { mc.tick(); nextTick += 50_000_000L; }
            if (now >= nextFrame) {
                Entity p = mc.player;
                if (p != null && turnRate != 0) {
                    Vec3 at = p.getPosition(1);
                    // Yaw advances by the rate times the real seconds since the last frame, while
                    // position and pitch are kept: at 90 degrees a second and a 16 ms gap, that is
                    // 1.44 degrees.
                    p.moveTo(at.x, at.y, at.z, p.getViewYRot(1) + (float) (turnRate * (now - lastFrame) / 1e9), p.getViewXRot(1));
                }
                lastFrame = now;
                mc.renderFrame(true);
                // The next frame is timed from `now`, so late frames are not made up; the limit is
                // capped at 1000, giving a gap of at least 1 ms, and a limit of 120 gives
                // 8,333,333 ns.
                nextFrame = now + 1_000_000_000L / Math.min(1000, mc.options.framerateLimit().get());
            }
            // Requests a 0.2 ms pause between checks, so the loop does not spin at full speed.
            Thread.sleep(0, 200_000);
        }
    }

    /**
     * Renders `n` frames with no ticks in between.
     */
    private void frames(int n) {
        for (int i = 0; i < n; i++) mc.renderFrame(true);
    }

    private void status() {
        System.out.println("[Host] fps " + mc.getFps() + ", level drawn into " + mc.gameRenderer.levelTarget
                + ", hand into " + mc.gameRenderer.handTarget + ", main target "
                + mc.gameRenderer.mainRenderTarget().width + "x" + mc.gameRenderer.mainRenderTarget().height);
        // The pass log covers only the most recent frame, so `status` shows what the last render
        // did.
        List<String> passes = RenderSystem.passLog();
        System.out.println("[Host] render passes of the last frame (" + passes.size() + "):");
        passes.forEach(p -> System.out.println("    " + p));
    }

    private void options() {
        // Only options screens expose an option list; any other screen, or none, is an error.
        if (!(mc.screen instanceof OptionsSubScreen s)) throw new IllegalStateException("no options screen is open");
        s.optionsList().options().forEach(o -> System.out.println("    " + o.label()));
    }

    private OptionInstance<?> option(String caption) {
        if (!(mc.screen instanceof OptionsSubScreen s)) throw new IllegalStateException("no options screen is open");
        for (OptionInstance<?> o : s.optionsList().options())
            if (o.caption().getString().equalsIgnoreCase(caption)) return o;
        throw new IllegalArgumentException("no option '" + caption + "'");
    }

    private void sodium() {
        // Built once: late registration runs on a fresh builder the first time, and later calls
        // only print.
        if (sodium == null) {
            sodium = new ConfigBuilder();
            FabricLoader.getInstance().getEntrypoints("sodium:config_api_user", ConfigEntryPoint.class)
                    .forEach(e -> e.registerConfigLate(sodium));
        }
        for (ModOptionsBuilder mod : sodium.mods()) {
            System.out.println("[Sodium] " + mod.name + " " + mod.version);
            // Page names are not printed; groups from every page are listed under the mod line.
            for (OptionPageBuilder page : mod.pages)
                for (OptionGroupBuilder group : page.groups) {
                    System.out.println("  " + group.name.getString());
                    for (OptionBuilder<?, ?> o : group.options) System.out.println("    " + describe(o));
                }
        }
    }

    /**
     * The type parameter captures the option's value type, so the result of `get` can be passed
     * back to `display`; the wildcard options at the call site are captured this way.
     */
    private static <T> String describe(OptionBuilder<T, ?> o) {
        return o.id.getPath() + "  " + o.name.getString() + ": " + o.display(o.get());
    }

    private OptionBuilder<?, ?> sodiumOption(String id) {
        // Creating the builder here goes through `sodium()`, which also prints the whole page.
        if (sodium == null) sodium();
        OptionBuilder<?, ?> o = sodium.find(id);
        if (o == null) throw new IllegalArgumentException("no Sodium option '" + id + "'");
        return o;
    }

    private Screen screen() {
        if (mc.screen == null) throw new IllegalStateException("no screen is open");
        return mc.screen;
    }

    private static MouseButtonEvent mouse(String x, String y) {
        // Button 0, at the parsed coordinates.
        return new MouseButtonEvent(num(x), num(y), 0);
    }

    private static double num(String s) { return Double.parseDouble(s); }

    private static void print(GuiGraphicsExtractor g, String what) {
        // A null drawing means nothing was captured, for example when no screen is open.
        if (g == null) { System.out.println("[Host] no " + what + " drawn"); return; }
        System.out.println("[Host] " + what + " drew:");
        g.textLines().forEach(t -> System.out.println("    " + t));
        // Text lines are printed first, then textured blits, each in drawn order.
        g.blits().forEach(b -> System.out.println("    " + b));
    }

    /** Sounds played and URIs opened since the last command. */
    private void printNews() {
        List<Identifier> sounds = mc.getSoundManager().played();
        // Prints only entries past the counter and leaves it at the list's size.
        for (; soundsSeen < sounds.size(); soundsSeen++) System.out.println("[Host] sound " + sounds.get(soundsSeen));
        List<URI> uris = Util.getPlatform().opened();
        for (; urisSeen < uris.size(); urisSeen++) System.out.println("[Host] open URI " + uris.get(urisSeen));
    }
}
