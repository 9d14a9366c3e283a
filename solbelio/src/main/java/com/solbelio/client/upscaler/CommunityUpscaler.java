package com.solbelio.client.upscaler;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.ShaderSource;
import com.mojang.blaze3d.shaders.ShaderType;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * One community-provided upscaler loaded from {@code upscalepacks/}. Its fragment source is
 * fed to the pipeline through {@link #shaderSource()} rather than looked up from the game's
 * shader resources.
 */
public final class CommunityUpscaler {
    public final String id;                 // "upscalepacks:<basename>"
    public final String name;
    public final Identifier fragmentId;     // synthetic id for the pack's fragment shader
    public final String glsl;               // the fragment source
    public final RenderPipeline pipeline;
    public final boolean linear;            // preferred texture filter; false = nearest
    public final boolean usesSharpness;

    /**
     * The compiled flag is not set here and stays null until a compile result is recorded.
     */
    public CommunityUpscaler(String id, String name, Identifier fragmentId, String glsl,
                      RenderPipeline pipeline, boolean linear, boolean usesSharpness) {
        this.id = id;
        this.name = name;
        this.fragmentId = fragmentId;
        this.glsl = glsl;
        this.pipeline = pipeline;
        this.linear = linear;
        this.usesSharpness = usesSharpness;
    }

    /** Whether the fragment shader compiled; {@code null} while unknown. */
    public Boolean compiled;

    /** Feeds this pipeline its own fragment source while deferring everything else to the default shader manager. */
    public ShaderSource shaderSource() {
        // The lookup runs when the pipeline asks for a shader, so the game's shader manager is
        // fetched at that point, not when this method is called.
        return (loc, type) -> {
            // Only this pack's fragment id is answered from memory. Its vertex shader and any
            // other ids still come from the game's resources.
            if (type == ShaderType.FRAGMENT && loc.equals(fragmentId)) return glsl;
            return Minecraft.getInstance().getShaderManager().getShader(loc, type);
        };
    }
}
