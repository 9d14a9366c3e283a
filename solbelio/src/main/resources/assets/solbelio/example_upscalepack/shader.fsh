#version 330

// Example community upscaler: sharp bilinear. Each source texel is drawn as a flat block and
// only the one-output-pixel seam between blocks is blended, so the image stays crisp without
// the uneven pixel sizes of nearest-neighbour. Needs "filter": "linear" in upscaler.json.
// Packs get the same inputs as the built-in spatial upscalers: InSampler (the low-res scene),
// the FsrConfig block below, and texCoord from Solbelio's fullscreen vertex shader.
uniform sampler2D InSampler;

layout(std140) uniform FsrConfig {
    vec4 InOutSize;   // xy = input (internal) size, zw = output size
    float Sharpness;  // the user's sharpness if "use_sharpness" is true, else 0
};

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec2 inSize = InOutSize.xy;
    vec2 scale = max(InOutSize.zw / inSize, vec2(1.0));
    vec2 texel = texCoord * inSize;
    vec2 centreDist = fract(texel) - 0.5;
    vec2 region = 0.5 - 0.5 / scale;
    vec2 f = (centreDist - clamp(centreDist, -region, region)) * scale + 0.5;
    fragColor = vec4(texture(InSampler, (floor(texel) + f) / inSize).rgb, 1.0);
}
