package com.solbelio.client.classic;

import com.mojang.blaze3d.systems.RenderSystem;
import com.solbelio.Solbelio;
import com.solbelio.config.SolbelioConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10149;
import net.minecraft.class_10156;
import net.minecraft.class_10366;
import net.minecraft.class_276;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_5944;
import net.minecraft.class_6367;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Classic upscaler: renders the level into a low-resolution scene target, then upscales it
 * into the main target with nearest, bilinear, bicubic or edge-adaptive filtering.
 */
@Environment(EnvType.CLIENT)
public final class SolbelioClassicRenderer {
	// Mode values passed to the upscale shader.
	private static final int SHADER_NEAREST = 0;
	/**
	 * Sent to the shader as the first component of PsParams.
	 */
	private static final int SHADER_BILINEAR = 1;
	private static final int SHADER_BICUBIC = 2;
	private static final int SHADER_EDGE_ADAPTIVE = 3;

	/** Low-resolution target the level renders into. */
	private static class_276 sceneTarget;

	/** True between beginLevel and endLevel while the level renders into the scene target. */
	private static boolean insideLevel;
	/** Iris renders into the main target this frame; endLevel downscales it into the scene target. */
	private static boolean irisScenePass;
	/**
	 * -1 until the first scene target exists; internalWidth and internalHeight fall back to the
	 * output size until then.
	 */
	private static int sceneW = -1;
	private static int sceneH = -1;

	private static final class_10156 UPSCALE_PROGRAM = new class_10156(
		Solbelio.id("core/classic_upscale"),
		class_290.field_1575,
		class_10149.field_53930
	);

	/** Logged once if the upscale program never compiles, so a silent shader failure is diagnosable. */
	private static boolean missingShaderLogged = false;

	/** Looks up the upscale program; null when it could not be compiled, in which case the upscale is skipped. */
	private static class_5944 shader() {
		var p = class_310.method_1551().method_62887().method_62947(UPSCALE_PROGRAM);
		if (p == null && !missingShaderLogged) {
			missingShaderLogged = true;
			// Warns once per session, not on every frame.
			Solbelio.LOGGER.warn("[Solbelio] upscale shader program {} did not compile - upscaling stays off. Check the game log for a shader compilation error.", UPSCALE_PROGRAM.comp_3113());
		}
		return p;
	}

	public static void setShader(Object program) {
	}

	public static boolean isInsideLevel() {
		return insideLevel;
	}

	/** Re-applies the scene target viewport while the level renders at low resolution. */
	public static void reassertViewport() {
		// Applies only while the level renders into the scene target.
		if (insideLevel && sceneTarget != null && sceneW > 0 && sceneH > 0) {
			RenderSystem.viewport(0, 0, sceneW, sceneH);
		}
	}

	/** Size of the scene target, or the output size before one has been created. */
	public static int internalWidth() {
		return sceneW > 0 ? sceneW : outputWidth();
	}

	public static int internalHeight() {
		return sceneH > 0 ? sceneH : outputHeight();
	}

	public static int outputWidth() {
		var mc = class_310.method_1551();
		return mc != null && mc.method_22683() != null ? mc.method_22683().method_4489() : 0;
	}

	public static int outputHeight() {
		var mc = class_310.method_1551();
		return mc != null && mc.method_22683() != null ? mc.method_22683().method_4506() : 0;
	}

	public static class_276 sceneTarget() {
		return sceneTarget;
	}

	private static int shaderMode(SolbelioConfig cfg) {
		return switch (cfg.mode) {
			case NEAREST -> SHADER_NEAREST;
			case BILINEAR -> SHADER_BILINEAR;
			case BICUBIC -> SHADER_BICUBIC;
			default -> SHADER_EDGE_ADAPTIVE;
		};
	}

	/** True when Iris is present and a shader pack is in use. */
	public static boolean isIrisShaderPackActive() {
		try {
			var api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
			var instance = api.getMethod("getInstance").invoke(null);
			return Boolean.TRUE.equals(api.getMethod("isShaderPackInUse").invoke(instance));
		} catch (ReflectiveOperationException ignored) {
			return false;
		}
	}

	/** True when the upscaler is enabled and its shader compiled. */
	private static boolean ready() {
		return SolbelioConfig.get().isActive() && shader() != null;
	}

	/** Routes the level render into the scene target. No-op when inactive. */
	public static void beginLevel(class_276 main) {
		if (!ready() || main == null) {
			insideLevel = false;
			return;
		}
		var cfg = SolbelioConfig.get();
		float scale = cfg.effectiveRenderScale();
		// 1920x1080 at scale 0.5 gives 960x540; each side is at least 1.
		int lowW = Math.max(1, Math.round(main.field_1482 * scale));
		int lowH = Math.max(1, Math.round(main.field_1481 * scale));

		// Created even for an Iris pass, since endLevel downscales into it.
		ensureSceneTarget(lowW, lowH);
		irisScenePass = isIrisShaderPackActive();
		// With a shader pack in use, the level renders into the main target at full size and
		// endLevel copies it down.
		if (irisScenePass) {
			insideLevel = false;
			return;
		}

		insideLevel = true;
		// Cleared to opaque black each frame, so no earlier frame shows through.
		sceneTarget.method_1236(0.0F, 0.0F, 0.0F, 1.0F);
		sceneTarget.method_1230();
		// Bind the scene target for writing, with its viewport.
		sceneTarget.method_1235(true);
	}

