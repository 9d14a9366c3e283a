#version 330

// Frame-gen interpolation: each pixel of the in-between view is unprojected with frame B's
// depth, projected into both real frames, and their colours blended by the fraction. Where
// frame A's depth disagrees (the point was hidden in A) or the frames differ (artifact guard)
// the newest frame B wins; live mode warps B alone. Edge fill softens areas neither frame saw.
uniform sampler2D ColorA;
uniform sampler2D ColorB;
uniform sampler2D DepthB;
uniform sampler2D DepthA;

layout(std140) uniform InterpConfig {
    mat4 InvViewProj;   // inverse of the in-between (or live) camera-relative view-projection
    mat4 ViewProjA;     // prior real frame
    mat4 ViewProjB;     // current real frame
    vec4 PosA;          // xyz = in-between camera position - frame A camera position
    vec4 PosB;          // xyz = in-between camera position - frame B camera position
    vec4 ScreenData;    // x = 1 if clip depth is [0,1] else [-1,1], z = fraction, w = live mode
    vec4 ExtraData;     // x = artifact guard, y = edge fill, z = reprojection quality (0..2)
};

in vec2 texCoord;
out vec4 fragColor;

vec4 toClip(mat4 vp, vec3 p) { return vp * vec4(p, 1.0); }
bool inside(vec2 uv) { return all(greaterThanEqual(uv, vec2(0.0))) && all(lessThanEqual(uv, vec2(1.0))); }

void main() {
    float zr = ScreenData.x;
    float d = texture(DepthB, texCoord).r;
    vec4 p = InvViewProj * vec4(texCoord * 2.0 - 1.0, zr > 0.5 ? d : d * 2.0 - 1.0, 1.0);
    vec3 rel = p.xyz / p.w;
    vec4 ca = toClip(ViewProjA, rel + PosA.xyz), cb = toClip(ViewProjB, rel + PosB.xyz);
    vec2 uvA = ca.xy / ca.w * 0.5 + 0.5, uvB = cb.xy / cb.w * 0.5 + 0.5;
    bool okA = ca.w > 0.0 && inside(uvA), okB = cb.w > 0.0 && inside(uvB);
    float expectA = zr > 0.5 ? ca.z / ca.w : ca.z / ca.w * 0.5 + 0.5;
    if (abs(expectA - texture(DepthA, uvA).r) > 0.002) okA = false;
    vec3 colA = texture(ColorA, clamp(uvA, 0.0, 1.0)).rgb, colB = texture(ColorB, clamp(uvB, 0.0, 1.0)).rgb;
    float w = ScreenData.w > 0.5 ? 1.0 : clamp(ScreenData.z, 0.0, 1.0);
    vec3 diff = abs(colA - colB);
    w = mix(w, 1.0, clamp(ExtraData.x * max(diff.r, max(diff.g, diff.b)) * 4.0, 0.0, 1.0));
    if (!okA) w = 1.0;
    if (!okB && okA && (ScreenData.w < 0.5 || ExtraData.z >= 1.0)) w = 0.0;
    vec3 c = mix(colA, colB, w);
    if (!okA && !okB && ExtraData.y > 0.5) {
        vec2 e = clamp(uvB, 0.0, 1.0), s = 4.0 / vec2(textureSize(ColorB, 0));
        c = 0.25 * (texture(ColorB, e + vec2(s.x, 0.0)).rgb + texture(ColorB, e - vec2(s.x, 0.0)).rgb
                  + texture(ColorB, e + vec2(0.0, s.y)).rgb + texture(ColorB, e - vec2(0.0, s.y)).rgb);
    }
    fragColor = vec4(c, 1.0);
}
