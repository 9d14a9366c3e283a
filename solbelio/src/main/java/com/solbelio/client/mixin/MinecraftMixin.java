/*
 * Registers an empty mixin on Minecraft that adds or changes no behaviour.
 */
package com.solbelio.client.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Minecraft.class)
public abstract class MinecraftMixin {
}
