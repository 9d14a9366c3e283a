#version 330

// RCAS (robust contrast-adaptive sharpening, FSR 1 style): a 5-tap cross whose negative lobe
// is limited so the result never leaves the neighbourhood's [min, max] range.
uniform sampler2D InSampler;

layout(std140) uniform FsrConfig {
    vec4 InOutSize;   // xy = input size, zw = output size
    float Sharpness;  // 0 = no sharpening, 1 = strongest
};

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec2 t = 1.0 / InOutSize.xy;
    vec3 b = texture(InSampler, texCoord + vec2(0.0, -t.y)).rgb;
    vec3 d = texture(InSampler, texCoord + vec2(-t.x, 0.0)).rgb;
    vec3 e = texture(InSampler, texCoord).rgb;
    vec3 f = texture(InSampler, texCoord + vec2(t.x, 0.0)).rgb;
    vec3 h = texture(InSampler, texCoord + vec2(0.0, t.y)).rgb;
    vec3 mn4 = min(min(b, d), min(f, h));
    vec3 mx4 = max(max(b, d), max(f, h));
    vec3 hitMin = min(mn4, e) / (4.0 * max(mx4, vec3(1e-5)));
    vec3 hitMax = (1.0 - max(mx4, e)) / (4.0 * mn4 - 4.0 - 1e-5);
    vec3 lobeRgb = max(-hitMin, hitMax);
    float lobe = max(-0.1875, min(max(lobeRgb.r, max(lobeRgb.g, lobeRgb.b)), 0.0));
    lobe *= clamp(Sharpness, 0.0, 1.0);
    vec3 c = (lobe * (b + d + f + h) + e) / (4.0 * lobe + 1.0);
    fragColor = vec4(clamp(c, 0.0, 1.0), 1.0);
}
