// Stand-in for net.minecraft.client.gui.components.EditBox (Minecraft 1.21.1): a one-line text field with cursor, selection and a responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32, cursorPos, highlightPos;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public String getValue() { return value; }
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = highlightPos = value.length();
        changed();
    }
    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) { value = value.substring(0, length); cursorPos = Math.min(cursorPos, length); highlightPos = Math.min(highlightPos, length); changed(); }
    }
    private void changed() { if (responder != null) responder.accept(value); }

    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos), end = Math.max(cursorPos, highlightPos);
        StringBuilder typed = new StringBuilder();
        for (char c : text.toCharArray()) if (allowed(c)) typed.append(c);
        int room = maxLength - value.length() + (end - start);
        String insert = typed.length() > room ? typed.substring(0, Math.max(0, room)) : typed.toString();
        value = value.substring(0, start) + insert + value.substring(end);
        cursorPos = highlightPos = start + insert.length();
        changed();
    }
    private void deleteChars(int count) {
        if (cursorPos == highlightPos) highlightPos = Math.max(0, Math.min(value.length(), cursorPos + count));
        insertText("");
    }
    private static boolean allowed(char c) { return c != '\u00a7' && c >= ' ' && c != 127; }
    private boolean canConsumeInput() { return visible && isFocused(); }

    /**
     * Handles only select-all, Backspace, Delete, the arrows, Home and End. The real box also
     * copies, cuts and pastes with Ctrl, and moves or deletes by whole words.
     */
    @Override public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean shift = (modifiers & 1) != 0;
        switch (key) {
            case 65 -> { if ((modifiers & 2) == 0) return false; highlightPos = 0; cursorPos = value.length(); }
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 262 -> moveCursorTo(cursorPos + 1, shift);
            case 263 -> moveCursorTo(cursorPos - 1, shift);
            case 268 -> moveCursorTo(0, shift);
            case 269 -> moveCursorTo(value.length(), shift);
            default -> { return false; }
        }
        return true;
    }
    public void moveCursorTo(int position, boolean extendSelection) {
        cursorPos = Math.max(0, Math.min(value.length(), position));
        if (!extendSelection) highlightPos = cursorPos;
    }
    @Override public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput() || !allowed(c)) return false;
        insertText(Character.toString(c));
        return true;
    }
    @Override public void onClick(double mouseX, double mouseY) {
        // Counts from the box's left edge and ignores Shift. The real box counts from its scroll
        // offset and extends the selection when Shift is held.
        moveCursorTo(font.plainSubstrByWidth(value, (int) Math.floor(mouseX) - getX() - 4).length(), false);
    }

    @Override protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY(), textY = y + (height - 8) / 2;
        g.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        // Shows only the leading text that fits and draws no cursor past it. The real box scrolls
        // to keep the cursor in view and blinks the cursor.
        String shown = font.plainSubstrByWidth(value, width - 8);
        if (isFocused() && cursorPos != highlightPos) {
            int a = font.width(shown.substring(0, Math.min(shown.length(), Math.min(cursorPos, highlightPos))));
            int b = font.width(shown.substring(0, Math.min(shown.length(), Math.max(cursorPos, highlightPos))));
            g.fill(x + 4 + a, textY - 1, x + 4 + b, textY + font.lineHeight, 0xFF3050C0);
        }
        g.drawString(font, shown, x + 4, textY, active ? 0xE0E0E0 : 0x707070);
        if (isFocused() && cursorPos <= shown.length()) {
            int cx = x + 4 + font.width(shown.substring(0, cursorPos));
            g.fill(cx, textY - 1, cx + 1, textY + font.lineHeight, 0xFFD0D0D0);
        }
    }
}
