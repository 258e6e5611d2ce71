// Stand-in for the host (Minecraft's Blaze3D renderer), written from the mod's callers.
package com.mojang.blaze3d;

public enum GpuFormat {
    RGBA8_UNORM,
    DEPTH32
}
