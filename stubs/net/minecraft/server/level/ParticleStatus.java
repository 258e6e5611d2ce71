// Stand-in for the host (Minecraft), written from the mod's callers.
package net.minecraft.server.level;

public enum ParticleStatus {
    ALL,
    DECREASED,
    MINIMAL
}
