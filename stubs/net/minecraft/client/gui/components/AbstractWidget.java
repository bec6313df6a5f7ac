// Stand-in for net.minecraft.client.gui.components.AbstractWidget (Minecraft 1.21.1): a rectangle that takes clicks, drags and releases.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected int width, height;
    private int x, y;
    private Component message;
    private boolean focused;
    protected boolean isHovered;
    public boolean active = true, visible = true;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    @Override public final void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        isHovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        renderWidget(graphics, mouseX, mouseY, partialTick);
    }
    protected abstract void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    public void onClick(double mouseX, double mouseY) {}
    public void onRelease(double mouseX, double mouseY) {}
    protected void onDrag(double mouseX, double mouseY, double dx, double dy) {}
    protected boolean isValidClickButton(int button) { return button == 0; }
    protected boolean clicked(double mx, double my) {
        return active && visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    /**
     * Unlike the real widget, this plays no click sound before calling onClick.
     */
    @Override public boolean mouseClicked(double mx, double my, int button) {
        if (!isValidClickButton(button) || !clicked(mx, my)) return false;
        onClick(mx, my);
        return true;
    }
    @Override public boolean mouseReleased(double mx, double my, int button) {
        if (!isValidClickButton(button)) return false;
        onRelease(mx, my);
        return true;
    }
    @Override public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (!isValidClickButton(button)) return false;
        onDrag(mx, my, dx, dy);
        return true;
    }
    @Override public boolean isMouseOver(double mx, double my) { return clicked(mx, my); }
    @Override public void setFocused(boolean focused) { this.focused = focused; }
    @Override public boolean isFocused() { return focused; }
    public boolean isActive() { return visible && active; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
