/* Stand-in for Minecraft's blaze3d RenderSystem (not the real class): hands out the one stand-in GpuDevice and keeps the log of render passes. */
package com.mojang.blaze3d.systems;

import java.util.ArrayList;
import java.util.List;

/** Static access to the device, plus the log of closed render passes the host reads per frame. */
public final class RenderSystem {
    private static GpuDevice device;
    private static final List<String> PASS_LOG = new ArrayList<>();

    private RenderSystem() {
    }

    /** The stand-in device, created on first use. */
    public static synchronized GpuDevice getDevice() {
        if (device == null) device = new GpuDevice();
        return device;
    }

    /** Same as {@link #getDevice()}: the stand-in device is always available. */
    public static GpuDevice tryGetDevice() {
        return getDevice();
    }

    /** Names the backend: the stand-in, with no GPU behind it. */
    public static String getBackendDescription() {
        return getDevice().backendDescription();
    }

    /**
     * The passes closed since the last {@link #clearPassLog()}, oldest first, one line each:
     * {@code label | pipeline1,pipeline2 | target-label WxH}. An unmodifiable snapshot.
     */
    public static List<String> passLog() {
        synchronized (PASS_LOG) {
            return List.copyOf(PASS_LOG);
        }
    }

    /** Empties the pass log; the host calls this at the start of each frame. */
    public static void clearPassLog() {
        synchronized (PASS_LOG) {
            PASS_LOG.clear();
        }
    }

    static void recordPass(String line) {
        synchronized (PASS_LOG) {
            PASS_LOG.add(line);
        }
    }
}
