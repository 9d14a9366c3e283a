#version 330

// Fullscreen triangle from gl_VertexID alone: every pass draws 3 vertices, no vertex buffer.
out vec2 texCoord;

void main() {
    vec2 uv = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));
    gl_Position = vec4(uv * 2.0 - 1.0, 0.0, 1.0);
    texCoord = uv;
}
