/* Stand-in for Minecraft's CameraRenderState (not the real class): the camera state handed to the hand render. */
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
    public Vec3 pos;
    public float yRot, xRot;
}
