#version 330

// A/B comparison: the raw scene (Source) left of the split, the pipeline output right of it,
// with a one-pixel white divider.
uniform sampler2D Pipeline;
uniform sampler2D Source;

layout(std140) uniform CmpConfig {
    vec4 InOutSize;   // xy = input size, zw = output size
    float Split;      // split position in [0, 1] (written as 0.5)
};

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec3 c = texCoord.x < Split ? texture(Source, texCoord).rgb : texture(Pipeline, texCoord).rgb;
    if (abs(texCoord.x - Split) < 1.0 / InOutSize.z) c = vec3(1.0);
    fragColor = vec4(c, 1.0);
}
