package com.solbelio.client.render;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Camera-motion tracker.
 *
 * <p>Keeps the current and previous view-projection matrices and camera
 * positions, and computes a per-frame motion magnitude estimate.
 *
 * <p>{@link #capture} is invoked once per frame; the getters read the most
 * recent capture. The matrices map relative-to-camera world space to clip
 * space.
 */
public final class SolbelioFrameHistory {
    private SolbelioFrameHistory() {}

    /** Three NDC sample coordinates per axis (center + 2 corners-ish). */
    private static final float[] SAMPLE_NDC = { -0.7f, 0f, 0.7f };

    /** Reference NDC depth for motion sampling (mid-frustum). */
    private static final float PROBE_NDC_Z = 0.5f;

    /** Current and previous view-projection matrices. */
    private static final Matrix4f curVP  = new Matrix4f();
    private static final Matrix4f prevVP = new Matrix4f();

    /** Camera world position at capture time (cur), previous capture (prev). */
    private static double curX, curY, curZ;
    private static double prevX, prevY, prevZ;

    private static boolean hasCurrent = false;
    private static boolean hasPrev    = false;

    private static int width, height;

    /**
     * Most recent estimate of camera motion in pixels — average
     * screen-space displacement of a 3x3 grid of NDC sample points between
     * prev and cur camera matrices. Zero when there is no previous capture.
     */
    private static float lastMotionPixels = 0f;

    /**
     * Capture the current frame's pose. Call once per frame after the
     * projection + view matrices are settled.
     */
    public static void capture(Matrix4f viewRotProj, double camX, double camY,
                                double camZ, int w, int h) {
        // The first capture after start or reset() only fills the current slot, so hasPrev stays
        // false and the motion estimate stays zero until a second capture.
        if (hasCurrent) {
            prevVP.set(curVP);
            prevX = curX; prevY = curY; prevZ = curZ;
            hasPrev = true;
        }
        curVP.set(viewRotProj);
        curX = camX; curY = camY; curZ = camZ;
        hasCurrent = true;
        width = w; height = h;
        lastMotionPixels = estimateMotionPixels();
    }

    /** Drop all history. */
    public static void reset() {
        // Stored matrices and positions are left as they are; with hasCurrent false, the next
        // capture will not move them into the previous slot.
        hasCurrent = false;
        hasPrev    = false;
        lastMotionPixels = 0f;
    }

    public static boolean hasHistory() {
        return hasPrev;
    }

    /** Last computed motion magnitude in pixels. */
    public static float lastMotionPixels() {
        return lastMotionPixels;
    }

    /**
     * These return the live instances, which the next capture() overwrites in place.
     */
    public static Matrix4f currentViewProj()  { return curVP; }
    public static Matrix4f previousViewProj() { return prevVP; }

    /** cur camera pos - prev camera pos. */
    public static void cameraDelta(float[] out) {
        out[0] = (float)(curX - prevX);
        out[1] = (float)(curY - prevY);
        out[2] = (float)(curZ - prevZ);
    }

    /**
     * Estimate the screen-space motion magnitude (in pixels) between the
     * previous and current captures by unprojecting a fixed grid of NDC
     * samples through the current inverse and reprojecting them with the
     * previous matrix.
     */
    private static float estimateMotionPixels() {
        if (!hasPrev) return 0f;

        Matrix4f invCur = new Matrix4f(curVP);
        // A singular matrix cannot be unprojected, so motion is reported as zero instead.
        if (invCur.determinant() == 0f) return 0f;
        invCur.invert();

        // Both matrices are relative to their own camera. A point p relative to the current camera
        // is at p + (cur - prev) relative to the previous one. Example: the camera moved +1 in x,
        // so rel (0,0,-5) becomes (1,0,-5).
        float dx = (float)(curX - prevX);
        float dy = (float)(curY - prevY);
        float dz = (float)(curZ - prevZ);

        float total = 0f;
        int count = 0;
        for (float ny : SAMPLE_NDC) {
            for (float nx : SAMPLE_NDC) {
                Vector4f clipCur = new Vector4f(nx, ny, PROBE_NDC_Z, 1f);
                Vector4f rel = invCur.transform(clipCur);
                if (rel.w == 0f) continue;
                float px = rel.x / rel.w;
                float py = rel.y / rel.w;
                float pz = rel.z / rel.w;
                Vector4f clipPrev = prevVP.transform(new Vector4f(
                    px + dx, py + dy, pz + dz, 1f));
                // Points at or behind the previous camera would project mirrored, so they are
                // skipped.
                if (clipPrev.w <= 0f) continue;
                float prevNdcX = clipPrev.x / clipPrev.w;
                float prevNdcY = clipPrev.y / clipPrev.w;
                // NDC spans 2 units across the screen. An NDC shift of 0.1 at width 1920 is 96
                // pixels.
                float du = (prevNdcX - nx) * 0.5f * width;
                float dv = (prevNdcY - ny) * 0.5f * height;
                total += (float) Math.sqrt(du * du + dv * dv);
                count++;
            }
        }
        // If every sample was skipped, the result is zero.
        return count > 0 ? total / count : 0f;
    }
}
