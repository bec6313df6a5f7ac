// Stand-in for net.minecraft.network.chat.MutableComponent (Minecraft 1.21.1): a component to append to; translations through Language.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private final String text, key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) { this.text = text; this.key = key; this.args = args; }

    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent append(String text) { return append(Component.literal(text)); }
    /** host: the translation key, or null for literal text. */
    public String getKey() { return key; }

    @Override public String getString() {
        StringBuilder b = new StringBuilder(key == null ? text : format(Language.getInstance().getOrDefault(key)));
        for (Component s : siblings) b.append(s.getString());
        return b.toString();
    }
    private String format(String pattern) {
        Matcher m = FORMAT.matcher(pattern); StringBuilder b = new StringBuilder(); int next = 0, end = 0;
        while (m.find()) {
            b.append(pattern, end, m.start()); end = m.end();
            if (m.group(2).equals("%")) { b.append('%'); continue; }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // A missing argument becomes empty text and any letter acts like %s, whereas Minecraft
            // rejects both and then shows the whole translated string unformatted.
            Object arg = index >= 0 && index < args.length ? args[index] : "";
            b.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        }
        return b.append(pattern.substring(end)).toString();
    }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(text, c.text) && Objects.equals(key, c.key) && Arrays.equals(args, c.args) && siblings.equals(c.siblings);
    }
    @Override public int hashCode() { return Objects.hash(text, key, siblings); }
    @Override public String toString() { return getString(); }
}
