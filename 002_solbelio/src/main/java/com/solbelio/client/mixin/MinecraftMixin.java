/*
 * Mixin on the client's main class with a single hook, which runs at each return of renderFrame
 * and calls SolbelioRenderer.dlssgEndFrame with no arguments, ignoring the tick flag.
 */
package com.solbelio.client.mixin;

import com.solbelio.client.render.SolbelioRenderer;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

	/** Complete each DLSS Frame Generation frame at the end of renderFrame. */
	@Inject(method = "renderFrame", at = @At("RETURN"))
	private void solbelio$dlssgEndFrame(boolean tick, CallbackInfo ci) {
		SolbelioRenderer.dlssgEndFrame();
	}
}
