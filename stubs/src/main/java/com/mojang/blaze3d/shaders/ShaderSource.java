/* Stand-in for Minecraft's blaze3d ShaderSource (not the real class): looks up the GLSL source of a shader id. */
package com.mojang.blaze3d.shaders;

import net.minecraft.resources.Identifier;

/** Source lookup used when compiling a pipeline. */
@FunctionalInterface
public interface ShaderSource {
    /** The GLSL source of {@code id} for the given stage, or {@code null} when it is not found. */
    String get(Identifier id, ShaderType type);
}
