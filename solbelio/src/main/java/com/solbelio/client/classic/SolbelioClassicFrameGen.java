/*
 * Produces extra frames between captured real frames by running a fragment shader over the two
 * most recent captures. capture runs after a real frame. It copies the main framebuffer into the
 * newer of two swapped textures, updates a smoothed frame interval, and once two captures exist it
 * computes a reduced-size flow texture and redraws main at alpha 0. begin runs before each frame
 * and either draws an in-between frame at alpha (generated+1)/factor into main and returns true,
 * or applies FPS capping and pacing and returns false. All state is static, State snapshots and
 * restores the GL bindings around each pass, and any error disables the feature until reload.
 */
package com.solbelio.client.classic;

import com.solbelio.Solbelio;
import com.solbelio.config.SolbelioConfig;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

@Environment(EnvType.CLIENT)
public final class SolbelioClassicFrameGen {
	/**
	 * Linked shader program. 0 means it is not built yet, so ensure compiles it lazily and reload
	 * deletes it.
	 */
	private static int program;
	private static int vao;
	private static int width;
	private static int height;
	private static int flowWidth;
	private static int flowHeight;
	/**
	 * Divisor for the flow texture size, 4 or 8 from config. For example, 1920x1080 with 8 gives
	 * 240x135.
	 */
	private static int flowDiv;
	/**
	 * Number of captures held, capped at 2. Interpolation needs both aTex and bTex filled.
	 */
	private static int pairs;
	/**
	 * Frames generated since the last capture. At factor 3, values 0 and 1 give alphas 1/3 and
	 * 2/3.
	 */
	private static int generated;
	/**
	 * aTex holds the older capture and bTex the newer one. Both are swapped together with their
	 * framebuffers on every capture.
	 */
	private static int aTex;
	private static int bTex;
	private static int flowTex;
	private static int aFbo;
	private static int bFbo;
	private static int flowFbo;
	/**
	 * nanoTime of the last capture. 0 after reset, which turns off the gap check, the FPS cap and
	 * pacing.
	 */
	private static long lastReal;
	/**
	 * Used only on the disabled path, so the frame interval keeps being measured while the factor
	 * is 1.
	 */
	private static long lastCapture;
	private static long lastPresent;
	/**
	 * Set when begin lets a real frame render; capture turns the elapsed time into realWorkNs.
	 */
	private static long realStart;
	/**
	 * Estimated duration of a real frame, clamped to 0.1–100 ms.
	 */
	private static long realWorkNs = 8_000_000L;
	/**
	 * Interval between real frames, smoothed with weight 0.2. For example, 33.3 with a 20 ms
	 * sample becomes 30.64.
	 */
	private static float cycleMs = 33.3F;
	private static boolean failed;
	private static Object level;
	private static int factor;
	/**
	 * Starts at -1 so the first begin always sees a mismatch and resets.
	 */
	private static int engine = -1;
	private static long realCount;

	private static long generatedCount;

	private static long reportTime;

	/**
	 * Pacing applies only while the smoothed real rate is at most 144 fps, that is cycleMs of at
	 * least about 6.94 ms.
	 */
	private static final float PACE_MAX_REAL_FPS = 144.0F;

	/**
	 * Player yaw and pitch at the last capture; draw turns the live difference into a reprojection
	 * offset.
	 */
	private static float capturedYaw;
	private static float capturedPitch;

	private SolbelioClassicFrameGen() {
	}

	public static float realCycleMs() {
		return cycleMs;
	}

	/**
	 * Clears history and timestamps only, without freeing GL objects, so interpolation restarts
	 * after two fresh captures.
	 */
	public static void reset() {
		pairs = 0;
		generated = 0;
		lastPresent = 0;
		lastReal = 0;
	}

	/**
	 * Also clears the failure flag and drops the program so the next ensure recompiles it from the
	 * shader resource.
	 */
	public static void reload() {
		reset();
		failed = false;
		if (program != 0) {
			GL20.glDeleteProgram(program);
		}
		program = 0;
	}

