/* Stand-in for Minecraft's Entity (not the real class): position, previous position, angles, box. */
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** An entity 0.6 wide and 1.8 high; {@link #moveTo} keeps the old position for interpolation. */
public class Entity {
    private static int nextId = 1;

    private final int id = nextId++;
    private double x, y, z, xo, yo, zo;
    private float yRot, xRot;

    public Entity(double x, double y, double z) {
        this.x = this.xo = x;
        this.y = this.yo = y;
        this.z = this.zo = z;
    }

    /** One tick of movement: the current position becomes the old one. */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        xo = this.x;
        yo = this.y;
        zo = this.z;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public int getId() { return id; }

    public boolean isAlive() { return true; }

    /** The position between the last two ticks, {@code partialTick} of the way. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }

    public float getViewYRot(float partialTick) { return yRot; }

    public float getViewXRot(float partialTick) { return xRot; }

    public float getEyeHeight() { return 1.62f; }

    public AABB getBoundingBox() { return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }
}
