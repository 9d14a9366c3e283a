/* Stand-in for Minecraft's blaze3d GpuDevice (not the real class): creates buffers, samplers and encoders and checks pipeline shaders; draws nothing. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.ShaderSource;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/** The one stand-in device (see {@link RenderSystem#getDevice()}). It has no GPU behind it. */
public class GpuDevice {
    /** What the real device delegates to; here a plain object that is neither OpenGL nor Vulkan. */
    private final Object backend = new NoGpuBackend();
    private final CommandEncoder encoder = new CommandEncoder();
    private final DeviceInfo deviceInfo = new DeviceInfo(false);

    GpuDevice() {
    }

    /** The device's command encoder (one per device, as in Minecraft). */
    public CommandEncoder createCommandEncoder() {
        return encoder;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /** Same as {@link #precompilePipeline(RenderPipeline, ShaderSource)} with no source: shaders come from the classpath. */
    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
        return precompilePipeline(pipeline, null);
    }

    /**
     * Valid only when both the vertex and the fragment shader source are found: through {@code source}
     * (a null answer means not found), else from {@code assets/<ns>/shaders/<path>.vsh|.fsh} on the classpath.
     */
    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline, ShaderSource source) {
        boolean valid = findShader(pipeline.getVertexShader(), ShaderType.VERTEX, source) != null
                && findShader(pipeline.getFragmentShader(), ShaderType.FRAGMENT, source) != null;
        return new CompiledRenderPipeline(pipeline, valid);
    }

    private static String findShader(Identifier id, ShaderType type, ShaderSource source) {
        String text = source == null ? null : source.get(id, type);
        if (text == null) text = classpathShader(id, type);
        return text == null || text.isBlank() ? null : text;
    }

    private static String classpathShader(Identifier id, ShaderType type) {
        String path = "assets/" + id.getNamespace() + "/shaders/" + id.getPath() + "." + type.extension();
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        String text = context == null ? null : read(context, path);
        ClassLoader own = GpuDevice.class.getClassLoader();
        if (text == null && own != null && own != context) text = read(own, path);
        return text;
    }

    private static String read(ClassLoader loader, String path) {
        try (InputStream in = loader.getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Reading shader " + path, e);
        }
    }

    /** A buffer of {@code size} bytes; {@code usage} is a mask of {@code GpuBuffer.USAGE_*} flags. */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, int size) {
        if (size <= 0) throw new IllegalArgumentException("Buffer size must be greater than zero, got " + size);
        return new GpuBuffer(label == null ? null : label.get(), usage, size);
    }

    public GpuSampler createSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter,
                                    FilterMode magFilter, int maxAnisotropy, OptionalDouble maxLod) {
        if (maxAnisotropy < 1) throw new IllegalArgumentException("maxAnisotropy must be at least 1, got " + maxAnisotropy);
        return new GpuSampler(addressModeU, addressModeV, minFilter, magFilter, maxAnisotropy, maxLod);
    }

    /** Says what stands behind the device. */
    String backendDescription() {
        return backend.toString();
    }

    /** The stand-in's backend: no OpenGL context, no Vulkan device. */
    private static final class NoGpuBackend {
        @Override
        public String toString() {
            return "Solbelio stand-in device (no GPU: records passes, draws no pixels)";
        }
    }
}
