/* Stand-in for Minecraft's DynamicTexture (not the real class): keeps the image it was given. */
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final String label;
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label.get();
        this.pixels = pixels;
    }

    public String getLabel() { return label; }

    public NativeImage getPixels() { return pixels; }
}
