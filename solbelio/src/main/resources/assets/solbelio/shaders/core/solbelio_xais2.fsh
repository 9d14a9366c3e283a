#version 330

// XAIS 2 temporal reconstruction: XAIS's YCoCg variance clipping, plus reprojection from the
// nearest depth in the 3x3 neighbourhood (edges of near objects carry their own motion) and
// less history the further a pixel moved on screen.
uniform sampler2D CurColor;
uniform sampler2D History;
uniform sampler2D CurDepth;

layout(std140) uniform TaaConfig {
    mat4 InvViewProj;   // inverse of the current (jittered) camera-relative view-projection
    mat4 PrevViewProj;  // previous (jittered) view-projection
    vec4 CameraDelta;   // xyz = current camera position - previous camera position
    vec4 Params;        // x = 1 if clip depth is [0,1] else [-1,1], z = history weight, w = 1 if history can be reprojected
    vec4 ScreenData;    // xy = output size, z = ghost multiplier
};

in vec2 texCoord;
out vec4 fragColor;

vec3 toYCoCg(vec3 c) { return vec3(0.25 * c.r + 0.5 * c.g + 0.25 * c.b, 0.5 * c.r - 0.5 * c.b, -0.25 * c.r + 0.5 * c.g - 0.25 * c.b); }
vec3 toRgb(vec3 y) { return vec3(y.x + y.y - y.z, y.x + y.z, y.x - y.y - y.z); }

void main() {
    vec2 t = 1.0 / ScreenData.xy;
    vec3 cur = toYCoCg(texture(CurColor, texCoord).rgb);
    vec3 m1 = vec3(0.0), m2 = vec3(0.0);
    float d = 1.0;
    vec2 dUv = texCoord;
    for (int j = -1; j <= 1; j++) {
        for (int i = -1; i <= 1; i++) {
            vec2 uv = texCoord + vec2(i, j) * t;
            vec3 n = toYCoCg(texture(CurColor, uv).rgb);
            m1 += n; m2 += n * n;
            float nd = texture(CurDepth, uv).r;
            if (nd < d) { d = nd; dUv = uv; }
        }
    }
    vec4 p = InvViewProj * vec4(dUv * 2.0 - 1.0, Params.x > 0.5 ? d : d * 2.0 - 1.0, 1.0);
    vec4 prev = PrevViewProj * vec4(p.xyz / p.w + CameraDelta.xyz, 1.0);
    vec2 prevUv = texCoord + (prev.xy / prev.w * 0.5 + 0.5 - dUv);
    vec3 mean = m1 / 9.0;
    vec3 sigma = sqrt(max(m2 / 9.0 - mean * mean, 0.0));
    vec3 hist = toYCoCg(texture(History, prevUv).rgb);
    vec3 clipped = clamp(hist, mean - sigma, mean + sigma);
    float w = Params.w > 0.5 ? Params.z : 0.0;
    if (any(lessThan(prevUv, vec2(0.0))) || any(greaterThan(prevUv, vec2(1.0)))) w = 0.0;
    w *= 1.0 - clamp(length(hist - clipped) * ScreenData.z * 4.0, 0.0, 1.0);
    w *= 1.0 - clamp(length((prevUv - texCoord) * ScreenData.xy) / 64.0, 0.0, 0.5);
    float wc = (1.0 - w) / (1.0 + cur.x), wh = w / (1.0 + clipped.x);
    fragColor = vec4(clamp(toRgb((cur * wc + clipped * wh) / max(wc + wh, 1e-5)), 0.0, 1.0), 1.0);
}
