#version 330

// Motion sharpen: unsharp mask whose amount follows how much each pixel changed since the
// previous output frame (when enabled) plus a whole-frame camera-pan term.
uniform sampler2D CurColor;
uniform sampler2D PrevColor;

layout(std140) uniform MotionConfig {
    vec4 InOutSize;   // xy = input size, zw = output size (both the output size)
    vec4 Params;      // x = strength, y = camera pan 0..1, z = per-pixel (luma) motion enable, w = unused
};

in vec2 texCoord;
out vec4 fragColor;

float luma(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }

void main() {
    vec2 t = 1.0 / InOutSize.xy;
    vec3 c = texture(CurColor, texCoord).rgb;
    vec3 p = texture(PrevColor, texCoord).rgb;
    vec3 blur = 0.25 * (texture(CurColor, texCoord + vec2(t.x, 0.0)).rgb
                      + texture(CurColor, texCoord - vec2(t.x, 0.0)).rgb
                      + texture(CurColor, texCoord + vec2(0.0, t.y)).rgb
                      + texture(CurColor, texCoord - vec2(0.0, t.y)).rgb);
    float motion = clamp(abs(luma(c) - luma(p)) * 8.0, 0.0, 1.0) * Params.z;
    float amount = Params.x * clamp(motion + Params.y, 0.0, 1.0);
    fragColor = vec4(clamp(c + amount * (c - blur), 0.0, 1.0), 1.0);
}
