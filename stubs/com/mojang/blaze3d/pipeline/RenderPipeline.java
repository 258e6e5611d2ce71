// Stand-in for the host (Minecraft's Blaze3D renderer), written from the mod's callers.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;

import net.minecraft.resources.Identifier;

/** A named pipeline: its shaders, bindings and target state. */
public record RenderPipeline(Identifier location, Identifier vertexShader, Identifier fragmentShader,
        BindGroupLayout layout, ColorTargetState colorTarget, PrimitiveTopology topology, boolean cull) {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private BindGroupLayout layout = BindGroupLayout.builder().build();
        private ColorTargetState colorTarget;
        private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;
        private boolean cull = true;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            this.layout = layout;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTarget = state;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.topology = topology;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("a pipeline needs a location");
            return new RenderPipeline(location, vertexShader, fragmentShader, layout, colorTarget, topology, cull);
        }
    }
}
