/*
 * Maps the active Blaze3D device to one of three constants by searching its lowercased backend
 * name, and gives each constant a label for messages.
 */
package dev.upshift.gpu;

import com.mojang.blaze3d.systems.DeviceInfo;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.upshift.Upshift;

import java.util.Locale;

/** Which Blaze3D backend is active; Upshift's native wiring needs Vulkan. */
public enum Backend {
    OPENGL("OpenGL"),
    VULKAN("Vulkan"),
    NONE("no device");

    private final String label;

    Backend(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    /** Identify the active backend from its name. Unknown names are treated as OpenGL. */
    public static Backend current() {
        GpuDevice device = RenderSystem.tryGetDevice();
        if (device == null) return NONE;
        try {
            DeviceInfo info = device.getDeviceInfo();
            // A missing info object or a missing name gives NONE, not the OpenGL fallback.
            if (info == null) return NONE;
            String name = info.backendName();
            if (name == null) return NONE;
            String lower = name.toLowerCase(Locale.ROOT);
            // Vulkan is tested first, so a name containing both words is VULKAN; the "gl" test
            // then catches any other name with those letters.
            if (lower.contains("vulkan")) return VULKAN;
            if (lower.contains("opengl") || lower.contains("gl")) return OPENGL;
            Upshift.LOG.info("unrecognised Blaze3D backend '{}', treating as OpenGL", name);
            return OPENGL;
        } catch (Throwable t) {
            return NONE;
        }
    }
}
