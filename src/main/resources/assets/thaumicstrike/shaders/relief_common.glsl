// Rune circles: the built-in rune cache (2 x 2 atlas, one tile per detail level) or a pattern mask's
// distance field; channels outer ring, inner figure, runes. Timing curves as ReliefMath.
uniform sampler2D RuneCache;
uniform sampler2DArray PatternMasks;

float launchPulse(float t) { return smoothstep(32.0, 32.12, t) * (1.0 - smoothstep(32.12, 32.6, t)); }
float breath(float t, int layer) {
    float a = (0.08 - 0.05 * smoothstep(32.6, 34.6, t)) * smoothstep(16.0, 20.0, t);
    return 1.0 + a * sin((t - 16.0) * 6.28318531 / 3.0 + float(layer) * 1.15);
}
float halo(float t) { return 1.0 - 0.15 * smoothstep(31.4, 32.0, t) * (1.0 - smoothstep(32.0, 32.6, t)); }
float convergenceClock(float t) {
    float u = clamp((t - 28.0) / 3.4, 0.0, 1.0);
    return t * 0.34 + 0.16 * (3.4 * (u * u * u - 0.5 * u * u * u * u) + max(0.0, t - 31.4));
}
vec2 rotate(vec2 p, float a) { float c = cos(a), s = sin(a); return vec2(c * p.x - s * p.y, s * p.x + c * p.y); }
float channel(vec2 p, int c, int detail, int pattern) {
    if (dot(p, p) > 1.0) return 0.0;
    if (pattern >= 0) return 1.0 - smoothstep(-0.002, 0.002, texture(PatternMasks, vec3(p * 0.5 + 0.5, float(pattern)))[c]);
    vec2 tile = vec2(detail & 1, detail >> 1);
    return texture(RuneCache, (tile + p * 0.5 + 0.5) * 0.5)[c];
}
// p: position in units of the circle's radius; each channel turns by its own angle and breathes at time t.
vec3 runes(vec2 p, vec3 turn, int detail, int pattern, float t) {
    detail = clamp(detail, 0, 3);
    return vec3(channel(rotate(p, turn.x) / breath(t, 0), 0, detail, pattern),
            channel(rotate(p, turn.y) / breath(t, 1), 1, detail, pattern),
            channel(rotate(p, turn.z) / breath(t, 2), 2, detail, pattern));
}
