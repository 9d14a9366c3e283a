/* Stand-in for Minecraft's client (not the real class): window, world, ticks, frames, screens, managers. */
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

import com.mojang.blaze3d.systems.RenderSystem;

/** One client with a window of a given size; the GUI scale is 2. */
public class Minecraft {
    private static final int GLFW_KEY_F3 = 292;
    private static Minecraft instance;

    public final Font font = new Font();
    public final Options options = new Options();
    public final GameRenderer gameRenderer;
    public Entity player;
    public ClientLevel level;
    public Screen screen;

    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ShaderManager shaderManager = new ShaderManager();
    private final DebugOverlay debugOverlay = new DebugOverlay();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final ArrayDeque<Long> frameTimes = new ArrayDeque<>();
    private int width, height;
    private double mouseX, mouseY;

    public Minecraft(int width, int height) {
        instance = this;
        this.width = width;
        this.height = height;
        this.gameRenderer = new GameRenderer(this, width, height);
    }

    public static Minecraft getInstance() { return instance; }

    /** One client tick: queued tasks, then END_CLIENT_TICK. */
    public void tick() {
        runTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** One frame: the render passes of the previous frame are dropped first. */
    public void renderFrame(boolean renderLevel) {
        runTasks();
        RenderSystem.clearPassLog();
        gameRenderer.render(new DeltaTracker(0.5f), renderLevel);
        long now = System.nanoTime();
        frameTimes.addLast(now);
        while (frameTimes.peekFirst() < now - 1_000_000_000L) frameTimes.removeFirst();
    }

    /** Frames really rendered in the last second. */
    public int getFps() {
        long now = System.nanoTime();
        while (!frameTimes.isEmpty() && frameTimes.peekFirst() < now - 1_000_000_000L) frameTimes.removeFirst();
        return frameTimes.size();
    }

    public void execute(Runnable task) { tasks.add(task); }

    private void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    /** Joins a world with the player standing at the origin. */
    public void joinWorld() {
        level = new ClientLevel();
        player = new Entity(0, 64, 0);
        level.addEntity(player);
    }

    public void leaveWorld() {
        level = null;
        player = null;
    }

    public Entity getCameraEntity() { return player; }

    /** Resource reload: language files, then every registered reload listener. */
    public void reloadResources() {
        I18n.reload();
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reload(new ResourceManager());
    }

    /** A key press: to the open screen if there is one, else F3 or the key mappings bound to it. */
    public void pressKey(int key) {
        if (screen != null) screen.keyPressed(new KeyEvent(key));
        else if (key == GLFW_KEY_F3) debugOverlay.toggleOverlay();
        else KeyMapping.click(key);
    }

    public void setScreenAndShow(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(guiWidth(), guiHeight());
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        gameRenderer.mainRenderTarget().resize(width, height);
        if (screen != null) screen.init(guiWidth(), guiHeight());
    }

    public int guiWidth() { return width / 2; }

    public int guiHeight() { return height / 2; }

    public void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    public int mouseX() { return (int) mouseX; }

    public int mouseY() { return (int) mouseY; }

    public SoundManager getSoundManager() { return soundManager; }

    public TextureManager getTextureManager() { return textureManager; }

    public ShaderManager getShaderManager() { return shaderManager; }

    public DebugOverlay getDebugOverlay() { return debugOverlay; }

    /** The F3 screen. */
    public static class DebugOverlay {
        private boolean shown;

        public boolean showDebugScreen() { return shown; }

        public void toggleOverlay() { shown = !shown; }
    }
}
