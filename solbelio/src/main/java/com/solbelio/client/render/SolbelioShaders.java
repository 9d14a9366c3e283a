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
 * Pipeline registry — one {@link RenderPipeline} per shader. Each pipeline
 * bundles vertex/fragment shaders, sampler+uniform layout, and color-target
 * format.
 *
 * <p>All full-screen-quad passes use {@code core/screenquad} for the vertex
 * stage. Each pipeline declares its samplers and, where needed, one
 * uniform buffer.
 */
public final class SolbelioShaders {
    private SolbelioShaders() {}

    /**
     * Declared above every pipeline constant because make() reads it during static initialization;
     * declared lower, it would still be null when the first pipeline is built.
     */
    private static final Identifier SCREENQUAD = Solbelio.id("core/screenquad");

    /**
     * Builds the pipeline for a community upscale pack: one InSampler, an FsrConfig uniform buffer
     * and an RGBA8 target, so a pack's fragment shader must declare those names. Calling this
     * static method completes class initialization first, so FSR_S is already set here.
     */
    public static RenderPipeline communityPipeline(Identifier location, Identifier fragment) {
        return make(location, fragment, FSR_S, "FsrConfig", Fmt.RGBA8);
    }

    /** EASU: low-res source → high-res upscaled output. Full color target. */
    public static final RenderPipeline EASU = make(
        Solbelio.id("pipeline/fsr_easu"),
        Solbelio.id("core/solbelio_easu"),
        new String[]{"InSampler"}, "FsrConfig", Fmt.RGBA8
    );

    /** Bilinear upscaling. */
    public static final RenderPipeline BILINEAR = make(
        Solbelio.id("pipeline/bilinear"),
        Solbelio.id("core/solbelio_bilinear"),
        new String[]{"InSampler"}, "FsrConfig", Fmt.RGBA8
    );

    /** Bicubic upscaling. */
    public static final RenderPipeline BICUBIC = make(
        Solbelio.id("pipeline/bicubic"),
        Solbelio.id("core/solbelio_bicubic"),
        new String[]{"InSampler"}, "FsrConfig", Fmt.RGBA8
    );

    public static final RenderPipeline XS1 = make(
        Solbelio.id("pipeline/xs1"),
        Solbelio.id("core/solbelio_xs1"),
        new String[]{"InSampler"}, "FsrConfig", Fmt.RGBA8
    );

    /** NIS-style fast sharpening (1 sampler). */
    public static final RenderPipeline NIS_STYLE = make(
        Solbelio.id("pipeline/nis_style"),
        Solbelio.id("core/solbelio_nis"),
        new String[]{"InSampler"}, "FsrConfig", Fmt.RGBA8
    );

    /** FXAA edge filtering. */
    public static final RenderPipeline FXAA = make(
        Solbelio.id("pipeline/fxaa"),
        Solbelio.id("core/solbelio_fxaa"),
        new String[]{"InSampler"}, "FsrConfig", Fmt.RGBA8
    );

    /** Comparison view of the pipeline output against the source. */
    public static final RenderPipeline COMPARE = make(
        Solbelio.id("pipeline/compare"),
        Solbelio.id("core/solbelio_compare"),
        new String[]{"Pipeline", "Source"}, "CmpConfig", Fmt.RGBA8
    );

    /** Vibrance color saturation boost. */
    public static final RenderPipeline VIBRANCE = make(
        Solbelio.id("pipeline/vibrance"),
        Solbelio.id("core/solbelio_vibrance"),
        new String[]{"InSampler"}, "FsrConfig", Fmt.RGBA8
    );

    /** Motion-aware sharpening over the current and previous color. */
    public static final RenderPipeline MOTION_SHARPEN = make(
        Solbelio.id("pipeline/motion_sharpen"),
        Solbelio.id("core/solbelio_motion_sharpen"),
        new String[]{"CurColor", "PrevColor"}, "MotionConfig", Fmt.RGBA8
    );

    /** BFI strobe black-frame insertion. */
    public static final RenderPipeline BFI = make(
        Solbelio.id("pipeline/bfi"),
        Solbelio.id("core/solbelio_bfi"),
        new String[]{"InSampler"}, "FsrConfig", Fmt.RGBA8
    );

    /** Frame-gen cleanup pass (1 sampler). */
    public static final RenderPipeline FG_CLEAN = make(
        Solbelio.id("pipeline/fg_clean"),
        Solbelio.id("core/solbelio_fg_clean"),
        new String[]{"InSampler"}, "FsrConfig", Fmt.RGBA8
    );

    /** UI alpha pass over the final and HUD-less frames; no uniform. */
    public static final RenderPipeline UI_ALPHA = make(
        Solbelio.id("pipeline/ui_alpha"),
        Solbelio.id("core/solbelio_ui_alpha"),
        new String[]{"Final", "Hudless"}, null, Fmt.RGBA8
    );

    /**
     * Static fields initialize in textual order, so these arrays are still null while the
     * constants above are built. Those constants therefore spell out their own arrays, and only
     * pipelines declared after this point may use these.
     */
    private static final String[] FSR_S = new String[]{"InSampler"};
    private static final String[] INTERP_S = new String[]{"ColorA", "ColorB", "DepthB", "DepthA"};
    private static final String[] TAA_S = new String[]{"CurColor", "History", "CurDepth"};
    private static final String[] COMPARE_S = new String[]{"Pipeline", "Source"};
    private static final String[] MOTION_S = new String[]{"CurColor", "PrevColor"};
    private static final String[] DENOISE_S = new String[]{"InColor", "InDepth"};
    private static final String[] MVEC_S = new String[]{"InDepth"};
    private static final String[] UIALPHA_S = new String[]{"Final", "Hudless"};

