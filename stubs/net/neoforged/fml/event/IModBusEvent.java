// Stand-in for net.neoforged.fml.event.IModBusEvent (NeoForge 21.1): marks events of the mod bus.
package net.neoforged.fml.event;

public interface IModBusEvent {}
