/*
 * After class_276.method_1235 returns on the instance that is the current scene target, reapplies
 * SolbelioClassicRenderer's viewport whatever updateViewport was.
 */
package com.solbelio.client.classic.mixin;

import com.solbelio.client.classic.SolbelioClassicRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_276;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_276.class)
public abstract class ClassicRenderTargetMixin {

	@Inject(method = "method_1235", at = @At("RETURN"))
	private void solbelio$restoreSceneViewport(boolean updateViewport, CallbackInfo ci) {
		// This is an identity check. Other targets, or a null scene target, never match and are
		// left unchanged.
		if ((Object) this == SolbelioClassicRenderer.sceneTarget()) {
			SolbelioClassicRenderer.reassertViewport();
		}
	}
}
