/*
 * Exposes field_1689 of class_310 as solbelio$mainRenderTarget, so callers can read the stored
 * target without going through method_1522, whose result may be replaced.
 */
package com.solbelio.client.classic.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public interface ClassicMinecraftAccessor {

	@Accessor("field_1689")
	class_276 solbelio$mainRenderTarget();
}
