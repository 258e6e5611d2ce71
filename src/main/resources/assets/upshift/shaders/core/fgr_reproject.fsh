#version 330 core

// Built-in frame generation: each pixel of the predicted frame takes the last real frame's
// colour where the warp maps it.
uniform sampler2D InSampler;

layout(std140) uniform WarpParams {
    mat4 warp;
};

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec4 last = warp * vec4(texCoord * 2.0 - 1.0, 0.0, 1.0);
    vec2 uv = last.xy / last.w * 0.5 + 0.5;
    fragColor = texture(InSampler, uv);
}
