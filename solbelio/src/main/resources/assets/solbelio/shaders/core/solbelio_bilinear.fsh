#version 330

// Bilinear upscale (nearest when bound with a point sampler). When the input is larger than
// the output (SSAA), four taps a quarter output pixel apart average the footprint.
uniform sampler2D InSampler;

layout(std140) uniform FsrConfig {
    vec4 InOutSize;   // xy = input size, zw = output size
    float Sharpness;  // unused (written as 0)
};

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec2 ratio = InOutSize.xy / InOutSize.zw;
    vec3 c;
    if (ratio.x > 1.0 || ratio.y > 1.0) {
        vec2 q = 0.25 / InOutSize.zw;
        c = 0.25 * (texture(InSampler, texCoord + vec2(-q.x, -q.y)).rgb
                   + texture(InSampler, texCoord + vec2(q.x, -q.y)).rgb
                   + texture(InSampler, texCoord + vec2(-q.x, q.y)).rgb
                   + texture(InSampler, texCoord + vec2(q.x, q.y)).rgb);
    } else {
        c = texture(InSampler, texCoord).rgb;
    }
    fragColor = vec4(c, 1.0);
}
