package com.solbelio.client.render;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Captures the world-space motion of moving entities across a frame.
 *
 * <p>All game-state reads ({@code getX}, {@code entitiesForRendering},
 * bounding boxes) happen in {@link #capture}, recorded as plain
 * primitives. Other code only reads the resulting list.
 * All per-frame capture records are preallocated.
 *
 * <p>Each record carries the world-space motion delta, the entity's
 * projected screen-space bounding box (AABB with 8 corners), and
 * its normalized-depth range.
 */
public final class SolbelioEntityMotion {

    /**
     * Never instantiated; all state is static and shared.
     */
    private SolbelioEntityMotion() {}

    /** One entity's motion, recorded during the frame. */
    public static final class Rec {
        /**
         * Sign is previous minus current, so the vector points from the current position back to
         * where the entity was.
         */
        public float dx;          // world-space delta this frame (prev - cur)
        public float dy;
        public float dz;
        /**
         * Derived as ndc * 0.5 + 0.5 and clamped to the screen, so the bounds always lie in 0..1
         * with min < max.
         */
        public float uvMinX;      // screen-space bbox, 0..1
        public float uvMinY;
        public float uvMaxX;
        public float uvMaxY;
        /**
         * NDC z of the projected corners, widened by Z_PAD on each side.
         */
        public float zMin;        // normalized depth range, min
        public float zMax;        // ... and max
    }

    /**
     * Cap on records per capture. Movers past the cap are skipped, but their positions are still
     * tracked for the next frame.
     */
    public static final int MAX_ENTITIES = 32;
    /**
     * In blocks. Compared squared, so an entity must move at least 0.001 blocks between captures
     * to be recorded.
     */
    private static final double MOVE_EPS = 1.0e-3;
    /** Normalized-depth padding so compare tolerates precision wobble. */
    private static final float Z_PAD = 3.0e-3f;

    /**
     * Keyed by entity id. prevPos holds the last capture's positions, and nextPos collects this
     * capture's positions.
     */
    private static final Map<Integer, double[]> prevPos = new HashMap<>();
    private static final Map<Integer, double[]> nextPos = new HashMap<>();
    /**
     * Holds references into pool, so the next capture overwrites these values; readers must not
     * keep a Rec across captures.
     */
    private static final List<Rec> recs = new ArrayList<>();
    /** Preallocated capture records. */
    private static final Rec[] pool = new Rec[MAX_ENTITIES];

    static {
        for (int i = 0; i < pool.length; i++) pool[i] = new Rec();
    }

    /**
     * Last capture's records. The list is only mutated inside
     * {@link #capture} and {@link #reset}.
     */
    public static List<Rec> recs() {
        return recs;
    }

    /** Drops all tracked positions and records. */
    public static void reset() {
        prevPos.clear();
        nextPos.clear();
        recs.clear();
    }

    /**
     * Diffs this frame's entity positions against the last capture and
     * projects the movers. {@code curVP} maps relative-to-camera world
     * space to NDC; {@code camX/Y/Z} is the camera position.
     */
    public static void capture(Matrix4f curVP, double camX, double camY, double camZ,
                               float partialTick) {
        // Both are cleared first, so an early return leaves no records from the previous frame.
        recs.clear();
        nextPos.clear();

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Without a level, prevPos is cleared as well, so the first capture in a new level records
        // no motion.
        if (level == null) {
            prevPos.clear();
            return;
        }

        Vector4f clip = new Vector4f();
        var cam = mc.getCameraEntity();
        for (Entity e : level.entitiesForRendering()) {
            if (e == null || !e.isAlive()) continue;
            int id = e.getId();

            // Position at the partial tick, so the delta is measured between interpolated render
            // positions rather than tick positions.
            Vec3 at = e.getPosition(partialTick);
            double cx = at.x;
            double cy = at.y;
            double cz = at.z;
            // Stored before any skip below, so the camera entity and movers over the cap still
            // have a previous position next frame.
            nextPos.put(id, new double[] { cx, cy, cz });

            // The camera entity is tracked but never recorded.
            if (e == cam) continue;

            double[] prev = prevPos.get(id);
            // An entity first seen in this capture has no delta yet.
            if (prev == null) continue;
            double ddx = prev[0] - cx;
            double ddy = prev[1] - cy;
            double ddz = prev[2] - cz;
            double moveSq = ddx * ddx + ddy * ddy + ddz * ddz;
            if (moveSq < MOVE_EPS * MOVE_EPS) continue;
            // Checked after nextPos.put, so once the cap is reached, later entities are still
            // tracked but not recorded.
            if (recs.size() >= MAX_ENTITIES) continue;

            // Project all 8 bounding-box corners. AABB is in world space;
            // the clip matrix expects camera-relative coords.
            AABB box = e.getBoundingBox();
            float uMinX = 1.0e9f, uMinY = 1.0e9f, uMaxX = -1.0e9f, uMaxY = -1.0e9f;
            float zMin = 1.0e9f, zMax = -1.0e9f;
            boolean any = false;
            // Bit 0 selects X, bit 1 selects Y and bit 2 selects Z. For example, corner 5 is
            // (maxX, minY, maxZ).
            for (int corner = 0; corner < 8; corner++) {
                double wx = (corner & 1) == 0 ? box.minX : box.maxX;
                double wy = (corner & 2) == 0 ? box.minY : box.maxY;
                double wz = (corner & 4) == 0 ? box.minZ : box.maxZ;
                // The camera is subtracted in double before the cast to float, which keeps
                // precision far from the world origin.
                clip.set((float) (wx - camX), (float) (wy - camY),
                    (float) (wz - camZ), 1.0f);
                curVP.transform(clip);
                // Corners at or behind the eye are skipped, so the box comes from the remaining
                // corners only.
                if (clip.w <= 1.0e-6f) continue; // at/behind eye
                float ndcX = clip.x / clip.w;
                float ndcY = clip.y / clip.w;
                float ndcZ = clip.z / clip.w;
                // Maps NDC -1..1 to 0..1. For example, ndcX = -0.5 gives u = 0.25.
                float u = ndcX * 0.5f + 0.5f;
                float v = ndcY * 0.5f + 0.5f;
                uMinX = Math.min(uMinX, u); uMaxX = Math.max(uMaxX, u);
                uMinY = Math.min(uMinY, v); uMaxY = Math.max(uMaxY, v);
                zMin = Math.min(zMin, ndcZ); zMax = Math.max(zMax, ndcZ);
                any = true;
            }
            if (!any) continue; // fully behind the camera

            // Clamp to the screen.
            uMinX = Math.max(0f, uMinX); uMinY = Math.max(0f, uMinY);
            uMaxX = Math.min(1f, uMaxX); uMaxY = Math.min(1f, uMaxY);
            // An empty box after clamping means the entity is off screen.
            if (uMaxX <= uMinX || uMaxY <= uMinY) continue;

            // The pool index equals recs.size(), which the check above keeps below MAX_ENTITIES.
            Rec r = pool[recs.size()];
            r.dx = (float) ddx;
            r.dy = (float) ddy;
            r.dz = (float) ddz;
            r.uvMinX = uMinX; r.uvMinY = uMinY;
            r.uvMaxX = uMaxX; r.uvMaxY = uMaxY;
            // Pad depth range slightly so the compare isn't razor-tight.
            r.zMin = zMin - Z_PAD;
            r.zMax = zMax + Z_PAD;
            recs.add(r);
        }

        // This capture's positions become the baseline. Entities that were not rendered this time
        // drop out and start fresh when seen again.
        prevPos.clear();
        prevPos.putAll(nextPos);
    }
}
