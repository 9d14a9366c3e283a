/* Stand-in for Minecraft's blaze3d CompiledRenderPipeline (not the real class): the outcome of precompiling a pipeline. */
package com.mojang.blaze3d.pipeline;

/** Result of {@code GpuDevice.precompilePipeline}: valid only when both shader sources were found. */
public final class CompiledRenderPipeline {
    private final RenderPipeline pipeline;
    private final boolean valid;

    public CompiledRenderPipeline(RenderPipeline pipeline, boolean valid) {
        this.pipeline = pipeline;
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        return pipeline.getLocation() + (valid ? " (valid)" : " (invalid: shader source missing)");
    }
}
