#version 330 core
// Scar mesh: Position relative to the site's origin, Offset = origin - camera.
in vec3 Position;
uniform mat4 VP;
uniform vec3 Offset;
out vec3 local;
out vec3 relative;

void main() {
    local = Position;
    relative = Position + Offset;
    gl_Position = VP * vec4(relative, 1.0);
}
