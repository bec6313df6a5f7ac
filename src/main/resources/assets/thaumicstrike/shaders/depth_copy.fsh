#version 330 core
// The scene's window depth (0..1, 1 = sky) into the R32F scene-depth texture.
uniform sampler2D SourceDepth;
out vec4 fragColor;

void main() {
    fragColor = vec4(texelFetch(SourceDepth, ivec2(gl_FragCoord.xy), 0).r);
}
