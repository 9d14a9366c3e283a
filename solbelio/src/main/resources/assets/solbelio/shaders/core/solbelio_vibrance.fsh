#version 330

// Vibrance: raises saturation of the less saturated colours more than of the already vivid ones.
uniform sampler2D InSampler;

layout(std140) uniform FsrConfig {
    vec4 InOutSize;   // xy = input size, zw = output size (equal)
    float Strength;   // vibrance strength, 0..1
};

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec3 c = texture(InSampler, texCoord).rgb;
    float l = dot(c, vec3(0.299, 0.587, 0.114));
    float sat = max(c.r, max(c.g, c.b)) - min(c.r, min(c.g, c.b));
    vec3 v = mix(vec3(l), c, 1.0 + Strength * (1.0 - sat));
    fragColor = vec4(clamp(v, 0.0, 1.0), 1.0);
}
