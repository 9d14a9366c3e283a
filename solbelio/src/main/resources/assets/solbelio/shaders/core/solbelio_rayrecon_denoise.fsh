#version 330

// Ray Reconstruction-style denoise: a 3x3 cross-bilateral filter of the colour, weighted by
// colour similarity and by depth similarity (depth is the scene's, at internal size, by UV).
uniform sampler2D InColor;
uniform sampler2D InDepth;

layout(std140) uniform DenoiseConfig {
    vec4 InOutSize;   // xy = input size, zw = output size (both the output size)
    float Param;      // unused (written as 0)
};

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec2 t = 1.0 / InOutSize.xy;
    vec3 c = texture(InColor, texCoord).rgb;
    float dc = texture(InDepth, texCoord).r;
    vec3 sum = vec3(0.0);
    float wsum = 0.0;
    for (int j = -1; j <= 1; j++) {
        for (int i = -1; i <= 1; i++) {
            vec2 uv = texCoord + vec2(i, j) * t;
            vec3 n = texture(InColor, uv).rgb;
            float dn = texture(InDepth, uv).r;
            vec3 dcol = n - c;
            float depthDiff = abs(dn - dc) / max(1.0 - dc, 1e-4);
            float w = exp(-dot(dcol, dcol) * 40.0 - depthDiff * 20.0 - float(i * i + j * j) * 0.5);
            sum += n * w;
            wsum += w;
        }
    }
    fragColor = vec4(sum / wsum, 1.0);
}
