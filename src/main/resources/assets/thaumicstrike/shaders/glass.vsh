#version 330 core
// Glass faces: Position + Offset is camera-relative; UV spans each face 0..1; Tint = rgb colour, a opacity.
in vec3 Position;
in vec2 UV;
in vec4 Tint;
uniform mat4 VP;
uniform vec3 Offset;
out vec3 relative;
out vec2 faceUV;
out vec4 tint;

void main() {
    relative = Position + Offset;
    faceUV = UV;
    tint = Tint;
    gl_Position = VP * vec4(relative, 1.0);
}
