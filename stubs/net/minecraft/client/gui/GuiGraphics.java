// Stand-in for net.minecraft.client.gui.GuiGraphics (Minecraft 1.21.1): paints rectangles, outlines and text onto a BufferedImage with alpha blending.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final BufferedImage image;
    private final Graphics2D g;

    /** Host constructor: everything drawn lands in the image (one GUI pixel per image pixel). */
    public GuiGraphics(BufferedImage image) {
        this.image = image;
        g = image.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
    }


    /**
     * Coordinates are painted as given, with no pose transform or scissor, unlike Minecraft's
     * GuiGraphics, which applies its pose and scissor stacks.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        int left = Math.min(x1, x2), top = Math.min(y1, y2);
        g.setColor(new Color(color, true));
        g.fillRect(left, top, Math.max(x1, x2) - left, Math.max(y1, y2) - top);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return text == null ? 0 : font.draw(g, text, x, y, color, dropShadow);
    }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        String s = text.getString();
        drawString(font, s, x - font.width(s) / 2, y, color);
    }
}
