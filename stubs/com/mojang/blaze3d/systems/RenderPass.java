// Stand-in for the host (Minecraft's Blaze3D renderer), written from the mod's callers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One pass into a target. Drawing records it on the device; a sampler or uniform name that the
 * pipeline's shaders do not declare throws, as a failed bind would on the real device.
 */
public final class RenderPass implements AutoCloseable {
    private final GpuDevice device;
    private final String label;
    private final GpuTextureView target;
    private RenderPipeline pipeline;
    private final Map<String, String> textures = new LinkedHashMap<>();
    private final Map<String, float[]> uniforms = new LinkedHashMap<>();

    RenderPass(GpuDevice device, String label, GpuTextureView target) {
        this.device = device;
        this.label = label;
        this.target = target;
    }

    public void setPipeline(RenderPipeline pipeline) {
        device.requireCompiled(pipeline);
        this.pipeline = pipeline;
    }

    public void bindTexture(String name, GpuTextureView view, GpuSampler sampler) {
        device.requireDeclared(pipeline, "sampler2D\\s+" + name);
        if (view == null || view.isClosed()) throw new IllegalStateException(name + " is bound to a closed texture");
        textures.put(name, view.texture.label + " " + view.texture.width + "x" + view.texture.height
                + " " + sampler.filter().name().toLowerCase());
    }

    public void setUniform(String name, GpuBuffer buffer) {
        device.requireDeclared(pipeline, name);
        if (buffer.isClosed()) throw new IllegalStateException(name + " is bound to a closed buffer");
        uniforms.put(name, buffer.floats());
    }

    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        if (pipeline == null) throw new IllegalStateException("render pass " + label + " draws with no pipeline");
        device.record(new GpuDevice.PassRecord(label, pipeline.location().toString(),
                target.texture.label, target.texture.width, target.texture.height,
                new LinkedHashMap<>(textures), new LinkedHashMap<>(uniforms)));
    }

    @Override
    public void close() {
    }
}