	private static boolean enabled() {
		var mc = class_310.method_1551();
		return SolbelioConfig.get().isFrameGenActive()
			&& mc.field_1687 != null
			&& mc.field_1755 == null
			&& !mc.method_1493()
			&& !failed;
	}

	public static boolean begin(class_276 main) {
		var mc = class_310.method_1551();
		var cfg = SolbelioConfig.get();
		int requested = cfg.frameGenFactor();
		// Too slow a real rate forces factor 1. For example, with fgMinRealFps 30 the limit is
		// 33.33 ms, so cycleMs 40 gives 1.
		if (cfg.fgMinRealFps > 0 && cycleMs > 1000.0F / cfg.fgMinRealFps) {
			requested = 1;
		}
		int requestedEngine = cfg.fgEngine.ordinal();
		int requestedFlowDiv = cfg.fgMotionResolution ? 4 : 8;
		// Width and height are the sizes ensure last allocated, so a resize of main also resets
		// until the next capture rebuilds the textures.
		if (level != mc.field_1687 || factor != requested || engine != requestedEngine
			|| flowDiv != requestedFlowDiv || width != main.field_1482 || height != main.field_1481) {
			reset();
			level = mc.field_1687;
			factor = requested;
			engine = requestedEngine;
			flowDiv = requestedFlowDiv;
		}
		long now = System.nanoTime();
		if (!enabled() || factor < 2) {
			reset();
			return false;
		}
		// A gap over 250 ms since the last capture discards history, so distant frames are never
		// blended.
		if (lastReal != 0 && now - lastReal > 250_000_000L) {
			reset();
		}
		if (pairs >= 2 && generated < factor - 1) {
			if (cfg.fgPacing && shouldPace()) {
				long cycleNs = (long) (cycleMs * 1_000_000.0F);
				// Spreads generated frames across the predicted cycle. With 30 ms and factor 3,
				// generated 0 targets lastReal+10 ms and generated 1 targets +20 ms.
				long target = lastReal + (long) (generated + 1) * cycleNs / factor;
				if (target > now) {
					waitUntil(target, cycleNs);
				}
			}
			try (var state = new State()) {
				// Mode 1 blends the two captures using the flow texture, written straight into
				// main's framebuffer.
				draw(main.field_1476, width, height, 1, (generated + 1.0F) / factor);
				generated++;
				generatedCount++;
				lastPresent = System.nanoTime();
				return true;
			} catch (RuntimeException e) {
				fail(e);
				return false;
			}
		}
		int cap = SolbelioConfig.get().baseFpsCap;
		if (cap > 0 && lastReal != 0) {
			// Holds real frames to at most cap per second. For example, cap 60 waits until 16.67
			// ms after lastReal, but never longer than 100 ms.
			long wait = lastReal + 1_000_000_000L / cap - now;
			if (wait > 0) {
				waitUntil(lastReal + 1_000_000_000L / cap, 100_000_000L);
			}
		}
		// After the last generated frame, the real frame's start is delayed so it ends near one
		// cycle after lastReal. For example, a 30 ms cycle and 8 ms of work start it at 22 ms.
		if (cfg.fgPacing && pairs >= 2 && generated >= factor - 1 && shouldPace()) {
			long cycleNs = (long) (cycleMs * 1_000_000.0F);
			long startAt = lastReal + cycleNs - realWorkNs;
			if (startAt > System.nanoTime()) {
				waitUntil(startAt, cycleNs);
			}
		}
		realStart = System.nanoTime();
		return false;
	}

