// Stand-in for the host (Minecraft's Blaze3D renderer), written from the mod's callers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.util.EnumMap;
import java.util.Map;

/** Holds the one device once the game has started it. */
public final class RenderSystem {
    private static GpuDevice device;
    private static final SamplerCache SAMPLERS = new SamplerCache();

    private RenderSystem() {}

    public static void initDevice(DeviceInfo info) {
        device = new GpuDevice(info);
    }

    public static GpuDevice tryGetDevice() {
        return device;
    }

    public static GpuDevice getDevice() {
        if (device == null) throw new IllegalStateException("the render device has not been started");
        return device;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static final class SamplerCache {
        private final Map<FilterMode, GpuSampler> clampToEdge = new EnumMap<>(FilterMode.class);

        public GpuSampler getClampToEdge(FilterMode filter) {
            return clampToEdge.computeIfAbsent(filter, GpuSampler::new);
        }
    }
}
