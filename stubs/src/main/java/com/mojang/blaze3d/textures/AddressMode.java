/* Stand-in for Minecraft's blaze3d AddressMode (not the real class): how a sampler treats coordinates outside [0, 1]. */
package com.mojang.blaze3d.textures;

/** Sampler address mode. */
public enum AddressMode {
    CLAMP_TO_EDGE
}
