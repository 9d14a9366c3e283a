/* Stand-in for Minecraft's blaze3d VulkanInstance (not the real class): holds the VkInstance of the Vulkan backend. */
package com.mojang.blaze3d.vulkan;

import org.lwjgl.vulkan.VkInstance;

/** The Vulkan instance the backend was created from. */
public final class VulkanInstance {
    private final VkInstance vkInstance;

    public VulkanInstance(VkInstance vkInstance) {
        this.vkInstance = vkInstance;
    }

    public VkInstance vkInstance() {
        return vkInstance;
    }
}
