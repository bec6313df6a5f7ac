#version 330 core
// One instance per sprite, 12 floats (3 texels) of ParticleData as ParticleBatch writes them:
// position, life | colour, width | length, glow, yaw, pitch. A quad facing the camera, stretched along
// the streak direction (yaw, pitch; 0, 0 = up).
uniform samplerBuffer ParticleData;
uniform mat4 VP;
uniform vec3 CameraRelative, CameraRight, CameraUp;
uniform int DetailPass;
uniform float Bloom, Geometry;
out vec2 corner;
out vec3 color;
out float viewDistance;

void main() {
    vec4 a = texelFetch(ParticleData, gl_InstanceID * 3), b = texelFetch(ParticleData, gl_InstanceID * 3 + 1),
            c = texelFetch(ParticleData, gl_InstanceID * 3 + 2);
    corner = vec2(gl_VertexID & 1, gl_VertexID >> 1) * 2.0 - 1.0;
    vec3 axis = vec3(sin(c.w) * cos(c.z), cos(c.w), sin(c.w) * sin(c.z));
    float size = b.w * (DetailPass == 1 ? 1.0 : 3.0);
    vec3 position = a.xyz - CameraRelative + (CameraRight * corner.x + CameraUp * corner.y) * size + axis * corner.y * c.x * 0.5;
    color = b.rgb * a.w * c.y * Geometry * (DetailPass == 1 ? 1.0 : 0.35 * Bloom);
    viewDistance = length(position);
    gl_Position = VP * vec4(position, 1.0);
}