	public static void capture(class_276 main) {
		if (!enabled() || factor < 2) {
			long now = System.nanoTime();
			// below the minimum real FPS the factor is 1: keep timing the real frames so it can recover
			if (enabled() && lastCapture != 0 && now - lastCapture < 250_000_000L) {
				// Same 0.2 smoothing as the enabled path, skipping gaps of 250 ms or more.
				cycleMs = cycleMs + ((now - lastCapture) / 1_000_000.0F - cycleMs) * 0.2F;
			}
			lastCapture = now;
			reset();
			return;
		}
		// State restores the caller's bindings even when a pass throws.
		try (var state = new State()) {
			ensure(main.field_1482, main.field_1481);
			// The previous newer capture becomes the older one, and the blit then overwrites the
			// now-newer bFbo.
			int temp = aTex;
			aTex = bTex;
			bTex = temp;
			temp = aFbo;
			aFbo = bFbo;
			bFbo = temp;
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.field_1476);
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, bFbo);
			GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
			pairs = Math.min(2, pairs + 1);
			generated = 0;
			long now = System.nanoTime();
			if (realStart != 0) {
				realWorkNs = Math.max(100_000L, Math.min(100_000_000L, now - realStart));
			}
			if (lastReal != 0) {
				float sample = (now - lastReal) / 1_000_000.0F;
				// Samples outside 0–250 ms, such as stalls, are ignored.
				if (sample > 0.0F && sample < 250.0F) {
					cycleMs = cycleMs + (sample - cycleMs) * 0.2F;
				}
			}
			lastPresent = now;
			lastReal = now;

