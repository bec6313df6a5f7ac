// Stand-in for net.minecraft.client.gui.components.Button (Minecraft 1.21.1): a labelled widget that runs its OnPress on a click or Enter/Space.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    protected final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    public void onPress() { onPress.onPress(this); }
    @Override public void onClick(double mouseX, double mouseY) { onPress(); }
    @Override public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Presses on Enter, Space or keypad Enter as the real button does, but plays no click
        // sound.
        if (!active || !visible || key != 257 && key != 32 && key != 335) return false;
        onPress();
        return true;
    }

    /**
     * Draws flat filled rectangles with an outline, where the real button draws its sprite
     * textures.
     */
    @Override protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        g.fill(x, y, x + width, y + height, !active ? 0xFF2A2A2A : isHovered || isFocused() ? 0xFF7A7A9A : 0xFF5A5A6A);
        g.renderOutline(x, y, width, height, isFocused() ? 0xFFFFFFFF : 0xFF000000);
        var font = Minecraft.getInstance().font;
        g.drawCenteredString(font, getMessage(), x + width / 2, y + (height - 8) / 2, active ? 0xFFFFFF : 0xA0A0A0);
    }

    public interface OnPress { void onPress(Button button); }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;

        public Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }
        public Builder bounds(int x, int y, int width, int height) {
            this.x = x; this.y = y; this.width = width; this.height = height;
            return this;
        }
        public Button build() { return new Button(x, y, width, height, message, onPress); }
    }
}
