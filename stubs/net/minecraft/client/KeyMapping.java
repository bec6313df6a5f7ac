// Stand-in for net.minecraft.client.KeyMapping (Minecraft 1.21.1): a named key binding that counts its clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.LinkedHashMap;
import java.util.Map;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private InputConstants.Key key;
    private int clickCount;

    /**
     * The category argument is dropped here, unlike Minecraft, which keeps it for getCategory.
     */
    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.key = InputConstants.Type.KEYSYM.getOrCreate(keyCode);
        ALL.put(name, this);
    }

    public static void click(InputConstants.Key key) {
        if (key == InputConstants.UNKNOWN) return;
        for (KeyMapping mapping : ALL.values()) if (mapping.key == key) mapping.clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public void setKey(InputConstants.Key key) { this.key = key; }
    public InputConstants.Key getKey() { return key; }
    public String getName() { return name; }
}
