/*
 * Appends Solbelio's controls to the vanilla video settings list after addOptions has built the
 * vanilla rows. Every widget comes from a SolbelioOptions factory that is given the SolbelioConfig
 * fetched once per call. Rows are added in a fixed order, mostly two per row, with frame
 * generation on its own full-width row.
 */
package com.solbelio.client.mixin;

import com.solbelio.client.gui.SolbelioOptions;
import com.solbelio.config.SolbelioConfig;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the Solbelio settings section to the vanilla Video Settings screen.
 */
@Mixin(VideoSettingsScreen.class)
public abstract class VideoSettingsScreenMixin extends OptionsSubScreen {

	/**
	 * Only satisfies the OptionsSubScreen superclass constructor so the mixin class compiles; it
	 * forwards the same three arguments.
	 */
	private VideoSettingsScreenMixin(Screen lastScreen, Options options, Component title) {
		super(lastScreen, options, title);
	}

	/**
	 * TAIL places the Solbelio section after every row vanilla addOptions has already added.
	 */
	@Inject(method = "addOptions", at = @At("TAIL"))
	private void solbelio$addOptions(CallbackInfo ci) {
		// The list field is inherited; if it has not been created there is nowhere to add rows, so
		// the whole section is skipped.
		if (this.list == null) {
			return;
		}
		// One config object is passed to every factory below, so all widgets in this section are
		// built against the same instance.
		SolbelioConfig cfg = SolbelioConfig.get();
		// The header comes first; each addSmall call then lays out its options side by side, and
		// call order is on-screen order.
		this.list.addHeader(SolbelioOptions.HEADER);
		this.list.addSmall(
			SolbelioOptions.enabled(cfg),
			SolbelioOptions.performanceMode(cfg)
		);
		this.list.addSmall(
			SolbelioOptions.overlay(cfg),
			SolbelioOptions.lowFpsRescue(cfg)
		);
		this.list.addSmall(
			SolbelioOptions.upscaler(cfg),
			SolbelioOptions.quality(cfg)
		);
		this.list.addSmall(
			SolbelioOptions.sharpness(cfg),
			SolbelioOptions.targetFps(cfg)
		);
		this.list.addSmall(
			SolbelioOptions.motionAdaptive(cfg),
			SolbelioOptions.staticRefine(cfg)
		);
		this.list.addSmall(
			SolbelioOptions.overlayDetailed(cfg),
			SolbelioOptions.historyStrength(cfg)
		);
		this.list.addSmall(
			SolbelioOptions.ghostReduction(cfg),
			SolbelioOptions.rayReconDenoise(cfg)
		);
		this.list.addSmall(
			SolbelioOptions.fxaa(cfg),
			SolbelioOptions.outputSharpen(cfg)
		);
		this.list.addSmall(
			SolbelioOptions.outputSharpenStrength(cfg),
			SolbelioOptions.vibrance(cfg)
		);
		this.list.addSmall(
			SolbelioOptions.vibranceStrength(cfg),
			SolbelioOptions.motionSharpen(cfg)
		);
		this.list.addSmall(
			SolbelioOptions.motionSharpenStrength(cfg),
			SolbelioOptions.reprojection(cfg)
		);
		this.list.addSmall(
			SolbelioOptions.entityMvec(cfg),
			SolbelioOptions.handMvec(cfg)
		);
		this.list.addSmall(
			SolbelioOptions.framePacing(cfg),
			SolbelioOptions.motionSharpenCamera(cfg)
		);
		this.list.addSmall(
			SolbelioOptions.bfi(cfg),
			SolbelioOptions.bfiStrength(cfg)
		);
		// addBig gives frame generation a full-width row, setting it apart from the paired
		// frame-generation sub-options that follow.
		this.list.addBig(SolbelioOptions.frameGeneration(cfg));
		this.list.addSmall(
			SolbelioOptions.fgEngine(cfg),
			SolbelioOptions.reprojectQuality(cfg)
		);
		this.list.addSmall(
			SolbelioOptions.frameWarp(cfg),
			SolbelioOptions.lowLatency(cfg)
		);
		this.list.addSmall(
			SolbelioOptions.fgMotionResolution(cfg),
			SolbelioOptions.fgQuickTurnGuard(cfg)
		);
		this.list.addSmall(
			SolbelioOptions.fgArtifactGuard(cfg),
			SolbelioOptions.fgEdgeFill(cfg)
		);
		this.list.addSmall(
			SolbelioOptions.fgDenoise(cfg),
			SolbelioOptions.fgDenoiseStrength(cfg)
		);
		this.list.addSmall(
			SolbelioOptions.fgClarity(cfg),
			SolbelioOptions.fgClarityStrength(cfg)
		);
		// Given a single option, this last row holds only one widget.
		this.list.addSmall(
			SolbelioOptions.fgRealisticLatency(cfg)
		);
	}
}
