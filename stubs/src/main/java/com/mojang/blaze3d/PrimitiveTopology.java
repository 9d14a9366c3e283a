/* Stand-in for Minecraft's blaze3d PrimitiveTopology (not the real class): how a pipeline's vertices form primitives. */
package com.mojang.blaze3d;

/** Primitive assembly of a pipeline; the mod only draws triangles. */
public enum PrimitiveTopology {
    TRIANGLES
}
