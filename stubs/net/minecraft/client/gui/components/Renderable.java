// Stand-in for net.minecraft.client.gui.components.Renderable (Minecraft 1.21.1): something a screen paints.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public interface Renderable {
    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
