// Stand-in for net.minecraft.client.gui.components.events.GuiEventListener (Minecraft 1.21.1): the input callbacks a screen hands to its children.
package net.minecraft.client.gui.components.events;

/**
 * Lacks mouseMoved, mouseScrolled and keyReleased, which Minecraft's interface has.
 */
public interface GuiEventListener {
    default boolean mouseClicked(double x, double y, int button) { return false; }
    default boolean mouseReleased(double x, double y, int button) { return false; }
    default boolean mouseDragged(double x, double y, int button, double dx, double dy) { return false; }
    default boolean keyPressed(int key, int scanCode, int modifiers) { return false; }
    default boolean charTyped(char c, int modifiers) { return false; }
    default boolean isMouseOver(double x, double y) { return false; }
    void setFocused(boolean focused);
    boolean isFocused();
}
