/*
 * Lets the player pick a theme color in HSV through a drawn saturation/value square, a hue strip
 * and a hex field, and toggle the color override and the cinematic camera. Edits stay in the
 * screen's fields until the save button writes them to ClientConfig and saves the spec. Cancel or
 * Escape just returns to the parent. The hex field and the hue, saturation and value floats are
 * kept in step both ways, and updatingHex breaks the loop when code writes the field.
 */
package local.thaumicstrike.client;

import java.awt.Color;

import local.thaumicstrike.ClientConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;

/** Color picker and camera settings, with a link to NeoForge's own configuration UI. */
public final class VisualSettingsScreen extends Screen {
    private final Screen parent;
    private final ModContainer container;
    private EditBox hex;
    private Button save;
    /**
     * Placeholders only; the constructor replaces them from the saved color.
     */
    private float hue = 0.75f, saturation = 0.65f, value = 1;
    /**
     * Top-left corner of the 300-pixel-wide layout, recomputed in init on each resize.
     */
    private int x, y;
    private boolean override, cinematic, updatingHex;
    private String status = "";

    public VisualSettingsScreen(ModContainer container, Screen parent) {
        super(Component.literal("奇术打击 · 视觉与运镜"));
        this.container = container;
        this.parent = parent;
        this.override = ClientConfig.THEME_OVERRIDE.get();
        this.cinematic = ClientConfig.CINEMATIC.get();
        decode(ClientConfig.THEME_COLOR.get());
    }

    private void decode(String hex) {
        // Expects "#RRGGBB". The part after '#' is parsed as base 16 and split into 8-bit
        // channels, and RGBtoHSB returns each component in [0, 1].
        int argb = Integer.parseInt(hex.substring(1), 16);
        float[] hsv = Color.RGBtoHSB((argb >> 16) & 255, (argb >> 8) & 255,
            argb & 255, null);
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
    }

    @Override
    protected void init() {
        // x centers the 300-pixel panel, and y stays at least 32 pixels from the top.
        x = width / 2 - 150;
        y = Math.max(32, height / 2 - 105);
        hex = new EditBox(font, x + 190, y + 26, 110, 20, Component.literal("色码 #RRGGBB"));
        hex.setMaxLength(7);
        hex.setValue(String.format("#%06X", Color.HSBtoRGB(hue, saturation, value) & 0xFFFFFF));
        // Save is enabled only while the text is a full six-digit hex code. Typed values are
        // decoded into HSV, but updateHex's own writes are not, because decoding a grey would lose
        // the hue: value 0 yields #000000, which decodes back to hue 0.
        hex.setResponder(s -> {
            boolean ok = s.matches("#[0-9a-fA-F]{6}");
            // save is only assigned further down in init, so it can still be null here.
            if (save != null) {
                save.active = ok;
            }
            if (ok && !updatingHex) {
                decode(s);
            }
        });
        addRenderableWidget(hex);
        addRenderableWidget(Button.builder(label("自定义颜色", override), b -> {
            override = !override;
            b.setMessage(label("自定义颜色", override));
        }).bounds(x + 190, y + 52, 110, 20).build());
        addRenderableWidget(Button.builder(Component.literal("音乐与卡点"),
            b -> minecraft.setScreen(new MusicScreen(this)))
            .bounds(x + 190, y + 98, 110, 20).build());
        addRenderableWidget(Button.builder(label("自动运镜", cinematic), b -> {
            cinematic = !cinematic;
            b.setMessage(label("自动运镜", cinematic));
        }).bounds(x, y + 125, 145, 20).build());
        addRenderableWidget(Button.builder(Component.literal("重新加载机位文件"),
            b -> status = CinematicCamera.reload()).bounds(x + 155, y + 125, 145, 20).build());
        addRenderableWidget(Button.builder(Component.literal("更多模组配置"),
            b -> minecraft.setScreen(new ConfigurationScreen(container, this)))
            .bounds(x, y + 150, 145, 20).build());
        addRenderableWidget(Button.builder(Component.literal("恢复紫色"),
            b -> {
                decode("#A855FF");
                updateHex();
            }).bounds(x + 155, y + 150, 145, 20).build());
        save = addRenderableWidget(Button.builder(Component.literal("保存并返回"), b -> {
            // The hex is stored in upper case, and the camera is started or cancelled at once to
            // match the saved choice.
            ClientConfig.THEME_COLOR.set(hex.getValue().toUpperCase());
            ClientConfig.THEME_OVERRIDE.set(override);
            ClientConfig.CINEMATIC.set(cinematic);
            ClientConfig.SPEC.save();
            if (!cinematic) CinematicCamera.cancel();
            else CinematicCamera.begin();
            onClose();
        }).bounds(x, y + 178, 145, 20).build());
        addRenderableWidget(Button.builder(Component.literal("取消"),
            b -> onClose()).bounds(x + 155, y + 178, 145, 20).build());
    }

