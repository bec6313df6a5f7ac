// Stand-in for net.neoforged.neoforge.common.NeoForge (NeoForge 21.1): the game event bus (the real BusBuilder; mod-bus events refused).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().classChecker(type -> {
        if (IModBusEvent.class.isAssignableFrom(type)) throw new IllegalArgumentException(type + " is a mod bus event and may not be used on the game bus");
    }).build();
}
