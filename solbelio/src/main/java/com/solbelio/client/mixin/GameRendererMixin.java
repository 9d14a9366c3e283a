package com.solbelio.client.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.solbelio.client.render.SolbelioEntityMotion;
import com.solbelio.client.render.SolbelioFrameHistory;
import com.solbelio.client.render.SolbelioJitter;
import com.solbelio.client.render.SolbelioRenderer;
import com.solbelio.config.SolbelioConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Injection points:
 *
 * <ul>
 *   <li>HEAD of {@link GameRenderer#renderLevel} runs frame pacing and frame
 *       generation, captures the per-frame camera state, and begins the level
 *       render on Solbelio's scene target.</li>
 *   <li>{@code @ModifyArg} on the {@code ProjectionMatrixBuffer.getBuffer} call
 *       inside {@code renderLevel} replaces the projection matrix with a
 *       subpixel-jittered copy.</li>
 *   <li>RETURN of {@code renderLevel} upscales the scene to the real main target
 *       and draws the deferred first-person hand.</li>
 *   <li>{@code @Invoker renderItemInHand} plus the HEAD deferral split the
 *       first-person hand out of the level render.</li>
 *   <li>The {@code mainRenderTarget} redirect returns the scene target while
 *       inside the level render.</li>
 * </ul>
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

    /** Shorthand: the main render target via its public getter. */
    private static RenderTarget solbelio$mainTarget(GameRenderer self) {
        // Inside the level render this getter returns the scene target, because the
        // mainRenderTarget hook applies to this call too.
        return self.mainRenderTarget();
    }

    @Inject(method = "renderLevel", at = @At("HEAD"), cancellable = true)
    private void solbelio$beginLevel(DeltaTracker deltaTracker, CallbackInfo ci) {
        GameRenderer self = (GameRenderer) (Object) this;
        RenderTarget main = solbelio$mainTarget(self);
        // Pacing ticks on every frame, including frames that frame generation skips.
        SolbelioRenderer.framePaceTick();
        /* frameGenBegin decides whether this frame renders or is skipped; a skipped
         * frame cancels the whole level render. */
        SolbelioConfig cfg = SolbelioConfig.get();
        boolean frameGen = cfg.isFrameGenActive();
        boolean temporal = cfg.isTemporalMode() && cfg.isActive();
        if (frameGen && main != null) {
            if (cfg.usesDynamicFrameGen()) {
                SolbelioRenderer.updateDynamicFrameGenFactor(cfg);
            }
            // A cancelled frame also skips history capture, beginLevel and the base FPS limit.
            if (SolbelioRenderer.frameGenBegin(main)) {
                ci.cancel();
                return;
            }
        }
        SolbelioRenderer.baseFpsLimitTick();
        /* Capture the per-frame camera/VP state whenever any consumer wants it:
         * frame generation, temporal mode, motion-adaptive weights, static-scene
         * refinement, spatial reprojection, or the camera-motion sharpness boost. */
        boolean motion = cfg.motionAdaptive && cfg.isActive();
        boolean staticRefine = cfg.staticRefineActive();
        boolean reproject = cfg.spatialReproject && cfg.isActive() && cfg.isSimpleSpatial();
        boolean camMotionSharpen = cfg.motionSharpenCamera && cfg.isActive();
        if ((frameGen || temporal || motion || staticRefine || reproject || camMotionSharpen)
                && main != null) {
            Camera cam = self.mainCamera();
            // A single fresh matrix is shared by the history, the frame-gen stash and entity
            // motion.
            Matrix4f vp = cam.getViewRotationProjectionMatrix(new Matrix4f());
            Vec3 pos = cam.position();
            SolbelioFrameHistory.capture(vp, pos.x, pos.y, pos.z, main.width, main.height);
            if (frameGen) {
                SolbelioRenderer.frameGenStashCamera(vp, pos.x, pos.y, pos.z,
                        cam.yRot(), cam.xRot());
            }
            // Entity-motion capture tracks the same VP.
            if (cfg.entityMvec && temporal && cfg.isActive()) {
                SolbelioEntityMotion.capture(vp, pos.x, pos.y, pos.z,
                        deltaTracker.getGameTimeDeltaPartialTick(false));
            } else {
                SolbelioEntityMotion.reset();
            }
        } else {
            // Nothing consumes the history — keep it wiped so a re-enable can't
            // smear stale state into the first frame back.
            SolbelioFrameHistory.reset();
            SolbelioEntityMotion.reset();
        }
        if (!SolbelioRenderer.shouldEngage()) return;
        SolbelioRenderer.beginLevel(main);
    }

    /* Jitters the world projection passed to ProjectionMatrixBuffer.getBuffer(Matrix4f)
     * inside renderLevel. The clip-space offset (SolbelioJitter.clipX/clipY) is
     * prepended as a translation. When jitter is inactive the projection is returned
     * untouched. */
    @ModifyArg(
        method = "renderLevel",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/ProjectionMatrixBuffer;getBuffer(Lorg/joml/Matrix4f;)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;"
        ),
        index = 0
    )
    private Matrix4f solbelio$jitterProjection(Matrix4f projectionMatrix) {
        if (!SolbelioRenderer.jitterActive()) {
            return projectionMatrix;
        }
        // The translation is applied after the projection, so it adds clipX times w to clip x and
        // the screen-space shift is exactly clipX at every depth. Normalised device x spans 2, so
        // with a 1000-pixel-wide target a clipX of 0.001 moves the image half a pixel. A new
        // matrix is built and the incoming one is left unchanged.
        return new Matrix4f()
                .translation(SolbelioJitter.clipX(), SolbelioJitter.clipY(), 0f)
                .mul(projectionMatrix);
    }

    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void solbelio$endLevel(DeltaTracker deltaTracker, CallbackInfo ci) {
        // This is only set when beginLevel engaged, so vanilla frames skip the upscale and the
        // hand redraw.
        if (!SolbelioRenderer.isInsideLevel()) return;
        // Must run before the main target is fetched, so the redirect hands back the real main
        // target as the upscale destination.
        SolbelioRenderer.markOutsideLevel();
        RenderTarget main = solbelio$mainTarget((GameRenderer) (Object) this);
        SolbelioRenderer.upscaleTo(main);
        // Draw the deferred first-person hand on top of the upscaled scene.
        solbelio$drawDeferredHand();
    }

    @Invoker("renderItemInHand")
    abstract void solbelio$invokeRenderItemInHand(CameraRenderState cameraState,
                                                    float partialTick,
                                                    Matrix4fc projectionMatrix);

    // ---- deferred first-person hand ----------------
    @Unique
    private static boolean solbelio$handDeferred = false;
    /**
     * There is a single static slot, so if the hand is deferred more than once before a redraw,
     * only the last call is drawn.
     */
    @Unique
    private static float solbelio$handPartial;
    @Unique
    private static Matrix4f solbelio$handProj;
    @Unique
    private static CameraRenderState solbelio$handCam;

    @Inject(method = "renderItemInHand", at = @At("HEAD"), cancellable = true)
    private void solbelio$deferHand(CameraRenderState cam, float partial,
                                     Matrix4fc proj, CallbackInfo ci) {
        if (!SolbelioRenderer.shouldDeferHand()) return;
        solbelio$handCam = cam;
        solbelio$handPartial = partial;
        // Copied so that later changes to the caller's matrix do not reach the deferred draw.
        solbelio$handProj = new Matrix4f(proj);
        solbelio$handDeferred = true;
        ci.cancel();
    }

    @Unique
    private void solbelio$drawDeferredHand() {
        if (!solbelio$handDeferred) return;
        // Cleared before drawing, so a redraw that throws is not retried on the next level end.
        solbelio$handDeferred = false;
        SolbelioRenderer.beginHandRedraw();
        try {
            // This call re-enters solbelio$deferHand, so shouldDeferHand must report false between
            // beginHandRedraw and endHandRedraw. Otherwise the hand is stashed again and never
            // drawn.
            solbelio$invokeRenderItemInHand(solbelio$handCam, solbelio$handPartial, solbelio$handProj);
        } finally {
            // This sits in finally so the begin and end calls stay paired even if the hand render
            // throws.
            SolbelioRenderer.endHandRedraw();
            solbelio$handCam = null; // release the camera state reference
        }
    }

    /* While inside the level render, mainRenderTarget() returns the scene target
     * instead of the real main target. */
    @Inject(method = "mainRenderTarget", at = @At("RETURN"), cancellable = true)
    private void solbelio$redirectTarget(CallbackInfoReturnable<RenderTarget> cir) {
        // Falls through to the real target if no scene target is allocated.
        if (SolbelioRenderer.isInsideLevel()) {
            RenderTarget scene = SolbelioRenderer.sceneTarget();
            // With no scene target, the real main target is returned.
            if (scene != null) cir.setReturnValue(scene);
        }
    }
}
