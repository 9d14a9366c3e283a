#version 330

// UI alpha: the final frame with alpha = where the HUD was drawn, i.e. where the final frame
// differs from the HUD-less frame.
uniform sampler2D Final;
uniform sampler2D Hudless;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec3 f = texture(Final, texCoord).rgb;
    vec3 h = texture(Hudless, texCoord).rgb;
    vec3 d = abs(f - h);
    float ui = smoothstep(0.5 / 255.0, 2.0 / 255.0, max(d.r, max(d.g, d.b)));
    fragColor = vec4(f, ui);
}
