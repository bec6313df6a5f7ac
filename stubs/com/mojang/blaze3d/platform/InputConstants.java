// Stand-in for com.mojang.blaze3d.platform.InputConstants (Minecraft 1.21.1): GLFW key codes as cached Key objects.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public class InputConstants {
    public static final int UNKNOWN_KEY = -1;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(UNKNOWN_KEY);

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == UNKNOWN_KEY ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String defaultPrefix;
        private final Map<Integer, Key> map = new HashMap<>();

        Type(String defaultPrefix) { this.defaultPrefix = defaultPrefix; }

        public Key getOrCreate(int keyCode) {
            // Names join the prefix and the raw code (key.keyboard.65, key.mouse.0), while the
            // real class uses names such as key.keyboard.a and counts mouse buttons from 1.
            return map.computeIfAbsent(keyCode, code -> new Key(defaultPrefix + "." + (code == UNKNOWN_KEY ? "unknown" : code), this, code));
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) { this.name = name; this.type = type; this.value = value; }
        public Type getType() { return type; }
        public int getValue() { return value; }
        @Override public String toString() { return name; }
    }
}
