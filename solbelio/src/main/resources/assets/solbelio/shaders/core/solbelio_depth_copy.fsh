#version 330

// Depth snapshot into an R32F colour target: the scene depth (internal size) sampled by UV at
// each output pixel's centre.
uniform sampler2D InSampler;

layout(std140) uniform FsrConfig {
    vec4 InOutSize;   // xy = input size, zw = output size (the snapshot's size)
    float Sharpness;  // unused (written as 0)
};

out vec4 fragColor;

void main() {
    vec2 uv = (floor(gl_FragCoord.xy) + 0.5) / InOutSize.zw;
    fragColor = vec4(texture(InSampler, uv).r, 0.0, 0.0, 1.0);
}
