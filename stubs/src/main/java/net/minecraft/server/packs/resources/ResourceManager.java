/* Stand-in for Minecraft's ResourceManager (not the real class): handed to reload listeners. */
package net.minecraft.server.packs.resources;

public class ResourceManager {
}
