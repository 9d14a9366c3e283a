package com.solbelio.client.dlss;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanGpuTexture;
import com.mojang.blaze3d.vulkan.VulkanQueue;
import com.solbelio.Solbelio;

import java.lang.reflect.Field;

import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkPhysicalDevice;

/**
 * Access to Minecraft's raw Vulkan handles (instance, physical device, device,
 * graphics queue) for DLSS Frame Generation. The Vulkan device is reached through
 * the private {@code backend} field of {@link GpuDevice}, resolved with {@code
 * setAccessible(true)}. If the field cannot be resolved or the reads fail, the
 * DLSS-G path stays disabled.
 *
 * <p>On any non-Vulkan backend {@link #isVulkanBackend()} is false and
 * {@link #handles()} returns null.</p>
 *
 * <p>{@link #logDiagnosticsOnce()} logs once per run whether the Vulkan handles
 * could be reached.</p>
 */
public final class SolbelioVulkan {

    private SolbelioVulkan() {}

    /**
     * Resolved at most once. It stays null if the lookup failed.
     */
    private static Field backendField;                 // com.mojang.blaze3d.systems.GpuDevice.backend
    private static boolean backendFieldTried = false;
    /**
     * Once set, true or false, this value is returned for the rest of the run.
     */
    private static Boolean vulkanBackend = null;       // cached backend check (null = not yet determined)
    /**
     * Set when the field lookup or a handle read fails. After that isVulkanBackend() returns false
     * unless a result was cached earlier.
     */
    private static boolean probeFailedHard = false;    // field resolution / read failed -> treat as disabled

    /**
     * The raw handles DLSS-G needs, as native addresses, plus the graphics queue
     * family index. {@link #valid()} guards against a partially-resolved set.
     */
    public record VkHandles(long vkInstance, long vkPhysicalDevice, long vkDevice,
                            long vkGraphicsQueue, int graphicsQueueFamily) {
        /**
         * The queue family index is not part of the check, because 0 is a valid Vulkan family
         * index.
         */
        boolean valid() {
            return vkInstance != 0 && vkPhysicalDevice != 0 && vkDevice != 0 && vkGraphicsQueue != 0;
        }
    }

    /**
     * Whether Minecraft is running on the Vulkan backend. Returns false on other
     * backends, before the device exists, or if the backend could not be resolved.
     */
    public static boolean isVulkanBackend() {
        if (vulkanBackend != null) return vulkanBackend;
        // After a hard failure the probe is not retried, and this stays uncached so it keeps
        // answering false.
        if (probeFailedHard) return false;
        final VulkanDevice dev = vulkanDevice();
        if (dev == null) {
            // Only cache the negative result once a device exists; before that the
            // Vulkan device may still come up.
            if (RenderSystem.tryGetDevice() != null) {
                // A device exists and it is not Vulkan, so the backend cannot change any more and
                // false is cached.
                vulkanBackend = false;
            }
            return false;
        }
        // The positive result is cached, so this log line appears once per run.
        vulkanBackend = true;
        Solbelio.LOGGER.info("[Solbelio] Vulkan backend detected - DLSS Frame Generation path is eligible.");
        return true;
    }

    /**
     * Read Minecraft's live Vulkan handles. Returns null if not on Vulkan, the
     * device is not up yet, a handle is missing, or the read fails.
     */
    public static VkHandles handles() {
        final VulkanDevice dev = vulkanDevice();
        if (dev == null) return null;
        try {
            final VkDevice vkDevice = dev.vkDevice();
            final VkInstance vkInstance = dev.instance().vkInstance();
            // The physical device is taken from the logical device object rather than from the
            // instance.
            final VkPhysicalDevice vkPhysical = vkDevice.getPhysicalDevice();
            final VulkanQueue gfxQueue = dev.graphicsQueue();

            final VkHandles h = new VkHandles(
                vkInstance.address(),
                vkPhysical.address(),
                vkDevice.address(),
                gfxQueue.vkQueue().address(),
                gfxQueue.queueFamilyIndex());
            // A handle address of 0 means it is not usable, so the whole set is rejected.
            if (!h.valid()) {
                Solbelio.LOGGER.warn("[Solbelio] Vulkan handles incomplete ({}); DLSS-G disabled this session.", h);
                return null;
            }
            return h;
        } catch (final Throwable t) {
            Solbelio.LOGGER.warn("[Solbelio] Failed to read Minecraft's Vulkan handles; DLSS-G unavailable", t);
            // Only the isVulkanBackend() result is affected. If true was already cached, later
            // callers still see Vulkan and call handles() again.
            probeFailedHard = true;
            return null;
        }
    }

