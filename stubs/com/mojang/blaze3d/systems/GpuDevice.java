// Stand-in for the host (Minecraft's Blaze3D renderer), written from the mod's callers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The stand-in render device. It draws no pixels: it creates textures and buffers that keep
 * their size and bytes, compiles a pipeline by reading its shader sources from the classpath,
 * and records every render pass of the current frame.
 */
public final class GpuDevice {
    private static final Logger LOG = LoggerFactory.getLogger("blaze3d");

    private final DeviceInfo info;
    /** Shader source of every compiled pipeline; a pipeline that failed maps to null. */
    private final Map<Identifier, String> compiled = new HashMap<>();
    private List<PassRecord> frame = new ArrayList<>();

    GpuDevice(DeviceInfo info) {
        this.info = info;
    }

    public DeviceInfo getDeviceInfo() {
        return info;
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder(this);
    }

    /**
     * layers and mips are ignored here, unlike the real device, which creates that many layers and
     * mip levels.
     */
    public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height,
            int layers, int mips) {
        return new GpuTexture(label, usage, format, width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        return new GpuBuffer(label.get(), usage, data);
    }

    /** Compiles the pipeline once: reads its vertex and fragment shader; a missing one fails it. */
    public boolean precompilePipeline(RenderPipeline pipeline) {
        if (!compiled.containsKey(pipeline.location())) {
            try {
                compiled.put(pipeline.location(), source(pipeline.vertexShader(), ".vsh")
                        + source(pipeline.fragmentShader(), ".fsh"));
            } catch (IOException e) {
                LOG.error("pipeline {} failed to compile: {}", pipeline.location(), e.getMessage());
                compiled.put(pipeline.location(), null);
            }
        }
        return compiled.get(pipeline.location()) != null;
    }

    private static String source(Identifier shader, String extension) throws IOException {
        if (shader == null) return "";
        String path = "assets/" + shader.getNamespace() + "/shaders/" + shader.getPath() + extension;
        try (InputStream in = GpuDevice.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IOException("missing shader " + path);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    void requireCompiled(RenderPipeline pipeline) {
        if (!precompilePipeline(pipeline)) {
            throw new IllegalStateException("pipeline " + pipeline.location() + " did not compile");
        }
    }

    /** Throws unless the pipeline's shaders declare {@code uniform <declaration>}. */
    void requireDeclared(RenderPipeline pipeline, String declaration) {
        if (pipeline == null) throw new IllegalStateException("bind before setPipeline");
        if (!Pattern.compile("\\buniform\\s+" + declaration + "\\b").matcher(compiled.get(pipeline.location())).find()) {
            throw new IllegalArgumentException("pipeline " + pipeline.location() + " declares no uniform "
                    + declaration.replace("\\s+", " "));
        }
    }

    void record(PassRecord pass) {
        frame.add(pass);
    }

    /** Starts a new frame and hands back the passes recorded for the last one. */
    public List<PassRecord> endFrame() {
        List<PassRecord> done = frame;
        frame = new ArrayList<>();
        return done;
    }

    /**
     * One recorded pass: what it drew with, into which target, the textures bound per sampler
     * name (label, size, filter) and the floats of each uniform buffer.
     */
    public record PassRecord(String label, String pipeline, String target, int width, int height,
            Map<String, String> textures, Map<String, float[]> uniforms) {
    }
}
