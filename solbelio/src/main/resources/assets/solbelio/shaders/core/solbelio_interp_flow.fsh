#version 330

// Flow-based frame-gen interpolation: as the camera-reprojection interpolation, but frame A is
// then searched around its reprojected position (5x5 steps of 2 px) for the best match to
// frame B's colour, so objects that moved on their own are blended with themselves instead of
// appearing twice.
uniform sampler2D ColorA;
uniform sampler2D ColorB;
uniform sampler2D DepthB;
uniform sampler2D DepthA;

layout(std140) uniform InterpConfig {
    mat4 InvViewProj;   // inverse of the in-between camera-relative view-projection
    mat4 ViewProjA;     // prior real frame
    mat4 ViewProjB;     // current real frame
    vec4 PosA;          // xyz = in-between camera position - frame A camera position
    vec4 PosB;          // xyz = in-between camera position - frame B camera position
    vec4 ScreenData;    // x = 1 if clip depth is [0,1] else [-1,1], z = fraction, w = live mode
    vec4 ExtraData;     // x = artifact guard, y = edge fill, z = reprojection quality (0..2)
};

in vec2 texCoord;
out vec4 fragColor;

bool inside(vec2 uv) { return all(greaterThanEqual(uv, vec2(0.0))) && all(lessThanEqual(uv, vec2(1.0))); }

void main() {
    float zr = ScreenData.x;
    float d = texture(DepthB, texCoord).r;
    vec4 p = InvViewProj * vec4(texCoord * 2.0 - 1.0, zr > 0.5 ? d : d * 2.0 - 1.0, 1.0);
    vec3 rel = p.xyz / p.w;
    vec4 ca = ViewProjA * vec4(rel + PosA.xyz, 1.0), cb = ViewProjB * vec4(rel + PosB.xyz, 1.0);
    vec2 uvA = ca.xy / ca.w * 0.5 + 0.5, uvB = clamp(cb.xy / cb.w * 0.5 + 0.5, 0.0, 1.0);
    vec3 colB = texture(ColorB, uvB).rgb;
    vec2 stepUv = 2.0 / vec2(textureSize(ColorA, 0));
    vec2 best = clamp(uvA, 0.0, 1.0);
    float bestErr = 1e9;
    for (int j = -2; j <= 2; j++) {
        for (int i = -2; i <= 2; i++) {
            vec2 uv = clamp(uvA + vec2(i, j) * stepUv, 0.0, 1.0);
            vec3 e = texture(ColorA, uv).rgb - colB;
            float err = dot(e, e) + 1e-4 * float(i * i + j * j);
            if (err < bestErr) { bestErr = err; best = uv; }
        }
    }
    vec3 colA = texture(ColorA, best).rgb;
    bool okA = ca.w > 0.0 && inside(uvA) && abs(texture(DepthA, best).r - texture(DepthB, uvB).r) < 0.05;
    float w = clamp(ScreenData.z, 0.0, 1.0);
    w = mix(w, 1.0, clamp(ExtraData.x * sqrt(bestErr) * 4.0, 0.0, 1.0));
    if (!okA) w = 1.0;
    fragColor = vec4(mix(colA, colB, w), 1.0);
}
