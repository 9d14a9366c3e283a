/* Stand-in for Fabric API's ResourceManagerHelper (not the real class). */
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

/** Reload listeners per pack type; the stand-in Minecraft runs them on each resource reload. */
public final class ResourceManagerHelper {
    private static final Map<PackType, ResourceManagerHelper> HELPERS = new EnumMap<>(PackType.class);

    private final List<SimpleSynchronousResourceReloadListener> listeners = new ArrayList<>();

    public static ResourceManagerHelper get(PackType type) {
        return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
    }

    public void registerReloadListener(SimpleSynchronousResourceReloadListener listener) {
        listeners.add(listener);
    }

    public List<SimpleSynchronousResourceReloadListener> listeners() { return listeners; }

    /** Runs every listener, in registration order. */
    public void reload(ResourceManager manager) {
        for (SimpleSynchronousResourceReloadListener l : listeners) l.onResourceManagerReload(manager);
    }
}
