// Stand-in for the host (Minecraft's Blaze3D renderer), written from the mod's callers.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;

import java.util.Optional;

/** How a pipeline writes its colour target: blending (empty: overwrite), format and channel mask. */
public record ColorTargetState(Optional<?> blend, GpuFormat format, int writeMask) {
}
