// Stand-in for net.minecraft.resources.ResourceLocation (Minecraft 1.21.1): a validated "namespace:path" id.
package net.minecraft.resources;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.ResourceLocationException;
import net.minecraft.network.chat.Component;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    private static final SimpleCommandExceptionType ERROR_INVALID = new SimpleCommandExceptionType(Component.translatable("argument.id.invalid"));
    private final String namespace, path;

    private ResourceLocation(String namespace, String path) {
        if (!isValidNamespace(namespace)) throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        if (!isValidPath(path)) throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        this.namespace = namespace; this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) { return new ResourceLocation(namespace, path); }
    public static ResourceLocation withDefaultNamespace(String path) { return new ResourceLocation(DEFAULT_NAMESPACE, path); }
    public static ResourceLocation parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new ResourceLocation(DEFAULT_NAMESPACE, id)
                : new ResourceLocation(colon == 0 ? DEFAULT_NAMESPACE : id.substring(0, colon), id.substring(colon + 1));
    }
    public static ResourceLocation tryParse(String id) {
        try { return parse(id); } catch (ResourceLocationException e) { return null; }
    }
    public static ResourceLocation read(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isAllowedInResourceLocation(reader.peek())) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        try { return parse(text); } catch (ResourceLocationException e) { reader.setCursor(start); throw ERROR_INVALID.createWithContext(reader); }
    }
    public static boolean isAllowedInResourceLocation(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }
    public static boolean isValidNamespace(String s) {
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false; }
        return true;
    }
    public static boolean isValidPath(String s) {
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false; }
        return true;
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    public ResourceLocation withPath(String path) { return new ResourceLocation(namespace, path); }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof ResourceLocation r && namespace.equals(r.namespace) && path.equals(r.path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
