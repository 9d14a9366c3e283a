/*
 * Hooks the start and end of class_757.method_3188. At the start, SolbelioClassicFrameGen.begin
 * gets the main render target. If begin returns true, the whole method is cancelled. Otherwise
 * SolbelioClassicRenderer.beginLevel gets whatever method_1522 returns. When the method returns,
 * endLevel and then capture both get the main render target.
 */
package com.solbelio.client.classic.mixin;

import com.solbelio.client.classic.SolbelioClassicFrameGen;
import com.solbelio.client.classic.SolbelioClassicRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class ClassicGameRendererMixin {

	@Inject(method = "method_3188", at = @At("HEAD"), cancellable = true)
	private void solbelio$beginLevel(class_9779 deltaTracker, CallbackInfo ci) {
		// Cancelling at HEAD also skips the RETURN hook below, so endLevel and capture do not run
		// on that call.
		if (SolbelioClassicFrameGen.begin(solbelio$realTarget())) {
			ci.cancel();
		} else {
			// ClassicMinecraftMixin replaces the result of method_1522 only while isInsideLevel is
			// true.
			SolbelioClassicRenderer.beginLevel(class_310.method_1551().method_1522());
		}
	}

	@Inject(method = "method_3188", at = @At("RETURN"))
	private void solbelio$endLevel(class_9779 deltaTracker, CallbackInfo ci) {
		SolbelioClassicRenderer.endLevel(solbelio$realTarget());
		SolbelioClassicFrameGen.capture(solbelio$realTarget());
	}

	/**
	 * Re-applies the scaled viewport before the hand is rendered.
	 */
	@Inject(method = "method_3172", at = @At("HEAD"))
	private void solbelio$fixHandViewport(class_4184 camera, float partialTick, Matrix4f projection, CallbackInfo ci) {
		SolbelioClassicRenderer.reassertViewport();
	}

	/**
	 * This reads field_1689 through the accessor, so the redirect in ClassicMinecraftMixin never
	 * replaces the result.
	 */
	private static class_276 solbelio$realTarget() {
		return ((ClassicMinecraftAccessor) class_310.method_1551()).solbelio$mainRenderTarget();
	}
}
