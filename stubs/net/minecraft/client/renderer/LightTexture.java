// Stand-in for net.minecraft.client.renderer.LightTexture (Minecraft 1.21.1): compile surface for GameRendererMixin (no light map here).
package net.minecraft.client.renderer;

public class LightTexture {
    public void turnOnLightLayer() {}
    public void turnOffLightLayer() {}
}
