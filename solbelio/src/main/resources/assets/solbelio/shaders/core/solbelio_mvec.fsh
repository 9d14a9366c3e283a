#version 330

// Camera motion vectors (RG16F): for each pixel, the UV offset to where its surface was in the
// previous frame, from the scene depth (internal size, by UV) and the two view-projections.
// The first-person hand (depth below the hand threshold) gets zero motion when enabled.
uniform sampler2D InDepth;

layout(std140) uniform MvecConfig {
    mat4 InvViewProj;   // inverse of the current camera-relative view-projection
    mat4 PrevViewProj;  // previous view-projection
    vec4 CameraDelta;   // xyz = current camera position - previous camera position
    vec4 Params;        // x = 1 if clip depth is [0,1] else [-1,1], y = hand depth max, z = 1 to zero hand motion
};

in vec2 texCoord;
out vec4 fragColor;

void main() {
    float d = texture(InDepth, texCoord).r;
    vec4 p = InvViewProj * vec4(texCoord * 2.0 - 1.0, Params.x > 0.5 ? d : d * 2.0 - 1.0, 1.0);
    vec4 prev = PrevViewProj * vec4(p.xyz / p.w + CameraDelta.xyz, 1.0);
    vec2 motion = prev.w > 0.0 ? prev.xy / prev.w * 0.5 + 0.5 - texCoord : vec2(0.0);
    if (Params.z > 0.5 && d < Params.y) motion = vec2(0.0);
    fragColor = vec4(motion, 0.0, 1.0);
}
