// Stand-in for net.minecraft.ResourceLocationException (Minecraft 1.21.1): an invalid resource location.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) { super(message); }
}
