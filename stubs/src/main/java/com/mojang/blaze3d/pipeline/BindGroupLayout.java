/* Stand-in for Minecraft's blaze3d BindGroupLayout (not the real class): the sampler and uniform names a pipeline binds. */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.UniformType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Named samplers and uniforms, in declaration order. */
public final class BindGroupLayout {
    private final List<String> samplers;
    private final Map<String, UniformType> uniforms;

    private BindGroupLayout(List<String> samplers, Map<String, UniformType> uniforms) {
        this.samplers = Collections.unmodifiableList(new ArrayList<>(samplers));
        this.uniforms = Collections.unmodifiableMap(new LinkedHashMap<>(uniforms));
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Sampler names, in the order they were declared. */
    public List<String> samplers() {
        return samplers;
    }

    /** Uniform names and kinds, in the order they were declared. */
    public Map<String, UniformType> uniforms() {
        return uniforms;
    }

    /** Collects sampler and uniform declarations. */
    public static final class Builder {
        private final List<String> samplers = new ArrayList<>();
        private final Map<String, UniformType> uniforms = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder withSampler(String name) {
            samplers.add(name);
            return this;
        }

        public Builder withUniform(String name, UniformType type) {
            uniforms.put(name, type);
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(samplers, uniforms);
        }
    }
}
