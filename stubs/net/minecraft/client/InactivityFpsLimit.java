// Stand-in for the host (Minecraft), written from the mod's callers.
package net.minecraft.client;

/** When the game lowers its frame rate: when minimized, or also when the player is away. */
public enum InactivityFpsLimit {
    MINIMIZED,
    AFK
}
