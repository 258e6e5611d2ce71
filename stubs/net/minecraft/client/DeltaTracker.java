// Stand-in for the host (Minecraft), written from the mod's callers.
package net.minecraft.client;

/** The frame's timing, handed to the render methods. */
public final class DeltaTracker {
}
