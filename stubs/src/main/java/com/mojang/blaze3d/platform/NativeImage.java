/* Stand-in for Minecraft's blaze3d NativeImage (not the real class): a PNG decoded into ARGB pixels held on the Java heap. */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** An image of ARGB pixels ({@code 0xAARRGGBB}). */
public class NativeImage {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private final int width;
    private final int height;
    private final int[] pixels;

    private NativeImage(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /** Decodes a PNG. @throws IOException when the bytes are not a readable PNG */
    public static NativeImage read(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length < PNG_SIGNATURE.length
                || !Arrays.equals(bytes, 0, PNG_SIGNATURE.length, PNG_SIGNATURE, 0, PNG_SIGNATURE.length)) {
            throw new IOException("Bad PNG signature");
        }
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (RuntimeException e) {
            throw new IOException("Could not decode PNG: " + e, e);
        }
        if (img == null) throw new IOException("Could not decode PNG");
        int w = img.getWidth();
        int h = img.getHeight();
        return new NativeImage(w, h, img.getRGB(0, 0, w, h, null, 0, w));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The pixel at (x, y) as {@code 0xAARRGGBB}. */
    public int getPixel(int x, int y) {
        return pixels[index(x, y)];
    }

    /** Sets the pixel at (x, y) to {@code argb}. */
    public void setPixel(int x, int y, int argb) {
        pixels[index(x, y)] = argb;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return y * width + x;
    }
}
