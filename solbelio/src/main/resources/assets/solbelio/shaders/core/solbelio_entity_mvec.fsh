#version 330

// Entity motion vectors (RG16F): camera motion vectors, plus, for pixels inside a moving
// entity's screen box and depth range, that entity's own world-space motion.
uniform sampler2D InDepth;

layout(std140) uniform MvecConfig {
    mat4 InvViewProj;    // inverse of the current camera-relative view-projection
    mat4 PrevViewProj;   // previous view-projection
    vec4 CameraDelta;    // xyz = current camera position - previous camera position
    vec4 Params;         // x = 1 if clip depth is [0,1] else [-1,1], y = entity count (0..32)
    vec4 Entities[96];   // per entity: [dx, dy, dz, _] (prev - cur), [uvMin.xy, uvMax.xy], [zMin, zMax, _, _]
};

in vec2 texCoord;
out vec4 fragColor;

void main() {
    float d = texture(InDepth, texCoord).r;
    vec4 p = InvViewProj * vec4(texCoord * 2.0 - 1.0, Params.x > 0.5 ? d : d * 2.0 - 1.0, 1.0);
    vec3 rel = p.xyz / p.w + CameraDelta.xyz;
    int count = min(int(Params.y), 32);
    for (int i = 0; i < count; i++) {
        vec4 box = Entities[i * 3 + 1];
        vec2 z = Entities[i * 3 + 2].xy;
        if (all(greaterThanEqual(texCoord, box.xy)) && all(lessThanEqual(texCoord, box.zw)) && d >= z.x && d <= z.y) {
            rel += Entities[i * 3].xyz;
            break;
        }
    }
    vec4 prev = PrevViewProj * vec4(rel, 1.0);
    vec2 motion = prev.w > 0.0 ? prev.xy / prev.w * 0.5 + 0.5 - texCoord : vec2(0.0);
    fragColor = vec4(motion, 0.0, 1.0);
}
