#version 330 core

// One-pass upscale: a bilinear sample of the input, sharpened against its four input-texel
// neighbours and clamped to their range, so the sharpening never overshoots the local contrast.
uniform sampler2D InSampler;

layout(std140) uniform FastParams {
    float strength; // 2^-sharpness: 1 sharpens most
    float invInW;
    float invInH;
    float pad;
};

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec2 texel = vec2(invInW, invInH);
    vec3 c = texture(InSampler, texCoord).rgb;
    vec3 n = texture(InSampler, texCoord - vec2(0.0, texel.y)).rgb;
    vec3 s = texture(InSampler, texCoord + vec2(0.0, texel.y)).rgb;
    vec3 w = texture(InSampler, texCoord - vec2(texel.x, 0.0)).rgb;
    vec3 e = texture(InSampler, texCoord + vec2(texel.x, 0.0)).rgb;
    vec3 lo = min(c, min(min(n, s), min(w, e)));
    vec3 hi = max(c, max(max(n, s), max(w, e)));
    // Less sharpening where the neighbourhood already has contrast.
    vec3 amount = strength * (1.0 - clamp(hi - lo, 0.0, 1.0));
    vec3 sharpened = c + (4.0 * c - n - s - w - e) * 0.25 * amount;
    fragColor = vec4(clamp(sharpened, lo, hi), 1.0);
}
