#version 330 core

// The full-screen triangle every pass draws with draw(3, 1, 0, 0): no vertex buffer, the three
// corners come from gl_VertexID and cover the whole target.
out vec2 texCoord;

void main() {
    vec2 uv = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
    texCoord = uv;
    gl_Position = vec4(uv * 2.0 - 1.0, 0.0, 1.0);
}
