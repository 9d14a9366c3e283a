#version 330

// Bicubic (Catmull-Rom) upscale over a 4x4 input neighbourhood, sampled at texel centres.
uniform sampler2D InSampler;

layout(std140) uniform FsrConfig {
    vec4 InOutSize;   // xy = input size, zw = output size
    float Sharpness;  // unused (written as 0)
};

in vec2 texCoord;
out vec4 fragColor;

vec4 catmullRom(float f) {
    return vec4(f * (-0.5 + f * (1.0 - 0.5 * f)),
                1.0 + f * f * (-2.5 + 1.5 * f),
                f * (0.5 + f * (2.0 - 1.5 * f)),
                f * f * (-0.5 + 0.5 * f));
}

void main() {
    vec2 inSize = InOutSize.xy;
    vec2 pos = texCoord * inSize - 0.5;
    vec2 base = floor(pos);
    vec4 wx = catmullRom(pos.x - base.x);
    vec4 wy = catmullRom(pos.y - base.y);
    vec3 sum = vec3(0.0);
    for (int j = 0; j < 4; j++) {
        for (int i = 0; i < 4; i++) {
            vec2 uv = (base + vec2(float(i) - 0.5, float(j) - 0.5)) / inSize;
            sum += texture(InSampler, uv).rgb * wx[i] * wy[j];
        }
    }
    fragColor = vec4(clamp(sum, 0.0, 1.0), 1.0);
}
