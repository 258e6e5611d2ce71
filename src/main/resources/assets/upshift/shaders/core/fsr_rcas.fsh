#version 330 core

// FSR 1 robust contrast-adaptive sharpening: a negative lobe on the four neighbours, as strong
// as it can be without pushing the result out of [0, 1], scaled by amount (2^-sharpness).
uniform sampler2D InSampler;

layout(std140) uniform RcasParams {
    float amount;
    float pad0;
    float pad1;
    float pad2;
};

in vec2 texCoord;
out vec4 fragColor;

void main() {
    ivec2 p = ivec2(gl_FragCoord.xy);
    ivec2 last = textureSize(InSampler, 0) - 1;
    vec3 c = texelFetch(InSampler, p, 0).rgb;
    vec3 n = texelFetch(InSampler, clamp(p + ivec2(0, -1), ivec2(0), last), 0).rgb;
    vec3 s = texelFetch(InSampler, clamp(p + ivec2(0, 1), ivec2(0), last), 0).rgb;
    vec3 w = texelFetch(InSampler, clamp(p + ivec2(-1, 0), ivec2(0), last), 0).rgb;
    vec3 e = texelFetch(InSampler, clamp(p + ivec2(1, 0), ivec2(0), last), 0).rgb;
    vec3 lo = min(min(n, s), min(w, e));
    vec3 hi = max(max(n, s), max(w, e));
    vec3 limitLow = min(lo, c) / (4.0 * hi + 1e-5);
    vec3 limitHigh = (1.0 - max(hi, c)) / (4.0 * lo - 4.0 - 1e-5);
    vec3 lobes = max(-limitLow, limitHigh);
    float lobe = clamp(max(lobes.r, max(lobes.g, lobes.b)), -0.1875, 0.0) * amount;
    fragColor = vec4((lobe * (n + s + w + e) + c) / (4.0 * lobe + 1.0), 1.0);
}
