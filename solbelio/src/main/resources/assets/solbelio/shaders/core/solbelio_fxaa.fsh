#version 330

// FXAA (compact variant): blur along the local edge direction found from the diagonal lumas,
// falling back to the narrower blur when the wider one overshoots the neighbourhood.
uniform sampler2D InSampler;

layout(std140) uniform FsrConfig {
    vec4 InOutSize;   // xy = input size, zw = output size (equal)
    float Sharpness;  // unused (written as 0)
};

in vec2 texCoord;
out vec4 fragColor;

float luma(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }

void main() {
    vec2 t = 1.0 / InOutSize.xy;
    vec3 rgbM = texture(InSampler, texCoord).rgb;
    float lNW = luma(texture(InSampler, texCoord + vec2(-t.x, -t.y)).rgb);
    float lNE = luma(texture(InSampler, texCoord + vec2(t.x, -t.y)).rgb);
    float lSW = luma(texture(InSampler, texCoord + vec2(-t.x, t.y)).rgb);
    float lSE = luma(texture(InSampler, texCoord + vec2(t.x, t.y)).rgb);
    float lM = luma(rgbM);
    float lMin = min(lM, min(min(lNW, lNE), min(lSW, lSE)));
    float lMax = max(lM, max(max(lNW, lNE), max(lSW, lSE)));
    vec2 dir = vec2(-((lNW + lNE) - (lSW + lSE)), (lNW + lSW) - (lNE + lSE));
    float reduce = max((lNW + lNE + lSW + lSE) * (0.25 / 8.0), 1.0 / 128.0);
    float rcpMin = 1.0 / (min(abs(dir.x), abs(dir.y)) + reduce);
    dir = clamp(dir * rcpMin, vec2(-8.0), vec2(8.0)) * t;
    vec3 rgbA = 0.5 * (texture(InSampler, texCoord + dir * (1.0 / 3.0 - 0.5)).rgb
                     + texture(InSampler, texCoord + dir * (2.0 / 3.0 - 0.5)).rgb);
    vec3 rgbB = rgbA * 0.5 + 0.25 * (texture(InSampler, texCoord - dir * 0.5).rgb
                                    + texture(InSampler, texCoord + dir * 0.5).rgb);
    float lB = luma(rgbB);
    fragColor = vec4((lB < lMin || lB > lMax) ? rgbA : rgbB, 1.0);
}