	/** Upscales the scene target into the main target. */
	public static void endLevel(class_276 main) {
		// Nothing to upscale when beginLevel did not route this frame.
		if ((!insideLevel && !irisScenePass) || sceneTarget == null || main == null) {
			insideLevel = false;
			return;
		}
		var mc = class_310.method_1551();
		if (insideLevel && mc != null && mc.method_22940() != null) {
			mc.method_22940().method_23000().method_22993();
		}
		if (irisScenePass) {
			// Downscale the frame Iris rendered into the main target into the scene target.
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.field_1476);
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, sceneTarget.field_1476);
			// Linear filtering averages source pixels when shrinking.
			GL30.glBlitFramebuffer(0, 0, main.field_1482, main.field_1481, 0, 0, sceneW, sceneH,
				GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
			irisScenePass = false;
		}
		insideLevel = false;

		sceneTarget.method_1240();

		blitUpscaled(main);
	}

	private static void ensureSceneTarget(int w, int h) {
		// The target is resized only when the computed size changes.
		if (sceneTarget != null && sceneW == w && sceneH == h) return;
		if (sceneTarget == null) {
			// Off-screen target with a depth attachment, filtered linearly.
			sceneTarget = new class_6367(w, h, true);
			sceneTarget.method_58226(GL11.GL_LINEAR);
		} else {
			sceneTarget.method_1234(w, h);
		}
		sceneW = w;
		sceneH = h;
		Solbelio.LOGGER.info("[Solbelio] classic scene target {}x{} (scale {})", w, h, SolbelioConfig.get().effectiveRenderScale());
	}

	private static void blitUpscaled(class_276 main) {
		var upscaleShader = shader();
		if (upscaleShader == null) return;
		var cfg = SolbelioConfig.get();
		int w = main.field_1482;
		int h = main.field_1481;

		main.method_1235(false);

		RenderSystem.viewport(0, 0, w, h);
		RenderSystem.disableBlend();
		RenderSystem.disableDepthTest();
		RenderSystem.depthMask(false);
		RenderSystem.colorMask(true, true, true, true);

		// Pixel-space orthographic projection over the main target.
		var proj = new Matrix4f().setOrtho(0.0f, w, h, 0.0f, 1000.0f, 3000.0f);
		// Top-left origin with y pointing down: (0, 0) is the top of the screen and y = h the
		// bottom.
		RenderSystem.setProjectionMatrix(proj, class_10366.field_54954);
		// Move the quad between the near and far planes of the projection above.
		var modelView = new Matrix4f().translation(0.0f, 0.0f, -2000.0f);

		int mode = shaderMode(cfg);
		// Nearest mode samples nearest-neighbour; every other mode samples linearly.
		sceneTarget.method_58226(mode == SHADER_NEAREST ? GL11.GL_NEAREST : GL11.GL_LINEAR);

		upscaleShader.method_62899("InSampler", sceneTarget.method_30277());
		if (upscaleShader.field_29470 != null) {
			upscaleShader.field_29470.method_1250(modelView);
		}
		if (upscaleShader.field_29471 != null) {
			upscaleShader.field_29471.method_1250(proj);
		}

		// Source and output sizes, e.g. 960, 540, 1920, 1080.
		upscaleShader.method_35785("PsConfig").method_1254(sceneW, sceneH, w, h);
		upscaleShader.method_35785("PsParams").method_1254(mode, cfg.sharpness, 0f, 0f);
		// Bind the program with its uniforms before the draw.
		upscaleShader.method_34586();

		var builder = class_289.method_1348()
			.method_60827(class_293.class_5596.field_27382, class_290.field_1575);
		// v is 0 at the screen bottom (y = h), matching the bottom-origin texture, so the image is
		// not flipped.
		builder.method_22912(0, h, 0).method_22913(0f, 0f).method_1336(255, 255, 255, 255);
		builder.method_22912(w, h, 0).method_22913(1f, 0f).method_1336(255, 255, 255, 255);
		builder.method_22912(w, 0, 0).method_22913(1f, 1f).method_1336(255, 255, 255, 255);
		builder.method_22912(0, 0, 0).method_22913(0f, 1f).method_1336(255, 255, 255, 255);
		class_286.method_43437(builder.method_60800());
		upscaleShader.method_34585();

		// Leaves depth test, depth writes and blending on, with the default blend function,
		// whatever they were before.
		RenderSystem.depthMask(true);
		RenderSystem.enableDepthTest();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
	}
}
