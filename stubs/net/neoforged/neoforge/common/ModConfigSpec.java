// Stand-in for net.neoforged.neoforge.common.ModConfigSpec (NeoForge 21.1): typed config values with defaults, ranges and validators, kept in memory and saved as "key = value" lines.
package net.neoforged.neoforge.common;

import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values) { this.values = List.copyOf(values); for (var v : values) v.spec = this; }

    public boolean isLoaded() { return file != null; }

    @Override public void load(Path file) {
        Map<String, String> stored = new HashMap<>();
        if (Files.isRegularFile(file)) try {
            for (String line : Files.readAllLines(file)) {
                int eq = line.indexOf('=');
                if (!line.isBlank() && !line.trim().startsWith("#") && eq > 0) stored.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } catch (IOException e) { throw new UncheckedIOException(e); }
        for (ConfigValue<?> v : values) v.read(stored.get(v.path));
        // Missing or corrected values are fixed only in memory here, unlike NeoForge, which writes
        // the corrected config back to its file while loading.
        this.file = file;
    }

    /** Writes every value to the loaded file. */
    public void save() {
        if (file == null) throw new IllegalStateException("Cannot save config value before config is loaded.");
        StringBuilder b = new StringBuilder();
        for (ConfigValue<?> v : values) {
            if (v.comment != null) b.append("# ").append(v.comment.replace("\n", "\n# ")).append('\n');
            b.append(v.path).append(" = ").append(v.value instanceof String s ? '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"' : v.value).append("\n\n");
        }
        try { Files.createDirectories(file.getParent()); Files.writeString(file, b); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) { this.comment = comment; return this; }
        public Builder comment(String... comment) { return comment(String.join("\n", comment)); }
        /**
         * The translation key is dropped in this stub; NeoForge keeps it to label the value on its
         * configuration screen.
         */
        public Builder translation(String key) { return this; }

        private <V extends ConfigValue<?>> V add(V value) { value.comment = comment; comment = null; values.add(value); return value; }
        public <T> ConfigValue<T> define(String path, T defaultValue) { return define(path, defaultValue, o -> o != null && defaultValue.getClass().isInstance(o)); }
        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) { return add(new ConfigValue<>(path, defaultValue, validator)); }
        public BooleanValue define(String path, boolean defaultValue) { return add(new BooleanValue(path, defaultValue)); }
        public IntValue defineInRange(String path, int defaultValue, int min, int max) { return add(new IntValue(path, defaultValue, min, max)); }
        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) { return add(new DoubleValue(path, defaultValue, min, max)); }
        public ModConfigSpec build() { return new ModConfigSpec(values); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final String path;
        final T defaultValue;
        private final Predicate<Object> validator;
        String comment;
        ModConfigSpec spec;
        T value;

        ConfigValue(String path, T defaultValue, Predicate<Object> validator) { this.path = path; this.defaultValue = defaultValue; this.validator = validator; }

        public List<String> getPath() { return List.of(path.split("\\.")); }
        public T getDefault() { return defaultValue; }
        @Override public T get() {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Cannot get config value before config is loaded.");
            return value;
        }
        public void set(T value) { this.value = value; }
        public void save() { spec.save(); }

        Object parse(String text) {
            if (text.startsWith("\"") && text.endsWith("\"") && text.length() >= 2) return text.substring(1, text.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
            return text;
        }
        @SuppressWarnings("unchecked")
        void read(String text) {
            Object parsed = null;
            try { parsed = text == null ? null : parse(text); } catch (RuntimeException ignored) {}
            if (parsed != null && validator.test(parsed)) value = (T) parsed;
            else {
                if (text != null) LogUtils.getLogger().warn("Incorrect config value {} = {}, corrected to {}", path, text, defaultValue);
                value = defaultValue;
            }
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) { super(path, defaultValue, o -> o instanceof Boolean); }
        @Override Object parse(String text) { return text.equals("true") ? Boolean.TRUE : text.equals("false") ? Boolean.FALSE : null; }
        public boolean getAsBoolean() { return get(); }
    }
    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max) { super(path, defaultValue, o -> o instanceof Integer i && i >= min && i <= max); }
        @Override Object parse(String text) { return Integer.parseInt(text); }
        public int getAsInt() { return get(); }
    }
    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, double min, double max) { super(path, defaultValue, o -> o instanceof Double d && d >= min && d <= max); }
        @Override Object parse(String text) { return Double.parseDouble(text); }
        public double getAsDouble() { return get(); }
    }
}
