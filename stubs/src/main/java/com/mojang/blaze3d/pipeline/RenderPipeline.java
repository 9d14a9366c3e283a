/* Stand-in for Minecraft's blaze3d RenderPipeline (not the real class): location, shaders, bindings and target state of a pipeline. */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.shaders.UniformType;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** An immutable description of a draw pipeline; built with {@link #builder()}. */
public final class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final BindGroupLayout bindGroupLayout;
    private final ColorTargetState colorTargetState;
    private final PrimitiveTopology primitiveTopology;
    private final boolean cull;

    private RenderPipeline(Builder b) {
        this.location = b.location;
        this.vertexShader = b.vertexShader;
        this.fragmentShader = b.fragmentShader;
        this.bindGroupLayout = b.bindGroupLayout;
        this.colorTargetState = b.colorTargetState;
        this.primitiveTopology = b.primitiveTopology;
        this.cull = b.cull;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The pipeline's id, e.g. {@code solbelio:pipeline/fsr_easu}. */
    public Identifier getLocation() {
        return location;
    }

    public Identifier getVertexShader() {
        return vertexShader;
    }

    public Identifier getFragmentShader() {
        return fragmentShader;
    }

    /** Sampler names the pipeline declares. */
    public List<String> getSamplers() {
        return bindGroupLayout.samplers();
    }

    /** Uniform names and kinds the pipeline declares. */
    public Map<String, UniformType> getUniforms() {
        return bindGroupLayout.uniforms();
    }

    public ColorTargetState getColorTargetState() {
        return colorTargetState;
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return primitiveTopology;
    }

    public boolean isCull() {
        return cull;
    }

    @Override
    public String toString() {
        return location.toString();
    }

    /** Collects the parts of a pipeline; location and both shaders are required. */
    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private BindGroupLayout bindGroupLayout = BindGroupLayout.builder().build();
        private ColorTargetState colorTargetState = ColorTargetState.DEFAULT;
        private PrimitiveTopology primitiveTopology = PrimitiveTopology.TRIANGLES;
        private boolean cull = true;

        private Builder() {
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier id) {
            this.vertexShader = id;
            return this;
        }

        public Builder withFragmentShader(Identifier id) {
            this.fragmentShader = id;
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            this.bindGroupLayout = layout;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.primitiveTopology = topology;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        /** @throws IllegalStateException when the location or a shader is missing */
        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("Missing location");
            if (vertexShader == null) throw new IllegalStateException("Missing vertex shader for " + location);
            if (fragmentShader == null) throw new IllegalStateException("Missing fragment shader for " + location);
            return new RenderPipeline(this);
        }
    }
}