    /** RCAS sharpening. */
    public static final RenderPipeline RCAS = make(
        Solbelio.id("pipeline/fsr_rcas"),
        Solbelio.id("core/solbelio_rcas"),
        new String[]{"InSampler"}, "FsrConfig", Fmt.RGBA8
    );

    /**
     * Frame-gen interpolation between two frames, using both frames'
     * depth. Configured via {@code InterpConfig}.
     */
    public static final RenderPipeline INTERP = make(
        Solbelio.id("pipeline/frame_interp"),
        Solbelio.id("core/solbelio_interp"),
        INTERP_S, "InterpConfig", Fmt.RGBA8
    );

    /** Flow-based frame-gen interpolation; same layout as {@link #INTERP}. */
    public static final RenderPipeline INTERP_FLOW = make(
        Solbelio.id("pipeline/frame_interp_flow"),
        Solbelio.id("core/solbelio_interp_flow"),
        INTERP_S, "InterpConfig", Fmt.RGBA8
    );

    /**
     * Temporal anti-aliasing resolve. Samples the current frame, the
     * history buffer and the current depth.
     */
    public static final RenderPipeline TAA = make(
        Solbelio.id("pipeline/taa_resolve"),
        Solbelio.id("core/solbelio_taa"),
        TAA_S, "TaaConfig", Fmt.RGBA8
    );

    /** XAIS temporal reconstruction (TAA sampler layout). */
    public static final RenderPipeline XAIS = make(
        Solbelio.id("pipeline/xais_resolve"),
        Solbelio.id("core/solbelio_xais"),
        TAA_S, "TaaConfig", Fmt.RGBA8
    );

    /** XAIS-2 temporal reconstruction (TAA sampler layout). */
    public static final RenderPipeline XAIS2 = make(
        Solbelio.id("pipeline/xais2_resolve"),
        Solbelio.id("core/solbelio_xais2"),
        TAA_S, "TaaConfig", Fmt.RGBA8
    );

    /**
     * XeSS resolve. Reuses the TAA sampler layout (current color, history,
     * depth).
     */
    public static final RenderPipeline XESS = make(
        Solbelio.id("pipeline/xess_resolve"),
        Solbelio.id("core/solbelio_xess"),
        TAA_S, "TaaConfig", Fmt.RGBA8
    );

    /** Denoiser over color and depth. */
    public static final RenderPipeline RAY_RECON_DENOISE = make(
        Solbelio.id("pipeline/rayrecon_denoise"),
        Solbelio.id("core/solbelio_rayrecon_denoise"),
        DENOISE_S, "DenoiseConfig", Fmt.RGBA8
    );

    /** RG16F motion-vector pipeline, from depth. */
    public static final RenderPipeline MVEC = make(
        Solbelio.id("pipeline/mvec"),
        Solbelio.id("core/solbelio_mvec"),
        MVEC_S, "MvecConfig", Fmt.RG16F
    );
    /** RG16F entity motion-vector pipeline, from depth. */
    public static final RenderPipeline ENTITY_MVEC = make(
        Solbelio.id("pipeline/entity_mvec"),
        Solbelio.id("core/solbelio_entity_mvec"),
        MVEC_S, "MvecConfig", Fmt.RG16F
    );
    /** R32F depth snapshot kernel. */
    public static final RenderPipeline DEPTH_COPY = make(
        Solbelio.id("pipeline/depth_copy"),
        Solbelio.id("core/solbelio_depth_copy"),
        FSR_S, "FsrConfig", Fmt.R32F
    );

    /**
     * Builds one full-screen pass over the shared screen-quad vertex shader. Samplers are added in
     * array order. A null uniform name leaves the bind group with samplers only, as for UI_ALPHA.
     */
    private static RenderPipeline make(Identifier location, Identifier fragment,
                                       String[] samplers, String uniform, Fmt fmt) {
        RenderPipeline.Builder b = RenderPipeline.builder();
        b.withLocation(location);
        b.withVertexShader(SCREENQUAD);
        b.withFragmentShader(fragment);
        BindGroupLayout.Builder bg = BindGroupLayout.builder();
        for (String s : samplers) bg.withSampler(s);
        if (uniform != null) bg.withUniform(uniform, UniformType.UNIFORM_BUFFER);
        b.withBindGroupLayout(bg.build());
        b.withColorTargetState(colorState(fmt));
        b.withPrimitiveTopology(PrimitiveTopology.TRIANGLES);
        // Culling is off so the quad is drawn whatever its winding.
        b.withCull(false);
        return b.build();
    }

    /**
     * Color target formats a pass can write. RG16F and R32F serve the motion-vector and depth-copy
     * pipelines; everything else is RGBA8.
     */
    private enum Fmt { RGBA8, RG16F, R32F }

    private static ColorTargetState colorState(Fmt f) {
        // The switch is exhaustive over Fmt, so a new constant will not compile until it gets a
        // case here.
        return switch (f) {
            case RGBA8 -> ColorTargetState.DEFAULT;
            // Float targets build their own state with the matching GpuFormat instead of reusing
            // the RGBA8 default.
            case RG16F -> new ColorTargetState(
                Optional.empty(),
                GpuFormat.RG16_FLOAT,
                15
            );
            case R32F -> new ColorTargetState(
                Optional.empty(),
                GpuFormat.R32_FLOAT,
                15
            );
        };
    }
}
