#version 330

// NIS-style upscale: bilinear interpolation from four point taps, then an adaptive sharpen
// (by Sharpness) that is strong on fine low-contrast detail and backs off on hard edges.
uniform sampler2D InSampler;

layout(std140) uniform FsrConfig {
    vec4 InOutSize;   // xy = input size, zw = output size
    float Sharpness;  // 0 = none, 1 = strongest
};

in vec2 texCoord;
out vec4 fragColor;

float luma(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }

void main() {
    vec2 inSize = InOutSize.xy;
    vec2 pos = texCoord * inSize - 0.5;
    vec2 base = floor(pos);
    vec2 f = pos - base;
    vec3 c00 = texture(InSampler, (base + vec2(0.5, 0.5)) / inSize).rgb;
    vec3 c10 = texture(InSampler, (base + vec2(1.5, 0.5)) / inSize).rgb;
    vec3 c01 = texture(InSampler, (base + vec2(0.5, 1.5)) / inSize).rgb;
    vec3 c11 = texture(InSampler, (base + vec2(1.5, 1.5)) / inSize).rgb;
    vec3 bil = mix(mix(c00, c10, f.x), mix(c01, c11, f.x), f.y);
    vec3 mn = min(min(c00, c10), min(c01, c11));
    vec3 mx = max(max(c00, c10), max(c01, c11));
    float contrast = luma(mx) - luma(mn);
    float amount = clamp(Sharpness, 0.0, 1.0) * (1.0 - smoothstep(0.1, 0.5, contrast));
    vec3 detail = bil - 0.25 * (c00 + c10 + c01 + c11);
    fragColor = vec4(clamp(bil + 2.0 * amount * detail, mn, mx), 1.0);
}
