// Stand-in for net.minecraft.client.renderer.entity.EntityRenderDispatcher (Minecraft 1.21.1): compile surface for GameRendererMixin.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    // no light engine here: every entity stands in full sky light and no block light
    public <E extends Entity> int getPackedLightCoords(E entity, float partialTicks) { return 15 << 20; }
}
