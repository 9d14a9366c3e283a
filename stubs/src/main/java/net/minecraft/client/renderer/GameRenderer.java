/* Stand-in for Minecraft's GameRenderer (not the real class): the call structure Solbelio's mixin hooks. */
package net.minecraft.client.renderer;

import java.util.Optional;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * {@link #render} draws the level (when a level exists), then the HUD elements, then the open screen.
 * {@link #renderLevel} draws into whatever {@link #mainRenderTarget()} answers and records it.
 */
public class GameRenderer {
    private final Minecraft minecraft;
    private final RenderTarget mainTarget;
    private final Camera mainCamera = new Camera();
    private final ProjectionMatrixBuffer levelProjection = new ProjectionMatrixBuffer("level projection");

    /** What the last frame drew: the level's target ("label WxH"), the hand's target, the HUD and the screen. */
    public String levelTarget, handTarget;
    public GuiGraphicsExtractor lastHud, lastScreen;

    public GameRenderer(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.mainTarget = new TextureTarget("Main", width, height, true, GpuFormat.RGBA8_UNORM);
    }

    public RenderTarget mainRenderTarget() { return mainTarget; }

    public Camera mainCamera() { return mainCamera; }

    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        levelTarget = null;
        handTarget = null;
        float partial = deltaTracker.getGameTimeDeltaPartialTick(false);
        if (renderLevel && minecraft.level != null && minecraft.getCameraEntity() != null) {
            mainCamera.setup(minecraft.getCameraEntity(), partial, mainTarget.width, mainTarget.height);
            renderLevel(deltaTracker);
        }
        lastHud = new GuiGraphicsExtractor(minecraft.guiWidth(), minecraft.guiHeight());
        if (minecraft.level != null) {
            for (HudElement e : HudElementRegistry.elements().values()) e.extractRenderState(lastHud, deltaTracker);
        }
        lastScreen = null;
        if (minecraft.screen != null) {
            lastScreen = new GuiGraphicsExtractor(minecraft.guiWidth(), minecraft.guiHeight());
            minecraft.screen.extractRenderState(lastScreen, minecraft.mouseX(), minecraft.mouseY(), partial);
        }
    }

    public void renderLevel(DeltaTracker deltaTracker) {
        RenderTarget target = mainRenderTarget();
        levelTarget = describe(target);
        Matrix4f projection = mainCamera.getProjectionMatrix(new Matrix4f());
        levelProjection.getBuffer(projection);
        draw("Level", target);
        CameraRenderState cam = new CameraRenderState();
        cam.pos = mainCamera.position();
        cam.yRot = mainCamera.yRot();
        cam.xRot = mainCamera.xRot();
        renderItemInHand(cam, deltaTracker.getGameTimeDeltaPartialTick(false), projection);
    }

    void renderItemInHand(CameraRenderState cameraState, float partialTick, Matrix4fc projectionMatrix) {
        RenderTarget target = mainRenderTarget();
        handTarget = describe(target);
        draw("Hand", target);
    }

    /** The level and the hand draw no pixels here: a pass on the target stands for them. */
    private static void draw(String label, RenderTarget target) {
        RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> label, target.getColorTextureView(), Optional.empty()).close();
    }

    private static String describe(RenderTarget t) {
        return t.getLabel() + " " + t.width + "x" + t.height;
    }
}
