/* Stand-in for Minecraft's blaze3d VulkanDevice (not the real class): the Vulkan backend's handles; the stand-in device is not one. */
package com.mojang.blaze3d.vulkan;

import org.lwjgl.vulkan.VkDevice;

/**
 * The Vulkan device backend. Nothing here creates one: the stand-in {@code GpuDevice}'s {@code backend}
 * is not a {@code VulkanDevice}, so the mod's Vulkan path reports "not on Vulkan".
 */
public final class VulkanDevice {
    private final VulkanInstance instance;
    private final VkDevice vkDevice;
    private final VulkanQueue graphicsQueue;

    public VulkanDevice(VulkanInstance instance, VkDevice vkDevice, VulkanQueue graphicsQueue) {
        this.instance = instance;
        this.vkDevice = vkDevice;
        this.graphicsQueue = graphicsQueue;
    }

    public VulkanInstance instance() {
        return instance;
    }

    public VkDevice vkDevice() {
        return vkDevice;
    }

    public VulkanQueue graphicsQueue() {
        return graphicsQueue;
    }
}
