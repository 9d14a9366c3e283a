#version 330

// TAA resolve: reproject the history with the current depth and the two view-projections,
// clamp it to the current 3x3 neighbourhood, and blend it in with the history weight, less
// where the clamp had to move it far (ghost rejection).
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

vec2 reproject(vec2 uv) {
    float d = texture(CurDepth, uv).r;
    vec4 p = InvViewProj * vec4(uv * 2.0 - 1.0, Params.x > 0.5 ? d : d * 2.0 - 1.0, 1.0);
    vec4 prev = PrevViewProj * vec4(p.xyz / p.w + CameraDelta.xyz, 1.0);
    return prev.xy / prev.w * 0.5 + 0.5;
}

void main() {
    vec2 t = 1.0 / ScreenData.xy;
    vec3 cur = texture(CurColor, texCoord).rgb;
    vec3 mn = cur, mx = cur;
    for (int j = -1; j <= 1; j++) {
        for (int i = -1; i <= 1; i++) {
            vec3 n = texture(CurColor, texCoord + vec2(i, j) * t).rgb;
            mn = min(mn, n); mx = max(mx, n);
        }
    }
    vec2 prevUv = reproject(texCoord);
    vec3 hist = texture(History, prevUv).rgb;
    vec3 clamped = clamp(hist, mn, mx);
    float w = Params.w > 0.5 ? Params.z : 0.0;
    if (any(lessThan(prevUv, vec2(0.0))) || any(greaterThan(prevUv, vec2(1.0)))) w = 0.0;
    w *= 1.0 - clamp(length(hist - clamped) * ScreenData.z * 4.0, 0.0, 1.0);
    fragColor = vec4(mix(cur, clamped, w), 1.0);
}
