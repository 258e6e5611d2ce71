// Stand-in for the host (Minecraft), written from the mod's callers.
package net.minecraft;

/**
 * Only five formatting codes are defined here, while Minecraft has many more.
 */
public enum ChatFormatting {
    AQUA,
    GREEN,
    YELLOW,
    RED,
    GRAY
}
