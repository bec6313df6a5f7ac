// Stand-in for net.minecraft.client.OptionInstance (Minecraft 1.21.1): one option value of the client settings.
package net.minecraft.client;

public final class OptionInstance<T> {
    private T value;

    // host: the real constructors also take the caption, tooltip and value set
    public OptionInstance(T initialValue) { this.value = initialValue; }
    public T get() { return value; }
    /**
     * Unvalidated, unlike Minecraft's set.
     */
    public void set(T value) { this.value = value; }
}
