/*
 * Changes the result of class_310.method_1522 to SolbelioClassicRenderer's scene target while
 * isInsideLevel is true. Code that asks for that target during the level pass then receives the
 * scene target.
 */
package com.solbelio.client.classic.mixin;

import com.solbelio.client.classic.SolbelioClassicRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public abstract class ClassicMinecraftMixin {

	@Inject(method = "method_1522", at = @At("RETURN"), cancellable = true)
	private void solbelio$redirectTarget(CallbackInfoReturnable<class_276> cir) {
		if (SolbelioClassicRenderer.isInsideLevel()) {
			class_276 scene = SolbelioClassicRenderer.sceneTarget();
			// When the scene target is null, the original return value is kept.
			if (scene != null) {
				cir.setReturnValue(scene);
			}
		}
	}
}
