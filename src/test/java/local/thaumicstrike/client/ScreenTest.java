/*
 * Works the mod's music screen and config screen on a ClientHost as a player would, with clicks, a
 * drag and typed keys, then checks what they stored: the selected track's MusicTiming and the
 * started strike's preset, or the ClientConfig values. Widgets are found by the start of their
 * label, and typing replaces a field's whole text. After each test, defaults() resets the audio
 * helpers and the three theme and camera settings so no test leaks into the next.
 */
package local.thaumicstrike.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Stream;

import local.thaumicstrike.ClientConfig;
import local.thaumicstrike.ClientHost;
import local.thaumicstrike.api.ThaumicStrikeAPI;
import local.thaumicstrike.music.MusicTiming;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 14 and 15: the music screen and the mod's config screen, used as a player clicks and types. */
class ScreenTest {
    @AfterEach void defaults() throws Exception {
        AudioTest.empty();
        ClientConfig.THEME_COLOR.set(ClientConfig.THEME_COLOR.getDefault());
        ClientConfig.THEME_OVERRIDE.set(false);
        ClientConfig.CINEMATIC.set(false);
    }

    /**
     * Only children up to the match are cast, so a non-widget child earlier in the list throws
     * ClassCastException; when no label starts with the given text, orElseThrow throws.
     */
    static AbstractWidget widget(Screen screen, String label) {
        return screen.children().stream().map(AbstractWidget.class::cast)
            .filter(w -> w.getMessage().getString().startsWith(label)).findFirst().orElseThrow();
    }
    static void click(Screen screen, String label) {
        var w = widget(screen, label);
        screen.mouseClicked(w.getX() + 2, w.getY() + 2, 0);
        screen.mouseReleased(w.getX() + 2, w.getY() + 2, 0);
    }
    /** Clicks the field, selects all (Ctrl+A) and types the text over it. */
    static void type(Screen screen, String label, String text) {
        click(screen, label);
        // 65 is GLFW's key code for A and 2 its control-modifier bit.
        screen.keyPressed(65, 0, 2);
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
    }
    static Screen settings(ClientHost host) {
        var container = ModList.get().getModContainerById("thaumicstrike").orElseThrow();
        // The mod's registered IConfigScreenFactory builds the screen with a null parent; an
        // absent mod container or factory throws at orElseThrow.
        host.mc.setScreen(container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, null));
        return host.mc.screen;
    }

    @Test void theMusicScreenEditsTheMarkersSavesAndStartsTheRetimedStrike() throws Exception {
        try (var host = new ClientHost(2, 320, 240)) {
            var beat = AudioTest.library("beat");
            var twice = AudioTest.track("twice");
            MusicLibrary.save(twice, MusicTiming.defaults(twice.hash(), 0));
            host.mc.setScreen(new MusicScreen(null));
            var screen = host.mc.screen;
            click(screen, "下一首");
            type(screen, "片段起点", "1");
            assertFalse(widget(screen, "保存").active, "a 3 s song leaves no room for a later clip");
            type(screen, "片段起点", "0");
            type(screen, "蓄力", "10");
            // the launch marker's handle, in the second row under the clip's waveform, dragged from 30 s to 40 s
            int left = 12, span = screen.width - 24, row = Math.max(120, screen.height - 151) + 4 + 11 + 5;
            // Seconds map linearly onto x, 75 s across span from left = 12; on a 320 by 240 screen
            // span = 296, 30 s sits at x ≈ 130.4 and row = max(120, 89) + 20 = 140.
            screen.mouseClicked(left + span * 30 / 75.0, row, 0);
            // The last two arguments are the drag's x and y deltas, here the 10 s the handle
            // moves.
            screen.mouseDragged(left + span * 40 / 75.0, row, 0, span * 10 / 75.0, 0);
            screen.mouseReleased(left + span * 40 / 75.0, row, 0);
            assertEquals("40.00", ((EditBox) widget(screen, "发射")).getValue());
            click(screen, "按标记发动");
            assertNull(host.mc.screen);
            // Beat is the track the next-track click chose; clip 0 and charge 10 come from the
            // typed fields and launch 40 from the drag.
            assertEquals(new MusicTiming(beat.hash(), 0, 10, 40, 70), MusicLibrary.selected().timing());
            // One tick lets the server start the strike whose preset the next lines read.
            host.tick(1);
            var preset = ThaumicStrikeAPI.current(host.server.overworld()).orElseThrow().preset();
            assertEquals(List.of(10.0, 40.0, 70.0), Stream.of("charge", "launch", "blast").map(preset::time).toList());
            assertEquals(beat.hash(), preset.section("externalMusic").get("hash").getAsString());
        }
    }

    @Test void theConfigScreenSavesColourThemeAndCamera() {
        try (var host = new ClientHost(2, 320, 240)) {
            var screen = settings(host);
            type(screen, "色码", "#33cc99");
            click(screen, "自定义颜色");
            click(screen, "自动运镜");
            click(screen, "保存并返回");
            assertNull(host.mc.screen);
            assertEquals("#33CC99", ClientConfig.THEME_COLOR.get());
            assertTrue(ClientConfig.THEME_OVERRIDE.get() && ClientConfig.CINEMATIC.get());
        }
    }

    @Test void thePickerAndResetEditTheFieldAndCancelKeepsTheConfig() {
        try (var host = new ClientHost(2, 320, 240)) {
            var screen = settings(host);
            var hex = (EditBox) widget(screen, "色码");
            // The 300-wide column is centred with its top at least 32, so on a 320 by 240 screen
            // the click lands at (183, 32).
            int x = screen.width / 2 - 150, y = Math.max(32, screen.height / 2 - 105);
            screen.mouseClicked(x + 173, y, 0);
            assertNotEquals("#A855FF", hex.getValue());
            click(screen, "恢复紫色");
            assertEquals("#A855FF", hex.getValue());
            // Three characters are not a full colour, so the save button is expected to be
            // inactive.
            type(screen, "色码", "#12");
            assertFalse(widget(screen, "保存并返回").active);
            type(screen, "色码", "#123456");
            click(screen, "自定义颜色");
            click(screen, "取消");
            assertNull(host.mc.screen);
            assertEquals("#A855FF", ClientConfig.THEME_COLOR.get());
            assertFalse(ClientConfig.THEME_OVERRIDE.get());
            click(settings(host), "更多模组配置");
            assertInstanceOf(ConfigurationScreen.class, host.mc.screen);
        }
    }
}
