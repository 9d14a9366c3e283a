/* Stand-in for Minecraft's blaze3d UniformType (not the real class): the kind of a pipeline uniform. */
package com.mojang.blaze3d.shaders;

/** Kind of a uniform declared in a bind group layout. */
public enum UniformType {
    UNIFORM_BUFFER
}
