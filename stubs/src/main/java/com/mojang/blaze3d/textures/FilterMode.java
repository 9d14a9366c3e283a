/* Stand-in for Minecraft's blaze3d FilterMode (not the real class): nearest or linear texture filtering. */
package com.mojang.blaze3d.textures;

/** Sampler filter mode. */
public enum FilterMode {
    NEAREST,
    LINEAR
}
