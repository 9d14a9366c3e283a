package com.solbelio.client;

import com.solbelio.Solbelio;
import com.solbelio.client.dlss.SolbelioVulkanBootstrap;
import com.solbelio.config.SolbelioConfig;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

/**
 * Fabric {@code pre_launch} entrypoint that arms the DLSS Frame Generation
 * Vulkan bootstrap when opted in via {@code -Dsolbelio.dlssg} or the config.
 */
public final class SolbelioPreLaunch implements PreLaunchEntrypoint {

    @Override
    public void onPreLaunch() {
        // The system property wins; when it is set, the config is not read at all.
        boolean optIn = Boolean.getBoolean("solbelio.dlssg");
        if (!optIn) {
            try {
                // Any failure to read the config this early means not opted in, so a broken config
                // can never stop the launch.
                optIn = SolbelioConfig.get().dlssgVulkan;
            } catch (Throwable ignored) {
                // config unavailable this early; treat as not opted in
            }
        }
        if (!optIn) return;

        Solbelio.LOGGER.info("[Solbelio] preLaunch: arming Streamline for DLSS Frame Generation before Vulkan is created.");
        // Has to run here, before the Vulkan instance exists.
        SolbelioVulkanBootstrap.tryInstall(true);
    }
}
