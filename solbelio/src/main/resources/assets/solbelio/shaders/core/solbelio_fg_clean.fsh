#version 330

// Frame-gen cleanup of a generated frame: the denoiser pulls isolated speckles (pixels outside
// their 8 neighbours' range) toward the neighbour mean; clarity then applies a contrast sharpen
// clamped to the 3x3 range so it cannot ring.
uniform sampler2D InSampler;

layout(std140) uniform FsrConfig {
    vec4 InOutSize;   // xy = input size, zw = output size (equal)
    vec4 Clean;       // x = denoise strength, y = clarity strength, zw = unused
};

in vec2 texCoord;
out vec4 fragColor;

float luma(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }

void main() {
    vec2 t = 1.0 / InOutSize.xy;
    vec3 c = texture(InSampler, texCoord).rgb;
    vec3 sum = vec3(0.0), crossSum = vec3(0.0), mn = vec3(1.0), mx = vec3(0.0);
    for (int j = -1; j <= 1; j++) {
        for (int i = -1; i <= 1; i++) {
            if (i == 0 && j == 0) continue;
            vec3 n = texture(InSampler, texCoord + vec2(i, j) * t).rgb;
            sum += n; mn = min(mn, n); mx = max(mx, n);
            if (i == 0 || j == 0) crossSum += n;
        }
    }
    vec3 mean = sum / 8.0;
    float outlier = max(luma(c) - luma(mx), luma(mn) - luma(c));
    c = mix(c, mean, Clean.x * clamp(outlier * 8.0, 0.0, 1.0));
    vec3 sharp = c + Clean.y * (c - 0.25 * crossSum);
    fragColor = vec4(clamp(sharp, min(mn, c), max(mx, c)), 1.0);
}