			var client = class_310.method_1551();
			if (client.field_1724 != null) {
				capturedYaw = client.field_1724.method_36454();
				capturedPitch = client.field_1724.method_36455();
			}
			realCount++;
			// The flow pass binds texture 0 on the Flow unit, so flowTex is never sampled while it
			// is the render target. The alpha 0 pass then redraws main from the fresh captures.
			if (pairs == 2) {
				draw(flowFbo, flowWidth, flowHeight, 0, 0.0F);
				draw(main.field_1476, width, height, 1, 0.0F);
			}
			if (now - reportTime > 5_000_000_000L) {
				Solbelio.LOGGER.info(
					"[Solbelio] Classic FG: real={}, generated={}, factor={}, size={}x{}",
					realCount,
					generatedCount,
					factor,
					width,
					height
				);
				reportTime = now;
			}
		} catch (Exception e) {
			fail(e);
		}
	}

	/**
	 * The failed flag keeps enabled() false until reload clears it.
	 */
	private static void fail(Exception e) {
		failed = true;
		reset();
		Solbelio.LOGGER.error("[Solbelio] Classic FG disabled for this session after an error", e);
	}

	/**
	 * The 0.1 ms floor keeps 1000/cycleMs from blowing up.
	 */
	private static boolean shouldPace() {
		return lastReal > 0
			&& cycleMs > 0.1F
			&& 1000.0F / cycleMs <= PACE_MAX_REAL_FPS;
	}

	/**
	 * Returns at once if the deadline has passed or lies beyond maxWait. Otherwise it sleeps in
	 * whole milliseconds while over 2 ms remain and spins after that. For example, 5.5 ms
	 * remaining sleeps 4 ms first.
	 */
	private static void waitUntil(long deadline, long maxWait) {
		long now = System.nanoTime();
		if (deadline <= now || deadline - now > maxWait) {
			return;
		}
		while (now < deadline) {
			long remaining = deadline - now;
			if (remaining > 2_000_000L) {
				try {
					Thread.sleep((remaining - 1_000_000L) / 1_000_000L);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and gives up the wait early.
					Thread.currentThread().interrupt();
					return;
				}
			} else {
				Thread.onSpinWait();
			}
			now = System.nanoTime();
		}
	}

	/**
	 * Builds the program once, then reallocates the three textures and framebuffers only when the
	 * requested size differs.
	 */
	private static void ensure(int w, int h) throws Exception {
		if (program == 0) {
			String fragment;
			try (
				var stream = class_310.method_1551().method_1478()
					.getResourceOrThrow(Solbelio.id("shaders/core/classic_fg.fsh"))
					.method_14482()
			) {
				fragment = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
			}
			// Full-screen triangle from gl_VertexID alone, so the empty VAO needs no buffers. IDs
			// 0, 1 and 2 give uv (0,0), (2,0) and (0,2), which covers the screen.
			int vs = compile(
				GL20.GL_VERTEX_SHADER,
				"#version 150\nout vec2 uv;\nvoid main(){vec2 p=vec2((gl_VertexID<<1)&2,gl_VertexID&2);uv=p;gl_Position=vec4(p*2.-1.,0.,1.);}"
			);
			int fs;
			// On a fragment compile error the already-built vertex shader is freed before
			// rethrowing.
			try {
				fs = compile(GL20.GL_FRAGMENT_SHADER, fragment);
			} catch (RuntimeException e) {
				GL20.glDeleteShader(vs);
				throw e;
			}
			int linked = GL20.glCreateProgram();
			GL20.glAttachShader(linked, vs);
			GL20.glAttachShader(linked, fs);
			GL20.glLinkProgram(linked);
			// Shaders can be deleted once linked; the program keeps what it needs.
			GL20.glDeleteShader(vs);
			GL20.glDeleteShader(fs);
			if (GL20.glGetProgrami(linked, GL20.GL_LINK_STATUS) == 0) {
				String log = GL20.glGetProgramInfoLog(linked);
				GL20.glDeleteProgram(linked);
				throw new IllegalStateException(log);
			}
			program = linked;
			if (vao == 0) {
				vao = GL30.glGenVertexArrays();
			}
		}
		if (width == w && height == h && aTex != 0) {
			return;
		}
		for (int t : new int[]{aTex, bTex, flowTex}) {
			if (t != 0) {
				GL11.glDeleteTextures(t);
			}
		}
		for (int f : new int[]{aFbo, bFbo, flowFbo}) {
			if (f != 0) {
				GL30.glDeleteFramebuffers(f);
			}
		}
		width = w;
		height = h;
		// New textures are empty, so both captures must be taken again before interpolating.
		pairs = 0;
		aTex = texture(w, h);
		bTex = texture(w, h);
		// Never below 1 pixel, even for tiny sizes.
		flowWidth = Math.max(1, w / Math.max(1, flowDiv));
		flowHeight = Math.max(1, h / Math.max(1, flowDiv));
		// A float format lets the flow pass store values outside 0–1.
		flowTex = texture(flowWidth, flowHeight, GL30.GL_RGBA16F);
		aFbo = framebuffer(aTex);
		bFbo = framebuffer(bTex);
		flowFbo = framebuffer(flowTex);
	}

	private static int compile(int type, String source) {
		int shader = GL20.glCreateShader(type);
		GL20.glShaderSource(shader, source);
		GL20.glCompileShader(shader);
		if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
			String log = GL20.glGetShaderInfoLog(shader);
			GL20.glDeleteShader(shader);
			throw new IllegalStateException(log);
		}
		return shader;
	}

	private static int texture(int w, int h) {
		return texture(w, h, GL30.GL_RGBA8);
	}

	/**
	 * Allocates storage with no initial data (pointer 0), linear filtering and edge clamping,
	 * leaving the texture bound on unit 0.
	 */
	private static int texture(int w, int h, int format) {
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		int t = GL11.glGenTextures();
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, t);
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, format, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_EDGE);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_EDGE);
		return t;
	}

	/**
	 * Leaves the new framebuffer bound; callers run inside State, which restores the previous
	 * binding.
	 */
	private static int framebuffer(int tex) {
		int f = GL30.glGenFramebuffers();
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, f);
		GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, tex, 0);
		if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
			throw new IllegalStateException("Incomplete FG framebuffer");
		}
		return f;
	}

	/**
	 * Sets fixed blend, depth, cull and scissor state, binds aTex, bTex and flow to units 0–2,
	 * uploads the uniforms and draws three vertices.
	 */
	private static void draw(int target, int w, int h, int mode, float alpha) {
		GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target);
		GL11.glViewport(0, 0, w, h);
		GL11.glDisable(GL11.GL_BLEND);
		GL11.glDisable(GL11.GL_DEPTH_TEST);
		GL11.glDisable(GL11.GL_CULL_FACE);
		GL11.glDisable(GL11.GL_SCISSOR_TEST);
		GL11.glColorMask(true, true, true, true);
		GL20.glUseProgram(program);
		GL30.glBindVertexArray(vao);
		int[] textures = {aTex, bTex, mode == 0 ? 0 : flowTex};
		String[] names = {"ColorA", "ColorB", "Flow"};
		for (int i = 0; i < 3; i++) {
			GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[i]);
			GL20.glUniform1i(GL20.glGetUniformLocation(program, names[i]), i);
		}
		// Always the full capture size, even in the reduced-size flow pass.
		GL20.glUniform2f(GL20.glGetUniformLocation(program, "Size"), width, height);
		GL20.glUniform1i(GL20.glGetUniformLocation(program, "Mode"), mode);
		var cfg = SolbelioConfig.get();
		GL20.glUniform1i(GL20.glGetUniformLocation(program, "Engine"), engine);
		GL20.glUniform1i(GL20.glGetUniformLocation(program, "ReprojectQuality"), cfg.reprojectQuality.ordinal());
		float liveX = 0.0F;
		float liveY = 0.0F;
		var mc = class_310.method_1551();
		if (mc.field_1724 != null && engine == SolbelioConfig.FgEngine.REPROJECTION.ordinal()) {
			// Wrapping makes a turn from 359 to 1 read as 2 degrees rather than -358.
			float yawDelta = wrapDegrees(mc.field_1724.method_36454() - capturedYaw);
			float pitchDelta = mc.field_1724.method_36455() - capturedPitch;
			// Angle delta divided by 70 degrees and halved. For example, a 7 degree yaw change
			// gives 0.05.
			liveX = (float) Math.toRadians(yawDelta) / (float) Math.toRadians(70.0) * 0.5F;
			liveY = (float) Math.toRadians(pitchDelta) / (float) Math.toRadians(70.0) * 0.5F;
		}
		GL20.glUniform2f(GL20.glGetUniformLocation(program, "LiveOffset"), liveX, liveY);
		GL20.glUniform4f(
			GL20.glGetUniformLocation(program, "Controls"),
			cfg.fgArtifactGuard,
			cfg.fgEdgeFill ? 1.0F : 0.0F,
			cfg.fgDenoise ? cfg.fgDenoiseStrength : 0.0F,
			cfg.fgClarity ? cfg.fgClarityStrength : 0.0F
		);
		GL20.glUniform2f(
			GL20.glGetUniformLocation(program, "Flags"),
			cfg.fgQuickTurnGuard ? 1.0F : 0.0F,
			cfg.frameWarp ? 1.0F : 0.0F
		);
		GL20.glUniform1f(GL20.glGetUniformLocation(program, "Alpha"), alpha);
		GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
	}

	private static float wrapDegrees(float degrees) {
		// Maps the angle into [-180, 180).
		float wrapped = degrees % 360.0F;
		if (wrapped >= 180.0F) {
			wrapped -= 360.0F;
		}
		if (wrapped < -180.0F) {
			wrapped += 360.0F;
		}
		return wrapped;
	}

	/** Saves the GL state touched by the frame generation passes and restores it on close. */
	@Environment(EnvType.CLIENT)
	private static final class State implements AutoCloseable {
		final int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
		final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
		final int shader = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		final int array = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
		final int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		final int[] viewport = new int[4];
		final int[] textures = new int[3];
		final ByteBuffer mask = BufferUtils.createByteBuffer(4);
		final int[] caps = {GL11.GL_BLEND, GL11.GL_DEPTH_TEST, GL11.GL_CULL_FACE, GL11.GL_SCISSOR_TEST};
		final boolean[] enabled = new boolean[4];

		/**
		 * Also saves the 2D texture bound on units 0–2, which draw rebinds, then restores the
		 * active unit it switched away from.
		 */
		State() {
			GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
			GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
			for (int i = 0; i < caps.length; i++) {
				enabled[i] = GL11.glIsEnabled(caps[i]);
			}
			for (int i = 0; i < textures.length; i++) {
				GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
				textures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
			}
			GL13.glActiveTexture(active);
		}

		@Override
		public void close() {
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
			GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
			GL20.glUseProgram(shader);
			GL30.glBindVertexArray(array);
			for (int i = 0; i < textures.length; i++) {
				GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
				GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[i]);
			}
			GL13.glActiveTexture(active);
			for (int i = 0; i < caps.length; i++) {
				if (enabled[i]) {
					GL11.glEnable(caps[i]);
				} else {
					GL11.glDisable(caps[i]);
				}
			}
			GL11.glColorMask(mask.get(0) != 0, mask.get(1) != 0, mask.get(2) != 0, mask.get(3) != 0);
		}
	}
}
