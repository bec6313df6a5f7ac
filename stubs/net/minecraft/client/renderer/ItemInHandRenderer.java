// Stand-in for net.minecraft.client.renderer.ItemInHandRenderer (Minecraft 1.21.1): compile surface for GameRendererMixin (no held items here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.LocalPlayer;

public class ItemInHandRenderer {
    public void renderHandsWithItems(float partialTicks, PoseStack poseStack, MultiBufferSource.BufferSource buffer, LocalPlayer playerEntity, int combinedLight) {}
}
