/* Stand-in for Fabric API's HudElementRegistry (not the real class). */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** HUD layers in draw order; the stand-in GameRenderer draws them after the level. */
public final class HudElementRegistry {
    private HudElementRegistry() {}

    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    public static void addLast(Identifier id, HudElement element) {
        ELEMENTS.remove(id);
        ELEMENTS.put(id, element);
    }

    public static Map<Identifier, HudElement> elements() { return ELEMENTS; }
}
