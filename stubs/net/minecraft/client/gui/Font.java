// Stand-in for net.minecraft.client.gui.Font (Minecraft 1.21.1): measures and draws text with a java.awt font (9-pixel lines).
package net.minecraft.client.gui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class Font {
    public final int lineHeight = 9;
    private final java.awt.Font awt = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 10);
    private final java.awt.FontMetrics metrics;

    /** Host constructor (the real one takes the game's font sets). */
    public Font() {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        metrics = g.getFontMetrics(awt);
        g.dispose();
    }

    public int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) width += metrics.charWidth(text.codePointAt(i));
        return width;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int width = 0, i = 0;
        while (i < text.length()) {
            width += metrics.charWidth(text.codePointAt(i));
            if (width > maxWidth) break;
            i = text.offsetByCodePoints(i, 1);
        }
        return text.substring(0, i);
    }

    /** Draws text with its top at y; returns the x after it, like the real drawInBatch. */
    int draw(Graphics2D g, String text, int x, int y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        g.setFont(awt);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        if (shadow) {
            g.setColor(new java.awt.Color((color & 0xFF000000) | (color & 0xFCFCFC) >> 2, true));
            g.drawString(text, x + 1, y + 8);
        }
        g.setColor(new java.awt.Color(color, true));
        g.drawString(text, x, y + 7);
        return x + width(text) + (shadow ? 1 : 0);
    }
}
