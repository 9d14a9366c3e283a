/* Stand-in for Minecraft's DeltaTracker (not the real class): the partial tick of the frame. */
package net.minecraft.client;

/** How far the frame is between two game ticks. */
public class DeltaTracker {
    private final float partialTick;

    public DeltaTracker(float partialTick) { this.partialTick = partialTick; }

    public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
}
