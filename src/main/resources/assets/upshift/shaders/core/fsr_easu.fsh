#version 330 core

// FSR 1 edge-adaptive upsampling. Each output pixel filters the 4x4 input texels around its
// source position with a Lanczos-2 kernel that is stretched along the local edge (smooth along
// it, sharp across it), then is clamped to the four nearest texels so it cannot ring.
uniform sampler2D InSampler;

layout(std140) uniform FsrParams {
    vec4 con0; // xy: input/output scale, zw: the matching half-pixel offset
    vec4 con1; // xy: 1 / input size
    vec4 con2;
    vec4 con3;
};

in vec2 texCoord;
out vec4 fragColor;

float luma(vec3 c) {
    return dot(c, vec3(0.299, 0.587, 0.114));
}

float lanczos2(float d) {
    if (d < 1e-4) return 1.0;
    if (d >= 2.0) return 0.0;
    float x = 3.14159265 * d;
    return 2.0 * sin(x) * sin(x * 0.5) / (x * x);
}

vec3 tap(vec2 base, float x, float y) {
    return texture(InSampler, (base + vec2(x, y) + 0.5) * con1.xy).rgb;
}

void main() {
    // Source position in input pixels, texel centres on whole numbers.
    vec2 pp = floor(gl_FragCoord.xy) * con0.xy + con0.zw;
    vec2 base = floor(pp);
    vec2 f = pp - base;

    // Luma gradient of the central 2x2, weighted by how close each texel is.
    vec2 dir = vec2(0.0);
    float range = 0.0;
    for (int y = 0; y < 2; y++) {
        for (int x = 0; x < 2; x++) {
            float fx = float(x), fy = float(y);
            float wgt = (x == 0 ? 1.0 - f.x : f.x) * (y == 0 ? 1.0 - f.y : f.y);
            float l = luma(tap(base, fx - 1.0, fy));
            float r = luma(tap(base, fx + 1.0, fy));
            float u = luma(tap(base, fx, fy - 1.0));
            float d = luma(tap(base, fx, fy + 1.0));
            dir += wgt * vec2(r - l, d - u);
            range = max(range, max(abs(r - l), abs(d - u)));
        }
    }
    float len = length(dir);
    dir = len > 1e-5 ? dir / len : vec2(1.0, 0.0);
    // 0 on flat areas, 1 on a clear edge.
    float edge = clamp(len / max(range, 1e-5), 0.0, 1.0);
    float along = 1.0 - 0.5 * edge;

    vec3 sum = vec3(0.0);
    float weights = 0.0;
    vec3 lo = vec3(1.0);
    vec3 hi = vec3(0.0);
    for (int y = -1; y <= 2; y++) {
        for (int x = -1; x <= 2; x++) {
            vec3 c = tap(base, float(x), float(y));
            vec2 off = vec2(float(x), float(y)) - f;
            vec2 v = vec2(dot(off, dir), dot(off, vec2(-dir.y, dir.x)) * along);
            float w = lanczos2(length(v));
            sum += c * w;
            weights += w;
            if (x >= 0 && x <= 1 && y >= 0 && y <= 1) {
                lo = min(lo, c);
                hi = max(hi, c);
            }
        }
    }
    fragColor = vec4(clamp(sum / max(weights, 1e-5), lo, hi), 1.0);
}
