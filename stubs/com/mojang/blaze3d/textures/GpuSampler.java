// Stand-in for the host (Minecraft's Blaze3D renderer), written from the mod's callers.
package com.mojang.blaze3d.textures;

/** A clamp-to-edge sampler with one filter mode. */
public record GpuSampler(FilterMode filter) {
}
