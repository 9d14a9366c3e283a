/* Stand-in for Minecraft's Camera (not the real class): position, angles and a real view-projection. */
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Follows the camera entity; 70 degree vertical FOV, near 0.05, far 1024. */
public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private float yRot, xRot;
    private float aspect = 16f / 9f;

    /** Places the camera at the entity's eyes for this frame. */
    public void setup(Entity entity, float partialTick, int width, int height) {
        Vec3 at = entity.getPosition(partialTick);
        position = new Vec3(at.x, at.y + entity.getEyeHeight(), at.z);
        yRot = entity.getViewYRot(partialTick);
        xRot = entity.getViewXRot(partialTick);
        aspect = width / (float) Math.max(1, height);
    }

    public Vec3 position() { return position; }

    public float yRot() { return yRot; }

    public float xRot() { return xRot; }

    public Matrix4f getProjectionMatrix(Matrix4f dest) {
        // Fixed here; the game takes FOV from options, far plane from render distance.
        return dest.setPerspective((float) Math.toRadians(70), aspect, 0.05f, 1024f);
    }

    /** Projection times the camera rotation (no translation: positions are camera-relative). */
    public Matrix4f getViewRotationProjectionMatrix(Matrix4f dest) {
        return getProjectionMatrix(dest)
                .rotateX((float) Math.toRadians(xRot))
                .rotateY((float) Math.toRadians(yRot + 180f));
    }
}
