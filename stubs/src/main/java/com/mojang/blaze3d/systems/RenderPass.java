/* Stand-in for Minecraft's blaze3d RenderPass (not the real class): records its label, pipelines, target and draw count; draws nothing. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.joml.Vector4fc;

/**
 * One render pass. On {@link #close()} it adds its line to {@link RenderSystem#passLog()}:
 * {@code label | pipeline1,pipeline2 | target-label WxH}.
 */
public class RenderPass implements AutoCloseable {
    private final CommandEncoder encoder;
    private final String label;
    private final GpuTexture target;
    private final Optional<Vector4fc> clearColor;
    private final List<RenderPipeline> pipelines = new ArrayList<>();
    private final Map<String, GpuTextureView> textures = new LinkedHashMap<>();
    private final Map<String, GpuBuffer> uniforms = new LinkedHashMap<>();
    private RenderPipeline pipeline;
    private int drawCount;
    private boolean closed;

    RenderPass(CommandEncoder encoder, String label, GpuTexture target, Optional<Vector4fc> clearColor) {
        this.encoder = encoder;
        this.label = label;
        this.target = target;
        this.clearColor = clearColor;
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("Render pass " + label + " is closed");
    }

    public void setPipeline(RenderPipeline pipeline) {
        checkOpen();
        this.pipeline = pipeline;
        if (!pipelines.contains(pipeline)) pipelines.add(pipeline);
    }

    /** Binds a texture to the sampler {@code name}; a null view unbinds it. */
    public void bindTexture(String name, GpuTextureView view, GpuSampler sampler) {
        checkOpen();
        if (view == null) {
            textures.remove(name);
            return;
        }
        if (view.isClosed()) throw new IllegalStateException("Texture " + view.texture().getLabel() + " bound to " + name + " is closed");
        if (sampler == null || sampler.isClosed()) throw new IllegalStateException("Sampler for " + name + " is missing or closed");
        textures.put(name, view);
    }

    public void setUniform(String name, GpuBuffer buffer) {
        checkOpen();
        if (buffer.isClosed()) throw new IllegalStateException("Uniform buffer " + buffer.getLabel() + " for " + name + " is closed");
        uniforms.put(name, buffer);
    }

    /** Counts a draw; nothing is drawn. */
    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        checkOpen();
        if (pipeline == null) throw new IllegalStateException("Can't draw without a render pipeline (pass " + label + ")");
        drawCount++;
    }

    public String label() {
        return label;
    }

    /** Pipelines set on this pass, each once, in first-set order. */
    public List<RenderPipeline> pipelines() {
        return Collections.unmodifiableList(pipelines);
    }

    public int drawCount() {
        return drawCount;
    }

    /** The pass's line in the pass log. */
    public String describe() {
        String names = pipelines.stream().map(p -> String.valueOf(p.getLocation())).collect(Collectors.joining(","));
        return label + " | " + names + " | " + target.getLabel() + " " + target.getWidth(0) + "x" + target.getHeight(0);
    }

    /** Ends the pass and logs it (once). */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        encoder.passClosed(this);
        RenderSystem.recordPass(describe());
    }

    @Override
    public String toString() {
        return describe() + " (" + drawCount + " draws)";
    }
}
