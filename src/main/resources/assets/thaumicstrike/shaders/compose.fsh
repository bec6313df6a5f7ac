#version 330 core
// The effect layers over the scene: shake, heat shimmer around the main beam, darkening near the strike,
// the relief, ritual and soft layers (screen-added, so the scene stays where they are empty), flash, impact.
#include "occlusion.glsl"
in vec2 texCoord;
uniform sampler2D SceneColor, RitualColor, SoftColor, ReliefColor, ReliefMeta;
uniform int SeparateRelief;
uniform vec3 CameraRelative;
uniform vec4 DistortionBeam;
uniform vec2 DistortionHeight;
uniform float Time, Darken, Flash, Distortion, LocalDistortion, Shake, Impact;
out vec4 fragColor;

void main() {
    vec3 dir = viewRay(texCoord);
    float scene = sceneDistance(texCoord);
    vec2 w = CameraRelative.xz - DistortionBeam.xz, d = dir.xz;
    float t = max(0.0, -dot(w, d) / max(dot(d, d), 1e-6)), y = CameraRelative.y + dir.y * t;
    float shimmer = Distortion * (0.004 + 0.004 * LocalDistortion) * step(t, scene)
            * (1.0 - smoothstep(DistortionBeam.w, DistortionBeam.w * 2.5 + 1.0, length(w + d * t)))
            * step(DistortionHeight.x, y) * step(y, DistortionHeight.y);
    vec2 uv = texCoord + Shake * 0.0015 * vec2(sin(Time * 61.0), cos(Time * 47.0));
    vec3 color = texture(SceneColor, uv + shimmer * vec2(sin(y * 0.8 - Time * 12.0), cos(t * 0.5 + Time * 9.0))).rgb;
    vec3 p = CameraRelative + dir * min(scene, 256.0);
    color *= (1.0 - 0.6 * Darken * (1.0 - smoothstep(64.0, 192.0, length(p.xz)))) * texture(ReliefMeta, uv).y;
    vec4 relief = texture(ReliefColor, uv);
    if (SeparateRelief == 1) color = mix(color, min(relief.rgb, 1.0), clamp(relief.a, 0.0, 1.0) * 0.5);
    vec3 light = (SeparateRelief == 1 ? relief.rgb * 0.5 : relief.rgb) + texture(RitualColor, uv).rgb + texture(SoftColor, uv).rgb;
    color += (1.0 - color) * (1.0 - exp(-max(light, 0.0)));
    color = mix(color, vec3(1.0), clamp(Flash, 0.0, 1.0) * 0.85) + Impact * 0.25 * max(0.0, 1.0 - length(texCoord - 0.5));
    fragColor = vec4(color, 1.0);
}
