// Stand-in for net.minecraft.client.renderer.ScreenEffectRenderer (Minecraft 1.21.1): compile surface for GameRendererMixin (no overlays here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;

public class ScreenEffectRenderer {
    public static void renderScreenEffect(Minecraft minecraft, PoseStack poseStack) {}
}