    private static Component label(String title, boolean value) {
        return Component.literal(title + "：" + (value ? "开" : "关"));
    }
    private void updateHex() {
        // Raises the guard around setValue, so the responder skips decoding for this programmatic
        // update.
        updatingHex = true;
        hex.setValue(String.format("#%06X", Color.HSBtoRGB(hue, saturation, value) & 0xFFFFFF));
        updatingHex = false;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The panel background is drawn before the widgets, so they appear on top of it.
        g.fill(x - 12, y - 29, x + 312, y + 222, 0xEB100B1D);
        super.render(g, mouseX, mouseY, partial);
        g.drawCenteredString(font, title, width / 2, y - 20, 0xFFFFFF);
        // Draws 3-pixel cells over a 174×90 area. Saturation rises left to right as px/173 and
        // value falls top to bottom as 1 − py/89; HSBtoRGB sets alpha to 0xFF, so the fills are
        // opaque.
        for (int py = 0; py < 90; py += 3)
            for (int px = 0; px < 174; px += 3)
                g.fill(x + px, y + py, x + px + 3, y + py + 3,
                    Color.HSBtoRGB(hue, px / 173f, 1 - py / 89f));
        // Hue strip in 2-pixel columns, at full saturation and value.
        for (int px = 0; px < 174; px += 2)
            g.fill(x + px, y + 98, x + px + 2, y + 110,
                Color.HSBtoRGB(px / 173f, 1, 1));
        // Marker for the current saturation and value, using the same 173 and 89 scales as the
        // grid.
        int cx = x + Math.round(saturation * 173), cy = y + Math.round((1 - value) * 89);
        g.renderOutline(cx - 3, cy - 3, 7, 7, 0xFFFFFFFF);
        g.fill(x + 190, y, x + 300, y + 18, Color.HSBtoRGB(hue, saturation, value));
        g.drawString(font, "ESC 退出当前运镜", x + 185, y + 82, 0xBDB4CD, false);
        if (!status.isEmpty())
            g.drawString(font, font.plainSubstrByWidth(status, 300), x, y + 205, 0xD9B9FF, false);
    }

    /**
     * Maps a point in the square to saturation and value, or a point in the strip to hue, each
     * clamped to [0, 1]. For example, a click at x + 86.5 sets saturation to 0.5. Returns false
     * outside both areas, so the event falls through to the widgets.
     */
    private boolean palette(double mx, double my) {
        if (mx < x || mx > x + 174) return false;
        if (my >= y && my <= y + 90) {
            saturation = (float) Math.max(0, Math.min(1, (mx - x) / 173.0));
            value = (float) Math.max(0, Math.min(1, 1 - (my - y) / 89.0));
        } else if (my >= y + 98 && my <= y + 110) {
            hue = (float) Math.max(0, Math.min(1, (mx - x) / 173.0));
        } else return false;
        updateHex();
        return true;
    }
    /**
     * Only the left button (0) edits the palette, and dragging keeps updating it while held.
     */
    @Override public boolean mouseClicked(double mx, double my, int b) {
        return b == 0 && palette(mx, my) || super.mouseClicked(mx, my, b);
    }
    @Override public boolean mouseDragged(double mx, double my, int b, double dx, double dy) {
        return b == 0 && palette(mx, my) || super.mouseDragged(mx, my, b, dx, dy);
    }
    @Override public void onClose() { minecraft.setScreen(parent); }
}
