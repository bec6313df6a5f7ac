#version 330 core
// One instance per accent, 16 floats (4 texels) of ParticleData as AccentBatch writes them:
// [0..2] start, [3] width, [4..6] end, [7..9] colour, [10] life, [11] glow, [12..15] unused.
// A ribbon from start to end facing the camera.
uniform samplerBuffer ParticleData;
uniform mat4 VP;
uniform vec3 CameraRelative;
uniform int DetailPass;
uniform float Bloom, Geometry;
out vec2 corner;
out vec3 color;
out float viewDistance;

void main() {
    vec4 a = texelFetch(ParticleData, gl_InstanceID * 4), b = texelFetch(ParticleData, gl_InstanceID * 4 + 1),
            c = texelFetch(ParticleData, gl_InstanceID * 4 + 2);
    corner = vec2(gl_VertexID & 1, gl_VertexID >> 1) * 2.0 - 1.0;
    vec3 start = a.xyz - CameraRelative, along = b.xyz - a.xyz, middle = start + along * (corner.x * 0.5 + 0.5);
    vec3 side = normalize(cross(along, middle) + vec3(1e-5));
    vec3 position = middle + side * corner.y * a.w * (DetailPass == 1 ? 1.0 : 3.0);
    color = vec3(b.w, c.xy) * c.z * c.w * Geometry * (DetailPass == 1 ? 1.0 : 0.35 * Bloom);
    viewDistance = length(position);
    gl_Position = VP * vec4(position, 1.0);
}
