#version 330

// Black frame insertion: the strobe frame is the finished frame dimmed by Dim (= 1 - strength).
uniform sampler2D InSampler;

layout(std140) uniform FsrConfig {
    vec4 InOutSize;   // xy = input size, zw = output size (equal)
    float Dim;        // brightness multiplier of the strobe frame
};

in vec2 texCoord;
out vec4 fragColor;

void main() {
    fragColor = vec4(texture(InSampler, texCoord).rgb * clamp(Dim, 0.0, 1.0), 1.0);
}
