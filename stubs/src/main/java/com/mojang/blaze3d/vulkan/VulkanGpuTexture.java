/* Stand-in for Minecraft's blaze3d VulkanGpuTexture (not the real class): a GpuTexture with a VkImage; the stand-in device makes none. */
package com.mojang.blaze3d.vulkan;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;

/** A Vulkan-backed texture. The stand-in device never creates one (it is not a Vulkan device). */
public class VulkanGpuTexture extends GpuTexture {
    private final long vkImage;

    public VulkanGpuTexture(String label, GpuFormat format, int width, int height, long vkImage) {
        super(label, format, width, height);
        this.vkImage = vkImage;
    }

    /** The native {@code VkImage} handle. */
    public long vkImage() {
        return vkImage;
    }
}
