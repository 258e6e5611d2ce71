#version 330 core

// NVIDIA Image Scaling: a 6x6-tap polyphase scaler (64 phases, coefficients from the scaler
// table) plus unsharp-mask detail from the USM table, added more strongly where the local
// contrast is low, as the sharpness header sets.
uniform sampler2D InSampler;

layout(std140) uniform NisParams {
    vec4 scale;  // xy: input/output ratio, zw: input size
    vec4 limits; // x: minimum scale limit, z: limit span, w: minimum contrast ratio
    vec4 detect; // x: contrast ratio span, z: sharpness mode (-0.5 to 0.5)
    vec4 coefScaler[128]; // 64 phases x 8 taps
    vec4 coefUsm[128];
};

in vec2 texCoord;
out vec4 fragColor;

float coef(bool usm, int phase, int tap) {
    vec4 four = usm ? coefUsm[phase * 2 + tap / 4] : coefScaler[phase * 2 + tap / 4];
    return four[tap % 4];
}

void main() {
    // Source position in input pixels, texel centres on whole numbers.
    vec2 src = gl_FragCoord.xy * scale.xy - 0.5;
    vec2 base = floor(src);
    ivec2 phase = clamp(ivec2((src - base) * 64.0), ivec2(0), ivec2(63));
    ivec2 last = ivec2(scale.zw) - 1;

    vec3 scaled = vec3(0.0);
    float detail = 0.0;
    float lo = 1.0;
    float hi = 0.0;
    for (int y = 0; y < 6; y++) {
        for (int x = 0; x < 6; x++) {
            ivec2 at = clamp(ivec2(base) + ivec2(x - 2, y - 2), ivec2(0), last);
            vec3 c = texelFetch(InSampler, at, 0).rgb;
            float l = dot(c, vec3(0.299, 0.587, 0.114));
            float sx = coef(false, phase.x, x);
            float sy = coef(false, phase.y, y);
            scaled += c * sx * sy;
            detail += l * (coef(true, phase.x, x) * sy + sx * coef(true, phase.y, y));
            if (x >= 2 && x <= 3 && y >= 2 && y <= 3) {
                lo = min(lo, l);
                hi = max(hi, l);
            }
        }
    }
    float contrast = clamp((hi - lo - limits.w) / max(detect.x, 1e-5), 0.0, 1.0);
    float limit = limits.x + limits.z * (1.0 - contrast);
    float amount = (detect.z + 0.5) * limit;
    fragColor = vec4(clamp(scaled + detail * amount, 0.0, 1.0), 1.0);
}
