#version 330

// XS1: the cheap spatial upscale - one filtered tap plus a light unsharp mask (by Sharpness)
// from the four neighbours one input texel away, clamped to their range.
uniform sampler2D InSampler;

layout(std140) uniform FsrConfig {
    vec4 InOutSize;   // xy = input size, zw = output size
    float Sharpness;  // unsharp amount, 0..1
};

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec2 t = 1.0 / InOutSize.xy;
    vec3 c = texture(InSampler, texCoord).rgb;
    vec3 n = texture(InSampler, texCoord + vec2(0.0, -t.y)).rgb;
    vec3 s = texture(InSampler, texCoord + vec2(0.0, t.y)).rgb;
    vec3 w = texture(InSampler, texCoord + vec2(-t.x, 0.0)).rgb;
    vec3 e = texture(InSampler, texCoord + vec2(t.x, 0.0)).rgb;
    vec3 mn = min(c, min(min(n, s), min(w, e)));
    vec3 mx = max(c, max(max(n, s), max(w, e)));
    vec3 sharp = c + 0.5 * Sharpness * (c - 0.25 * (n + s + w + e));
    fragColor = vec4(clamp(sharp, mn, mx), 1.0);
}
