#version 330 core
// One depth-peeled glass layer: the nearest glass beyond the previous layer (PreviousDepth, camera
// distance) and in front of the scene (SceneDepth, window depth). fragColor = rgb transmittance and
// a = camera distance (layer cleared to 1, 1, 1, 1024); surfaceData = distance for the next peel.
in vec3 relative;
in vec2 faceUV;
in vec4 tint;
uniform sampler2D PreviousDepth, SceneDepth;
out vec4 fragColor;
out vec4 surfaceData;

void main() {
    ivec2 pixel = ivec2(gl_FragCoord.xy);
    float d = length(relative);
    if (d <= texelFetch(PreviousDepth, pixel, 0).r + 0.01 || gl_FragCoord.z > texelFetch(SceneDepth, pixel, 0).r + 1e-5) discard;
    vec2 edge = min(faceUV, 1.0 - faceUV);
    float opacity = clamp(tint.a * (0.6 + 0.4 * (1.0 - smoothstep(0.0, 0.08, min(edge.x, edge.y)))), 0.0, 1.0);
    fragColor = vec4(mix(vec3(1.0), tint.rgb, opacity) * (1.0 - 0.3 * opacity), d);
    surfaceData = vec4(d);
}
