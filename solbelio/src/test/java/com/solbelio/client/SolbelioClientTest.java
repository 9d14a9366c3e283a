/*
 * Starts the mod once in a fresh temporary game directory, then inspects what the entrypoints left
 * in the host. It checks the config file, the exact set of key mappings, the HUD element, the
 * number of end-of-tick listeners, the single client resource reload listener and both sound
 * events.
 */
package com.solbelio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.solbelio.TestHost;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: what the entrypoints (preLaunch, main, client in fabric.mod.json order) register with the host. */
class SolbelioClientTest {
    @TempDir static Path gameDir;

    @Test
    void entrypointsRegisterKeysHudTickHandlersReloadListenerAndSounds() {
        TestHost.start(gameDir);
        // The temporary directory starts empty, so the file can only have come from start-up.
        assertTrue(Files.isRegularFile(gameDir.resolve("config/solbelio.json")), "config loaded (and written) at start");
        // GLFW key codes: F6 = 295, F8 = 297, F9 = 298.
        Map<String, Integer> keys = KeyMappingHelper.mappings().stream()
                .collect(Collectors.toMap(KeyMapping::getName, KeyMapping::getKey));
        // Map equality means these three mappings are the only ones registered, each with its name
        // and code; a duplicate name would make `toMap` throw.
        assertEquals(Map.of("key.solbelio.toggle", 295, "key.solbelio.overlay", 297, "key.solbelio.settings", 298), keys);
        // The message on failure lists every registered HUD element.
        assertTrue(HudElementRegistry.elements().containsKey(id("solbelio:overlay")), HudElementRegistry.elements()::toString);
        // Keybinds, benchmark, first-join self-heal, world-change reset.
        assertEquals(4, ClientTickEvents.END_CLIENT_TICK.listenerCount());
        // List equality requires exactly one client resource reload listener, with this id.
        assertEquals(List.of(id("solbelio:upscalers")), ResourceManagerHelper.get(PackType.CLIENT_RESOURCES)
                .listeners().stream().map(SimpleSynchronousResourceReloadListener::getFabricId).toList());
        assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(id("solbelio:switch_native")));
        assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(id("solbelio:switch_upscale")));
    }

    /**
     * Parses a "namespace:path" string.
     */
    private static Identifier id(String s) {
        return Identifier.parse(s);
    }
}
