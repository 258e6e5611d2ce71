// Stand-in for the host (Minecraft), written from the mod's callers.
package net.minecraft.client.multiplayer;

/** The joined world. */
public class ClientLevel {
}
