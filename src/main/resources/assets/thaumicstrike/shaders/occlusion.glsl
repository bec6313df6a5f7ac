// Shared by the effect passes: view rays, scene distance and the glass layers in front of a point.
uniform sampler2D SceneDepth;
uniform sampler2DArray GlassLayers;
uniform int GlassLayerCount;
uniform mat4 InverseVP;
uniform vec4 Theme;

vec3 unproject(vec2 uv, float depth) {
    vec4 p = InverseVP * vec4(vec3(uv, depth) * 2.0 - 1.0, 1.0);
    return p.xyz / p.w;
}
vec3 viewRay(vec2 uv) { return normalize(unproject(uv, 0.5)); }
// Camera distance of the scene at uv; 1024 for the sky.
float sceneDistance(vec2 uv) {
    float d = texture(SceneDepth, uv).r;
    return d >= 1.0 ? 1024.0 : length(unproject(uv, d));
}
// Light from distance t: 0 behind the scene, tinted by each glass layer (rgb transmittance, a distance) in front.
vec3 visible(vec2 uv, float t, float scene) {
    vec3 c = vec3(step(t, scene));
    for (int i = 0; i < GlassLayerCount; i++) {
        vec4 g = texture(GlassLayers, vec3(uv, float(i)));
        if (g.a < t) c *= g.rgb;
    }
    return c;
}
vec3 themed(vec3 c) { return mix(c, Theme.rgb * max(c.r, max(c.g, c.b)), Theme.a); }
