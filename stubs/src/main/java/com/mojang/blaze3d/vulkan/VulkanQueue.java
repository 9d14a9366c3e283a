/* Stand-in for Minecraft's blaze3d VulkanQueue (not the real class): a Vulkan queue and its family index. */
package com.mojang.blaze3d.vulkan;

import org.lwjgl.vulkan.VkQueue;

/** A device queue of the Vulkan backend. */
public final class VulkanQueue {
    private final VkQueue vkQueue;
    private final int queueFamilyIndex;

    public VulkanQueue(VkQueue vkQueue, int queueFamilyIndex) {
        this.vkQueue = vkQueue;
        this.queueFamilyIndex = queueFamilyIndex;
    }

    public VkQueue vkQueue() {
        return vkQueue;
    }

    public int queueFamilyIndex() {
        return queueFamilyIndex;
    }
}
