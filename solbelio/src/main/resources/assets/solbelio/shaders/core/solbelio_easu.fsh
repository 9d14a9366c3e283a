#version 330

// EASU-style upscale, simplified: a Lanczos-2 kernel over the 4x4 input neighbourhood whose
// taps are down-weighted across luma edges (so edges stay crisp instead of blurring), then
// clamped to the range of the nearest 2x2 texels to keep the negative lobes from ringing.
uniform sampler2D InSampler;

layout(std140) uniform FsrConfig {
    vec4 InOutSize;   // xy = input size, zw = output size
    float Sharpness;  // unused by EASU (written as 0); RCAS sharpens afterwards
};

in vec2 texCoord;
out vec4 fragColor;

float lanczos2(float x) {
    x = abs(x);
    if (x < 1e-4) return 1.0;
    if (x >= 2.0) return 0.0;
    float px = 3.14159265 * x;
    return 2.0 * sin(px) * sin(0.5 * px) / (px * px);
}

float luma(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }

void main() {
    vec2 inSize = InOutSize.xy;
    vec2 pos = texCoord * inSize - 0.5;
    vec2 base = floor(pos);
    vec2 f = pos - base;
    float centre = luma(texture(InSampler, (floor(texCoord * inSize) + 0.5) / inSize).rgb);
    vec3 sum = vec3(0.0), mn = vec3(1.0), mx = vec3(0.0);
    float wsum = 0.0;
    for (int j = -1; j <= 2; j++) {
        for (int i = -1; i <= 2; i++) {
            vec3 c = texture(InSampler, (base + vec2(i, j) + 0.5) / inSize).rgb;
            float w = lanczos2(float(i) - f.x) * lanczos2(float(j) - f.y);
            w *= 1.0 / (1.0 + 4.0 * abs(luma(c) - centre));
            sum += c * w;
            wsum += w;
            if (i >= 0 && i <= 1 && j >= 0 && j <= 1) { mn = min(mn, c); mx = max(mx, c); }
        }
    }
    fragColor = vec4(clamp(sum / max(wsum, 1e-3), mn, mx), 1.0);
}
