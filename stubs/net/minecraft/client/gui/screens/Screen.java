// Stand-in for the host (Minecraft), written from the mod's callers.
package net.minecraft.client.gui.screens;

/** A menu that covers the world. */
public class Screen {
}
