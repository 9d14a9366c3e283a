/*
 * Client entry point: logs the loaded config, registers key bindings, starts the support-info
 * fetch and adds the HUD element last. It then hooks three end-of-tick handlers and a
 * resource-reload listener. The tick handlers run in registration order: benchmark, first-join
 * fix, then a level watcher. The watcher resets the renderer, frame history and entity motion
 * whenever the ClientLevel instance differs from the last one seen.
 */
package com.solbelio.client;

import com.solbelio.Solbelio;
import com.solbelio.client.hud.SolbelioHud;
import com.solbelio.client.render.SolbelioEntityMotion;
import com.solbelio.client.render.SolbelioFrameHistory;
import com.solbelio.client.render.SolbelioRenderer;
import com.solbelio.client.upscaler.SolbelioUpscalerRegistry;
import com.solbelio.config.SolbelioConfig;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

public class SolbelioClient implements ClientModInitializer {
    /**
     * Last ClientLevel seen by the tick watcher. It starts as null, so no reset fires before a
     * level exists, and leaving a world for null also counts as a change.
     */
    private static ClientLevel lastLevel;

    @Override
    public void onInitializeClient() {
        SolbelioConfig config = SolbelioConfig.get();
        Solbelio.LOGGER.info("[Solbelio] Loaded config: enabled={}, mode={}, quality={}, scale={}, frameGen={}",
                config.enabled, config.mode, config.quality, config.effectiveRenderScale(), config.fgFactor);
        Solbelio.LOGGER.info("[Solbelio] This version supports: {}", SolbelioConfig.capabilitySummary());

        Keybinds.register();
        SolbelioSupport.fetchAsync();

        // HUD overlay - added after the other HUD elements; independently toggleable.
        HudElementRegistry.addLast(Solbelio.id("overlay"), new SolbelioHud());

        // First-run auto-benchmark and the first-join self-heal.
        ClientTickEvents.END_CLIENT_TICK.register(SolbelioBenchmark::tick);
        ClientTickEvents.END_CLIENT_TICK.register(SolbelioFirstJoinFix::tick);

        // Any change of ClientLevel (world join or dimension change) makes
        // everything upscaler-related stale.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Compares instances, not contents, so a new level object after a dimension change
            // triggers the reset even on the same server.
            if (client.level != lastLevel) {
                lastLevel = client.level;
                SolbelioRenderer.requestReset();
                SolbelioFrameHistory.reset();
                SolbelioEntityMotion.reset();
            }
        });

        // Reload the upscaler registry on resource reload (F3+T).
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(
                new SimpleSynchronousResourceReloadListener() {
                    @Override public Identifier getFabricId() { return Solbelio.id("upscalers"); }
                    @Override public void onResourceManagerReload(ResourceManager manager) {
                        // The listener is synchronous, so the registry is rebuilt during the
                        // reload itself; getFabricId gives the identifier Fabric uses for this
                        // listener.
                        SolbelioUpscalerRegistry.reload();
                    }
                });
    }
}
