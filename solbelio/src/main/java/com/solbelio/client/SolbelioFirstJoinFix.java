package com.solbelio.client;

import com.solbelio.Solbelio;
import com.solbelio.client.render.SolbelioRenderer;
import com.solbelio.config.SolbelioConfig;

import net.minecraft.client.Minecraft;

/**
 * Self-heal for upscaler state when entering a level: wait a few ticks for the
 * world to settle, then turn Solbelio OFF for two ticks (with a renderer
 * reset requested) and back ON, so all upscaler-owned state is rebuilt from a
 * clean slate. The final state is whatever the player had; the saved config is
 * never touched. Only runs when Solbelio is enabled.
 */
public final class SolbelioFirstJoinFix {
    private SolbelioFirstJoinFix() {}

    private static final int SETTLE_TICKS = 20; // wait a second for the level to draw
    private static final int OFF_TICKS = 2;     // ticks spent switched off

    private enum Phase { DONE, WAITING, OFF }

    private static Phase phase = Phase.DONE;
    private static boolean wasInLevel = false;
    private static int delay;
    private static boolean savedEnabled;

    /**
     * Called every tick. Each switch from no level to a level re-arms the sequence, even one that
     * interrupts a sequence in progress.
     */
    public static void tick(Minecraft mc) {
        boolean inLevel = mc.player != null && mc.level != null;
        if (inLevel && !wasInLevel) {
            phase = Phase.WAITING;
            delay = SETTLE_TICKS;
        }
        wasInLevel = inLevel;
        if (!inLevel) return;

        switch (phase) {
            case WAITING -> {
                // The join tick already decrements, so with SETTLE_TICKS 20 this fires on the 20th
                // in-level tick counting the join tick.
                if (--delay <= 0) {
                    // Only the in-memory flag changes; nothing here saves, so the stored config
                    // keeps the player's choice.
                    savedEnabled = SolbelioConfig.get().enabled;
                    if (savedEnabled) {
                        SolbelioConfig.get().enabled = false;
                        SolbelioRenderer.requestReset();
                        delay = OFF_TICKS;
                        phase = Phase.OFF;
                    } else {
                        phase = Phase.DONE;
                    }
                }
            }
            case OFF -> {
                // OFF_TICKS 2 means enabled comes back two ticks after it was cleared.
                if (--delay <= 0) {
                    // Restores exactly the value read before switching off.
                    SolbelioConfig.get().enabled = savedEnabled;
                    Solbelio.LOGGER.info("[Solbelio] First-join off/on self-heal applied");
                    phase = Phase.DONE;
                }
            }
            default -> {}
        }
    }
}