    /**
     * The native {@code VkImage} backing a {@link GpuTexture}, or 0 if the texture is not
     * Vulkan-backed or the read fails.
     */
    public static long vkImage(final GpuTexture tex) {
        // Non-Vulkan textures map to 0, the value callers test for.
        return (tex instanceof VulkanGpuTexture vk) ? safeVkImage(vk) : 0L;
    }

    private static long safeVkImage(final VulkanGpuTexture vk) {
        try {
            return vk.vkImage();
        } catch (final Throwable t) {
            return 0L;
        }
    }

    private static boolean diagnosticsLogged = false;

    /**
     * Logs the DLSS-G eligibility diagnostic once: whether Minecraft is on Vulkan and
     * whether its raw handles can be read. Returns false while the GpuDevice does not
     * exist yet, true once the diagnostic has run.
     */
    public static boolean logDiagnosticsOnce() {
        if (diagnosticsLogged) return true;
        // Returns false here without setting the flag, so a later frame runs the diagnostic once
        // the device is up.
        if (RenderSystem.tryGetDevice() == null) return false; // device not up yet; try next frame.
        diagnosticsLogged = true;
        if (!isVulkanBackend()) {
            Solbelio.LOGGER.info("[Solbelio] DLSS-G diagnostic: Minecraft is NOT on the Vulkan backend"
                + " (backend={}). Launch with --graphicsBackend vulkan to make DLSS Frame Generation eligible.",
                RenderSystem.getBackendDescription());
            return true;
        }
        final VkHandles h = handles();
        if (h == null) {
            Solbelio.LOGGER.warn("[Solbelio] DLSS-G diagnostic: on Vulkan, but could not read MC's device"
                + " handles (see prior warning). The DLSS-G foundation is not usable on this build.");
        } else {
            Solbelio.LOGGER.info("[Solbelio] DLSS-G diagnostic: Vulkan backend OK - reached MC's handles"
                + " [VkInstance=0x{}, VkPhysicalDevice=0x{}, VkDevice=0x{}, VkQueue=0x{}, gfxFamily={}]."
                + " Foundation is usable; DLSS-G will engage once sl.dlss_g.dll + nvngx_dlssg.dll are present.",
                Long.toHexString(h.vkInstance()), Long.toHexString(h.vkPhysicalDevice()),
                Long.toHexString(h.vkDevice()), Long.toHexString(h.vkGraphicsQueue()), h.graphicsQueueFamily());
        }
        return true;
    }

    // --- reflection ----------------------------------------------------------------

    /**
     * The live Vulkan device, or null if the render device is not up or not a
     * Vulkan backend. Uses {@link RenderSystem#tryGetDevice()}, which returns null
     * before the device has been created.
     */
    private static VulkanDevice vulkanDevice() {
        // A null device means it has not been created yet, so nothing is cached and callers can
        // retry.
        final GpuDevice gpu = RenderSystem.tryGetDevice();
        if (gpu == null) return null; // device not created yet - not a failure.
        final Object backend = backendOf(gpu);
        return (backend instanceof VulkanDevice vk) ? vk : null;
    }

    /** Pull the private {@code backend} field off a live {@link GpuDevice}; null on miss. */
    private static Object backendOf(final GpuDevice gpu) {
        // A null field, from a lookup that already failed, short-circuits every later read.
        final Field f = backendField();
        if (f == null) return null;
        try {
            return f.get(gpu);
        } catch (final Throwable t) {
            return null;
        }
    }

    /**
     * Synchronized so the reflective lookup and its warning happen only once, even with concurrent
     * first callers.
     */
    private static synchronized Field backendField() {
        if (backendFieldTried) return backendField;
        backendFieldTried = true;
        try {
            // The name must match GpuDevice's private field. If it does not, or setAccessible is
            // refused, the catch below disables the path.
            final Field f = GpuDevice.class.getDeclaredField("backend");
            f.setAccessible(true);
            backendField = f;
        } catch (final Throwable t) {
            Solbelio.LOGGER.warn("[Solbelio] Could not resolve GpuDevice.backend; DLSS-G path disabled", t);
            probeFailedHard = true;
        }
        return backendField;
    }

}
