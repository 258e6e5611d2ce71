#version 330 core

// Temporal resolve: the history, sampled where the warp maps this pixel in the previous frame
// and clamped to the current 3x3 neighbourhood, blended with the current frame by currentWeight.
// With no history (params.w == 0), or a warp that leaves the screen, the current frame alone.
uniform sampler2D ColorSampler;
uniform sampler2D HistorySampler;

layout(std140) uniform TaauParams {
    mat4 warp;
    vec4 params; // x: currentWeight, w: hasHistory
};

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec3 current = texture(ColorSampler, texCoord).rgb;
    vec2 texel = 1.0 / vec2(textureSize(ColorSampler, 0));
    vec3 lo = current;
    vec3 hi = current;
    for (int y = -1; y <= 1; y++) {
        for (int x = -1; x <= 1; x++) {
            vec3 c = texture(ColorSampler, texCoord + vec2(float(x), float(y)) * texel).rgb;
            lo = min(lo, c);
            hi = max(hi, c);
        }
    }
    vec4 previous = warp * vec4(texCoord * 2.0 - 1.0, 0.0, 1.0);
    vec2 historyUv = previous.xy / previous.w * 0.5 + 0.5;
    bool offScreen = previous.w <= 0.0 || any(lessThan(historyUv, vec2(0.0)))
            || any(greaterThan(historyUv, vec2(1.0)));
    if (params.w < 0.5 || offScreen) {
        fragColor = vec4(current, 1.0);
        return;
    }
    vec3 history = clamp(texture(HistorySampler, historyUv).rgb, lo, hi);
    fragColor = vec4(mix(history, current, params.x), 1.0);
}
