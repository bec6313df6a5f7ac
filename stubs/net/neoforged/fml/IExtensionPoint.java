// Stand-in for net.neoforged.fml.IExtensionPoint (NeoForge 21.1): marks a value a mod hands to the loader.
package net.neoforged.fml;

public interface IExtensionPoint {}
