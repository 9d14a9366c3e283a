/*
 * Builds the fixed render pipeline descriptions for Solbelio's fullscreen post-processing passes,
 * plus a factory for extra passes that use the same single-input layout. Every pipeline pairs the
 * vanilla screenquad vertex shader with a Solbelio fragment shader and draws triangles with
 * culling off. Each pipeline also gets a bind group layout that names the samplers and uniform
 * buffer its pass expects. Private layout factories return a fresh layout on each call, and
 * several pipelines reuse the same factory, so passes with matching inputs bind under identical
 * names. The constants are built once, during class initialization, in the order they are
 * declared; communityPipeline builds a new pipeline each time it is called.
 */
package com.solbelio.client.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.solbelio.Solbelio;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * All custom RenderPipelines used by Solbelio. All pipelines share the
 * fullscreen vertex shader ({@code minecraft:core/screenquad}).
 *
 * <p>The EASU/bilinear/RCAS/bicubic/XS1/NIS/FXAA pipelines all use the
 * {@link #fsrBindGroup()} layout. The frame-interp and AA-history pipelines
 * use their own specific layouts (multi-sampler). The motion pipelines
 * have yet another.
 */
public final class SolbelioShaders {
    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * pipelines and its factory method.
     */
    private SolbelioShaders() {}

    /**
     * This field must stay declared above every pipeline constant. Static initializers run in
     * textual order, so a constant declared before it would read null as its vertex shader. Only
     * the Minecraft screenquad shader is used as a vertex stage here, so every pass covers the
     * whole target and its real work happens in the fragment shader.
     */
    private static final Identifier SCREENQUAD = Identifier.fromNamespaceAndPath("minecraft", "core/screenquad");

    // ---------------- bind group layouts ----------------

    private static BindGroupLayout fsrBindGroup() {
        // This layout has one sampler, InSampler, and one uniform buffer, FsrConfig. Most
        // single-input passes use it: EASU, RCAS, bilinear, bicubic, XS1, NIS-style, FXAA,
        // vibrance, BFI and depth copy, plus any community pipeline. A pass built on it can bind
        // only that one texture and that one config block, under exactly these names. A fresh
        // layout object is built on every call rather than shared.
        return BindGroupLayout.builder().withSampler("InSampler").withUniform("FsrConfig", UniformType.UNIFORM_BUFFER).build();
    }

    /**
     * Builds a pipeline at call time rather than during class initialization, with the same
     * settings as the constants that use fsrBindGroup and the default color target. The caller
     * supplies the pipeline's location identifier and the fragment shader identifier. Nothing here
     * caches the result, so each call yields a separate pipeline object, and a caller that wants
     * one pipeline per shader has to keep what this returns.
     */
    public static RenderPipeline communityPipeline(Identifier location, Identifier fragment) {
        // The builder chain matches the constants' pattern step for step. It uses the shared
        // vertex shader, the FSR layout, the default color target and a triangle list. Culling is
        // disabled so the fullscreen triangles are drawn whatever their winding order. Changing
        // any step here makes community passes differ from the built-in single-input passes.
        return RenderPipeline.builder()
                .withLocation(location)
                .withVertexShader(SCREENQUAD)
                .withFragmentShader(fragment)
                .withBindGroupLayout(fsrBindGroup())
                .withColorTargetState(ColorTargetState.DEFAULT)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withCull(false)
                .build();
    }

    /**
     * This layout is shared by INTERP and INTERP_FLOW. It has four samplers, two color frames and
     * two depth frames, plus an InterpConfig uniform buffer. The samplers are declared as ColorA,
     * ColorB, DepthB, DepthA, so the depth entries do not follow the color entries' order. Code
     * that fills this layout has to bind each texture by the names declared here.
     */
    private static BindGroupLayout interpBindGroup() {
        // Each withSampler call adds one named texture slot, and withUniform adds the single
        // uniform buffer. build() then freezes the set into the layout that the pipeline is
        // created with.
        return BindGroupLayout.builder()
                .withSampler("ColorA").withSampler("ColorB").withSampler("DepthB").withSampler("DepthA")
                .withUniform("InterpConfig", UniformType.UNIFORM_BUFFER)
                .build();
    }

    /**
     * This layout has three samplers, the current color, an accumulated history color and the
     * current depth, plus a TaaConfig uniform buffer. TAA, XAIS, XAIS2 and XESS all build on it.
     * That lets any of those resolvers be driven with the same history texture and config buffer,
     * provided the buffer's contents suit the chosen shader.
     */
    private static BindGroupLayout taaBindGroup() {
        // The sampler names CurColor, History and CurDepth, and the uniform name TaaConfig, are
        // the keys a resolve pass binds by. Renaming one here means changing every resolver shader
        // that uses this layout.
        return BindGroupLayout.builder()
                .withSampler("CurColor").withSampler("History").withSampler("CurDepth")
                .withUniform("TaaConfig", UniformType.UNIFORM_BUFFER)
                .build();
    }

    /**
     * This layout is used only by COMPARE. It binds two inputs, named Pipeline and Source, plus a
     * CmpConfig uniform buffer, so the comparison shader can read both images in one pass.
     */
    private static BindGroupLayout compareBindGroup() {
        // The two samplers are declared in the order Pipeline, then Source.
        return BindGroupLayout.builder()
                .withSampler("Pipeline").withSampler("Source")
                .withUniform("CmpConfig", UniformType.UNIFORM_BUFFER)
                .build();
    }

    /**
     * This layout is used only by MOTION_SHARPEN. It pairs the current frame with the previous
     * frame (CurColor and PrevColor) and adds a MotionConfig uniform buffer. Sharing the name
     * CurColor with the TAA layout does not link the two layouts, since each pipeline's bindings
     * are resolved against its own layout.
     */
    private static BindGroupLayout motionBindGroup() {
        // This layout has two samplers and one uniform buffer and no depth input, unlike the
        // interpolation and TAA layouts.
        return BindGroupLayout.builder()
                .withSampler("CurColor").withSampler("PrevColor")
                .withUniform("MotionConfig", UniformType.UNIFORM_BUFFER)
                .build();
    }

    /**
     * This layout is used only by RAY_RECON_DENOISE. It gives the denoiser a color input and a
     * depth input, InColor and InDepth, plus a DenoiseConfig uniform buffer.
     */
    private static BindGroupLayout denoiseBindGroup() {
        // Depth is bound here as an ordinary sampled texture, alongside color.
        return BindGroupLayout.builder()
                .withSampler("InColor").withSampler("InDepth")
                .withUniform("DenoiseConfig", UniformType.UNIFORM_BUFFER)
                .build();
    }

    /** Motion-vector bindings: {@code InDepth} + {@code MvecConfig}. */
    private static BindGroupLayout mvecBindGroup() {
        // This layout is shared by MVEC and ENTITY_MVEC. It takes only a depth texture and an
        // MvecConfig uniform buffer, with no color input. Both of those pipelines write to an
        // RG16_FLOAT target instead of the default color target, so a pass built on them needs a
        // two-channel half-float render target.
        return BindGroupLayout.builder()
                .withSampler("InDepth").withUniform("MvecConfig", UniformType.UNIFORM_BUFFER)
                .build();
    }

    /** UI-alpha bindings: {@code Final} + {@code Hudless}. */
    private static BindGroupLayout uiAlphaBindGroup() {
        // This layout is the only one here with no uniform buffer. UI_ALPHA therefore receives
        // just the Final and Hudless textures, and its shader has no config block it can read at
        // run time.
        return BindGroupLayout.builder().withSampler("Final").withSampler("Hudless").build();
    }

    // ---------------- pipelines ----------------

    /** FSR EASU — Edge-Adaptive Spatial Upsampling. */
    public static final RenderPipeline EASU = RenderPipeline.builder()
            .withLocation(Solbelio.id("pipeline/fsr_easu"))
            .withVertexShader(SCREENQUAD)
            .withFragmentShader(Solbelio.id("core/solbelio_easu"))
            .withBindGroupLayout(fsrBindGroup())
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    /** Bilinear filter pass. */
    public static final RenderPipeline BILINEAR = RenderPipeline.builder()
            .withLocation(Solbelio.id("pipeline/bilinear"))
            .withVertexShader(SCREENQUAD)
            .withFragmentShader(Solbelio.id("core/solbelio_bilinear"))
            .withBindGroupLayout(fsrBindGroup())
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    /** Bicubic filter pass. */
    public static final RenderPipeline BICUBIC = RenderPipeline.builder()
            .withLocation(Solbelio.id("pipeline/bicubic"))
            .withVertexShader(SCREENQUAD)
            .withFragmentShader(Solbelio.id("core/solbelio_bicubic"))
            .withBindGroupLayout(fsrBindGroup())
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    /** XS1 pass. */
    public static final RenderPipeline XS1 = RenderPipeline.builder()
            .withLocation(Solbelio.id("pipeline/xs1"))
            .withVertexShader(SCREENQUAD)
            .withFragmentShader(Solbelio.id("core/solbelio_xs1"))
            .withBindGroupLayout(fsrBindGroup())
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    /** NIS-style pass. */
    public static final RenderPipeline NIS_STYLE = RenderPipeline.builder()
            .withLocation(Solbelio.id("pipeline/nis_style"))
            .withVertexShader(SCREENQUAD)
            .withFragmentShader(Solbelio.id("core/solbelio_nis"))
            .withBindGroupLayout(fsrBindGroup())
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    /** FXAA pass. */
    public static final RenderPipeline FXAA = RenderPipeline.builder()
            .withLocation(Solbelio.id("pipeline/fxaa"))
            .withVertexShader(SCREENQUAD)
            .withFragmentShader(Solbelio.id("core/solbelio_fxaa"))
            .withBindGroupLayout(fsrBindGroup())
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    /** Comparison pass. Binds {@code Pipeline} and {@code Source}. */
    public static final RenderPipeline COMPARE = RenderPipeline.builder()
            .withLocation(Solbelio.id("pipeline/compare"))
            .withVertexShader(SCREENQUAD)
            .withFragmentShader(Solbelio.id("core/solbelio_compare"))
            .withBindGroupLayout(compareBindGroup())
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    /** Vibrance pass. */
    public static final RenderPipeline VIBRANCE = RenderPipeline.builder()
            .withLocation(Solbelio.id("pipeline/vibrance"))
            .withVertexShader(SCREENQUAD)
            .withFragmentShader(Solbelio.id("core/solbelio_vibrance"))
            .withBindGroupLayout(fsrBindGroup())
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    /** Motion sharpening. Binds current and previous color. */
    public static final RenderPipeline MOTION_SHARPEN = RenderPipeline.builder()
            .withLocation(Solbelio.id("pipeline/motion_sharpen"))
            .withVertexShader(SCREENQUAD)
            .withFragmentShader(Solbelio.id("core/solbelio_motion_sharpen"))
            .withBindGroupLayout(motionBindGroup())
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    /** Black-frame insertion pass. */
    public static final RenderPipeline BFI = RenderPipeline.builder()
            .withLocation(Solbelio.id("pipeline/bfi"))
            .withVertexShader(SCREENQUAD)
            .withFragmentShader(Solbelio.id("core/solbelio_bfi"))
            .withBindGroupLayout(fsrBindGroup())
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    /** UI alpha pass. Binds {@code Final} and {@code Hudless}. */
    public static final RenderPipeline UI_ALPHA = RenderPipeline.builder()
            .withLocation(Solbelio.id("pipeline/ui_alpha"))
            .withVertexShader(SCREENQUAD)
            .withFragmentShader(Solbelio.id("core/solbelio_ui_alpha"))
            .withBindGroupLayout(uiAlphaBindGroup())
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    /**
     * Motion-vector resolver. Writes to a 16-bit float RG target.
     */
    public static final RenderPipeline MVEC = RenderPipeline.builder()
            .withLocation(Solbelio.id("pipeline/mvec"))
            .withVertexShader(SCREENQUAD)
            .withFragmentShader(Solbelio.id("core/solbelio_mvec"))
            .withBindGroupLayout(mvecBindGroup())
            .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RG16_FLOAT,
                    15))
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    /**
     * Entity-motion resolver. Writes to a 16-bit float RG target.
     */
    public static final RenderPipeline ENTITY_MVEC = RenderPipeline.builder()
            .withLocation(Solbelio.id("pipeline/entity_mvec"))
            .withVertexShader(SCREENQUAD)
            .withFragmentShader(Solbelio.id("core/solbelio_entity_mvec"))
            .withBindGroupLayout(mvecBindGroup())
            .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RG16_FLOAT,
                    15))
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    /**
     * Depth copy. Writes to a 32-bit float R target.
     */
    public static final RenderPipeline DEPTH_COPY = RenderPipeline.builder()
            .withLocation(Solbelio.id("pipeline/depth_copy"))
            .withVertexShader(SCREENQUAD)
            .withFragmentShader(Solbelio.id("core/solbelio_depth_copy"))
            .withBindGroupLayout(fsrBindGroup())
            .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.R32_FLOAT,
                    15))
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    /**
     * FSR RCAS — Robust Contrast Adaptive Sharpening.
     */
    public static final RenderPipeline RCAS = RenderPipeline.builder()
            .withLocation(Solbelio.id("pipeline/fsr_rcas"))
            .withVertexShader(SCREENQUAD)
            .withFragmentShader(Solbelio.id("core/solbelio_rcas"))
            .withBindGroupLayout(fsrBindGroup())
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    /**
     * Frame interpolator. Samples two color and two depth targets.
     */
    public static final RenderPipeline INTERP = RenderPipeline.builder()
            .withLocation(Solbelio.id("pipeline/frame_interp"))
            .withVertexShader(SCREENQUAD)
            .withFragmentShader(Solbelio.id("core/solbelio_interp"))
            .withBindGroupLayout(interpBindGroup())
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    /** Flow-based frame interpolator. Same layout as {@link #INTERP}. */
    public static final RenderPipeline INTERP_FLOW = RenderPipeline.builder()
            .withLocation(Solbelio.id("pipeline/frame_interp_flow"))
            .withVertexShader(SCREENQUAD)
            .withFragmentShader(Solbelio.id("core/solbelio_interp_flow"))
            .withBindGroupLayout(interpBindGroup())
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    /**
     * TAA resolver. Binds {@code CurColor}, {@code History} and {@code CurDepth}.
     */
    public static final RenderPipeline TAA = RenderPipeline.builder()
            .withLocation(Solbelio.id("pipeline/taa_resolve"))
            .withVertexShader(SCREENQUAD)
            .withFragmentShader(Solbelio.id("core/solbelio_taa"))
            .withBindGroupLayout(taaBindGroup())
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    /**
     * XAIS resolver. Same layout as {@link #TAA}.
     */
    public static final RenderPipeline XAIS = RenderPipeline.builder()
            .withLocation(Solbelio.id("pipeline/xais_resolve"))
            .withVertexShader(SCREENQUAD)
            .withFragmentShader(Solbelio.id("core/solbelio_xais"))
            .withBindGroupLayout(taaBindGroup())
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    /**
     * XAIS2 resolver. Reuses {@link #XAIS}'s bind group layout.
     */
    public static final RenderPipeline XAIS2 = RenderPipeline.builder()
            .withLocation(Solbelio.id("pipeline/xais2_resolve"))
            .withVertexShader(SCREENQUAD)
            .withFragmentShader(Solbelio.id("core/solbelio_xais2"))
            .withBindGroupLayout(taaBindGroup())
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    /**
     * XeSS resolver. Reuses {@link #XAIS}'s bind group layout.
     */
    public static final RenderPipeline XESS = RenderPipeline.builder()
            .withLocation(Solbelio.id("pipeline/xess_resolve"))
            .withVertexShader(SCREENQUAD)
            .withFragmentShader(Solbelio.id("core/solbelio_xess"))
            .withBindGroupLayout(taaBindGroup())
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    /**
     * Ray-reconstruction denoiser. Uses the {@code denoiseBindGroup}
     * layout (InColor + InDepth + DenoiseConfig).
     */
    public static final RenderPipeline RAY_RECON_DENOISE = RenderPipeline.builder()
            .withLocation(Solbelio.id("pipeline/rayrecon_denoise"))
            .withVertexShader(SCREENQUAD)
            .withFragmentShader(Solbelio.id("core/solbelio_rayrecon_denoise"))
            .withBindGroupLayout(denoiseBindGroup())
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();
}
