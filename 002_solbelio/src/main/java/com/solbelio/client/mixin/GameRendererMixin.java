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
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

	@Inject(method = "renderLevel", at = @At("HEAD"), cancellable = true)
	private void solbelio$beginLevel(DeltaTracker deltaTracker, CallbackInfo ci) {
		GameRenderer self = (GameRenderer) (Object) this;
		RenderTarget main = self.mainRenderTarget();

		// Runs before the frame-generation check, so it is called even on frames whose level
		// render gets cancelled.
		SolbelioRenderer.framePaceTick();

		SolbelioConfig cfg = SolbelioConfig.get();
		boolean frameGen = cfg.isFrameGenActive();
		boolean dlssg = SolbelioRenderer.dlssgActive();
		boolean temporal = cfg.isTemporalMode() && cfg.isActive();

		// Skipped while DLSS frame generation is active, so the two frame-generation paths never
		// both run in one frame.
		if (frameGen && !dlssg && main != null) {
			if (cfg.usesDynamicFrameGen()) {
				SolbelioRenderer.updateDynamicFrameGenFactor(cfg);
			}
			// On a generated frame everything below is skipped: no Reflex tick, FPS limit, history
			// capture or beginLevel.
			if (SolbelioRenderer.frameGenBegin(main)) {
				// Frame generation supplies this frame — skip the level render.
				ci.cancel();
				return;
			}
		}

		SolbelioRenderer.dlssReflexTick();

		SolbelioRenderer.baseFpsLimitTick();

		// Camera history is only kept while some feature consumes it.
		boolean motion = cfg.motionAdaptive && cfg.isActive();
		boolean staticRefine = cfg.staticRefineActive();
		boolean reproject = cfg.spatialReproject && cfg.isActive() && cfg.isSimpleSpatial();
		boolean camMotionSharpen = cfg.motionSharpenCamera && cfg.isActive();
		if ((frameGen || temporal || motion || staticRefine || reproject || camMotionSharpen) && main != null) {
			Camera cam = self.mainCamera();
			// A fresh destination matrix each frame; the same vp instance goes to both history
			// captures.
			Matrix4f vp = cam.getViewRotationProjectionMatrix(new Matrix4f());
			Vec3 pos = cam.position();
			SolbelioFrameHistory.capture(
				vp,
				pos.x,
				pos.y,
				pos.z,
				main.width,
				main.height
			);
			if (frameGen) {
				SolbelioRenderer.frameGenStashCamera(vp, pos.x, pos.y, pos.z, cam.yRot(), cam.xRot());
			}
			// Entity motion is reset whenever it is not captured, so its data never carries over
			// from an earlier frame.
			if (cfg.entityMvec && cfg.isDlssMode() && cfg.isActive()) {
				SolbelioEntityMotion.capture(vp, pos.x, pos.y, pos.z, deltaTracker.getGameTimeDeltaPartialTick(false));
			} else {
				SolbelioEntityMotion.reset();
			}
		} else {
			// No consumer this frame — drop the history so a later enable can't
			// work against a stale camera.
			SolbelioFrameHistory.reset();
			SolbelioEntityMotion.reset();
		}

		if (!SolbelioRenderer.shouldEngage()) {
			return;
		}

		SolbelioRenderer.beginLevel(main);
	}

	// Jitter is applied to the matrix handed to ProjectionMatrixBuffer.getBuffer
	// in renderLevel, as a clip-space translation in front of the projection.
	@ModifyArg(
		method = "renderLevel",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/renderer/ProjectionMatrixBuffer;"
				+ "getBuffer(Lorg/joml/Matrix4f;)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;"
		),
		index = 0
	)
	private Matrix4f solbelio$jitterProjection(Matrix4f projectionMatrix) {
		if (SolbelioRenderer.jitterActive()) {
			// A new matrix leaves projectionMatrix unchanged. The translation adds clipX times w
			// to clip x, which moves NDC x by clipX. For example, 0.001 on a 1920-wide target is
			// 0.001 × 960 ≈ 0.96 px.
			return new Matrix4f()
				.translation(SolbelioJitter.clipX(), SolbelioJitter.clipY(), 0.0f)
				.mul(projectionMatrix);
		}
		return projectionMatrix;
	}

	/**
	 * Leave the level pass and upscale the scene into the main target
	 * (see {@link SolbelioRenderer#upscaleTo}).
	 */
	@Inject(method = "renderLevel", at = @At("RETURN"))
	private void solbelio$endLevel(DeltaTracker deltaTracker, CallbackInfo ci) {
		if (!SolbelioRenderer.isInsideLevel()) {
			return;
		}
		// Must come before mainRenderTarget() below, or the redirect would return the scene target
		// instead of the real main target.
		SolbelioRenderer.markOutsideLevel();

		GameRenderer self = (GameRenderer) (Object) this;
		RenderTarget main = self.mainRenderTarget();
		SolbelioRenderer.upscaleTo(main);
	}

	/**
	 * Per-frame DLSS Frame Generation finish hook on the main render target.
	 */
	@Inject(method = "render", at = @At("RETURN"))
	private void solbelio$dlssgFinish(DeltaTracker deltaTracker, boolean advanceGameTime, CallbackInfo ci) {
		SolbelioRenderer.dlssgFinishFrame(((GameRenderer) (Object) this).mainRenderTarget());
	}

	/**
	 * While the level renders, {@code mainRenderTarget()} returns the scene
	 * target, if there is one.
	 */
	@Inject(method = "mainRenderTarget", at = @At("RETURN"), cancellable = true)
	private void solbelio$redirectTarget(CallbackInfoReturnable<RenderTarget> cir) {
		if (SolbelioRenderer.isInsideLevel()) {
			RenderTarget scene = SolbelioRenderer.sceneTarget();
			// With no scene target, the vanilla main target is returned unchanged.
			if (scene != null) {
				cir.setReturnValue(scene);
			}
		}
	}
}
