/* Stand-in for Fabric API's SimpleSynchronousResourceReloadListener (not the real class). */
package net.fabricmc.fabric.api.resource;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** A reload listener run on every resource reload. */
public interface SimpleSynchronousResourceReloadListener {
    Identifier getFabricId();

    void onResourceManagerReload(ResourceManager manager);
}
