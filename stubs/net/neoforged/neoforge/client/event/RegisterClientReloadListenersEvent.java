// Stand-in for net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent (NeoForge 21.1): listeners that run on each client resource reload.
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private final List<PreparableReloadListener> listeners;

    // host: the real constructor takes the client's ReloadableResourceManager
    public RegisterClientReloadListenersEvent(List<PreparableReloadListener> listeners) { this.listeners = listeners; }

    public void registerReloadListener(PreparableReloadListener reloadListener) { listeners.add(reloadListener); }
}
