package com.solbelio;

import java.nio.file.Path;

import com.solbelio.config.SolbelioConfig;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.minecraft.client.Minecraft;

/** Starts the mod as the host does: entrypoints in fabric.mod.json order, then the first resource reload. */
public final class TestHost {
    private TestHost() {}

    public static Minecraft start(Path gameDir) {
        // Set before the loader and entrypoints run, so their game directory is the given path.
        System.setProperty("fabric.gameDir", gameDir.toString());
        FabricLoader loader = FabricLoader.getInstance();
        loader.getEntrypoints("preLaunch", PreLaunchEntrypoint.class).forEach(PreLaunchEntrypoint::onPreLaunch);
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        // Client initializers run only after the Minecraft instance exists.
        Minecraft mc = new Minecraft(1920, 1080);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        mc.reloadResources();
        return mc;
    }

    /** Starts an already benchmarked install and joins a world, past the first-join self-heal. */
    public static Minecraft startInWorld(Path gameDir) {
        Minecraft mc = start(gameDir);
        // Marked before joining, so the join is treated as an already benchmarked install.
        SolbelioConfig.get().benchmarked = true;
        mc.joinWorld();
        // Forty rounds carry the run past the first-join self-heal.
        run(mc, 40);
        return mc;
    }

    /** {@code n} rounds of one tick and one frame. */
    public static void run(Minecraft mc, int n) {
        for (int i = 0; i < n; i++) {
            // Each round ticks first, then renders one frame.
            mc.tick();
            mc.renderFrame(true);
        }
    }
}
