// Stand-in for net.minecraft.client.gui.screens.Screen (Minecraft 1.21.1): laid out by init(Minecraft, width, height); hands input to its widgets like the real container handler.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable {
    protected final Component title;
    public int width, height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging, initialized;

    protected Screen(Component title) { this.title = title; }


    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (initialized) clearWidgets();
        init();
        initialized = true;
    }
    protected void init() {}

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }
    protected void clearWidgets() { renderables.clear(); children.clear(); setFocused(null); }
    public List<? extends GuiEventListener> children() { return children; }

    /**
     * Draws only the widgets, where the real screen first renders its background.
     */
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : renderables) r.render(graphics, mouseX, mouseY, partialTick);
    }

    public void tick() {}
    public void removed() {}
    public void onClose() { minecraft.setScreen(null); }
    public boolean isPauseScreen() { return true; }
    public boolean shouldCloseOnEsc() { return true; }

    public void setFocused(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    public boolean mouseClicked(double x, double y, int button) {
        for (GuiEventListener child : children)
            if (child.mouseClicked(x, y, button)) {
                setFocused(child);
                if (button == 0) dragging = true;
                return true;
            }
        return false;
    }
    public boolean mouseReleased(double x, double y, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.mouseReleased(x, y, button);
        }
        for (GuiEventListener child : children) if (child.isMouseOver(x, y)) return child.mouseReleased(x, y, button);
        return false;
    }
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.mouseDragged(x, y, button, dx, dy);
    }
    /**
     * Besides Escape, only the focused child sees keys. The real screen also moves focus with Tab
     * and the arrow keys.
     */
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (key == 256 && shouldCloseOnEsc()) { onClose(); return true; }
        return focused != null && focused.keyPressed(key, scanCode, modifiers);
    }
    public boolean charTyped(char c, int modifiers) { return focused != null && focused.charTyped(c, modifiers); }
}
