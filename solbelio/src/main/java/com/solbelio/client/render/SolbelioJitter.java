package com.solbelio.client.render;

/**
 * Sub-pixel jitter sequence for TAA input. Returns the current frame's
 * (jx, jy) offset in units of low-res pixels, in the range [-0.5, +0.5).
 *
 * <p>Sequence is Halton(2, 3) which gives low-discrepancy spread over
 * a 2D subpixel grid, cycled over 16 frames.
 */
public final class SolbelioJitter {
    private SolbelioJitter() {}

    private static final int SEQUENCE = 16;
    private static float jitterX = 0f;
    private static float jitterY = 0f;
    private static int index = 0;
    private static int lowW = 1, lowH = 1;

    private static float halton(int i, int base) {
        float f = 1f, r = 0f;
        while (i > 0) {
            f /= base;
            r += f * (i % base);
            i /= base;
        }
        return r;
    }

    public static void advance(int lowResW, int lowResH) {
        // Clamping to 1 keeps clipX/clipY from dividing by zero.
        lowW = Math.max(1, lowResW); lowH = Math.max(1, lowResH);
        // The index cycles 1..16 and never 0, since Halton(0) would pin the jitter to (-0.5,
        // -0.5). At index 1 the jitter is (0, -0.1667).
        index = (index % SEQUENCE) + 1;
        jitterX = halton(index, 2) - 0.5f;
        jitterY = halton(index, 3) - 0.5f;
    }

    public static void reset() {
        index = 0;
        jitterX = 0f; jitterY = 0f;
    }

    public static float clipX() {
        // This converts pixels to clip units, where 2 units span lowW. For example, 0.25 px at
        // width 960 gives 0.5/960.
        return (2.0f * jitterX) / lowW;
    }

    public static float clipY() {
        return (2.0f * jitterY) / lowH;
    }

    public static float pixelX() { return jitterX; }
    public static float pixelY() { return jitterY; }
}
