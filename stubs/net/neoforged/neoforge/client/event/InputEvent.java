// Stand-in for net.neoforged.neoforge.client.event.InputEvent (NeoForge 21.1): keyboard input as the window reports it.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class InputEvent extends Event {
    protected InputEvent() {}

    public static class Key extends InputEvent {
        private final int key, scanCode, action, modifiers;

        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key; this.scanCode = scanCode; this.action = action; this.modifiers = modifiers;
        }

        public int getKey() { return key; }
        /**
         * The scan code and modifiers are stored but, unlike NeoForge's event, have no getters.
         */
        public int getAction() { return action; }
    }
}
