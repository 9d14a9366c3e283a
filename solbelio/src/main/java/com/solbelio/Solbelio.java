package com.solbelio;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Common ({@code main}) entrypoint: mod id, logger and the sound registration. */
public class Solbelio implements ModInitializer {
    public static final String MOD_ID = "solbelio";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** {@code solbelio:<path>}. */
    public static Identifier id(String path) {
        // For example, id("overlay") gives solbelio:overlay.
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        // Sounds register in the common entrypoint, which runs before any client entrypoint.
        SolbelioSounds.register();
    }
}
