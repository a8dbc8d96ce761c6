// Stand-in for NeoForge's ModConfigSpec: a tree of typed, commented config values with defaults, loaded from and saved to TOML.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class ModConfigSpec {
    private final Config values;
    private final List<ConfigValue<?>> entries;
    private final Map<List<String>, String> comments;
    private CommentedConfig data;
    private Path file;
    private long stamp;

    private ModConfigSpec(Config values, List<ConfigValue<?>> entries, Map<List<String>, String> comments) {
        this.values = values;
        this.entries = entries;
        this.comments = comments;
        for (ConfigValue<?> v : entries) v.spec = this;
    }

    /** The values by path; sections are nested configs and leaves are ConfigValues. */
    public UnmodifiableConfig getValues() {
        return values;
    }

    /** Reads the file (creating it with defaults when absent), replaces invalid entries by defaults and writes it back. */
    public void load(Path path) {
        // NeoForge's spec has no load(Path); its config system reads and corrects the file. Here
        // each entry that fails valid, or is missing, is replaced by its stored default.
        this.file = path;
        CommentedConfig read = CommentedConfig.inMemory();
        if (Files.exists(path)) {
            try (Reader r = Files.newBufferedReader(path)) {
                read = new TomlParser().parse(r);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        CommentedConfig next = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
        for (ConfigValue<?> v : entries) {
            Object raw = read.get(v.path);
            next.set(v.path, raw != null && v.valid(raw) ? raw : v.store(v.getDefault()));
        }
        comments.forEach((p, c) -> {
            if (next.contains(p)) next.setComment(p, c);
        });
        this.data = next;
        save();
    }

    public void save() {
        if (file == null || data == null) return;
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            new TomlWriter().write(data, file, WritingMode.REPLACE);
            stamp = Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Whether the file was changed by someone else since this spec last read or wrote it. */
    public boolean changedOnDisk() {
        try {
            return file != null && Files.exists(file) && Files.getLastModifiedTime(file).toMillis() != stamp;
        } catch (IOException e) {
            return false;
        }
    }

    public static class Builder {
        private final Config values = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
        private final List<ConfigValue<?>> entries = new ArrayList<>();
        private final Map<List<String>, String> comments = new LinkedHashMap<>();
        private final List<String> path = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            takeComment();
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean def) {
            return add(new BooleanValue(at(name), def));
        }

        public IntValue defineInRange(String name, int def, int min, int max) {
            return add(new IntValue(at(name), def, min, max));
        }

        public DoubleValue defineInRange(String name, double def, double min, double max) {
            return add(new DoubleValue(at(name), def, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E def) {
            return add(new EnumValue<>(at(name), def));
        }

        /**
         * newElement is ignored in this stub, while NeoForge keeps it to create new list elements.
         */
        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> def, Supplier<T> newElement,
                Predicate<Object> validator) {
            return add(new ListValue<T>(at(name), def, validator, false));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> def,
                Supplier<T> newElement, Predicate<Object> validator) {
            return add(new ListValue<T>(at(name), def, validator, true));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values, entries, comments);
        }

        private List<String> at(String name) {
            List<String> p = new ArrayList<>(path);
            p.add(name);
            return p;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.set(value.path, value);
            entries.add(value);
            path.add(value.path.get(value.path.size() - 1));
            takeComment();
            path.remove(path.size() - 1);
            return value;
        }

        private void takeComment() {
            if (comment != null) comments.put(List.copyOf(path), comment);
            comment = null;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        private final T def;
        ModConfigSpec spec;

        ConfigValue(List<String> path, T def) {
            this.path = List.copyOf(path);
            this.def = def;
        }

        @Override
        public T get() {
            // Before any load this returns the default value; NeoForge's ConfigValue.get throws
            // while the config is not loaded.
            if (spec == null || spec.data == null) return def;
            Object raw = spec.data.get(path);
            return raw == null ? def : read(raw);
        }

        public T getDefault() {
            return def;
        }

        public void set(T value) {
            if (spec == null) throw new IllegalStateException("Config value " + path + " has no spec yet");
            // Setting before load creates an empty config here; NeoForge refuses to set a value
            // while its config is not loaded.
            if (spec.data == null) spec.data = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
            spec.data.set(path, store(value));
        }

        public void save() {
            if (spec != null) spec.save();
        }

        @SuppressWarnings("unchecked")
        T read(Object raw) {
            return (T) raw;
        }

        Object store(Object value) {
            return value;
        }

        boolean valid(Object raw) {
            return def == null || def.getClass().isInstance(raw);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean def) {
            super(path, def);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(List<String> path, int def, int min, int max) {
            super(path, def);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer read(Object raw) {
            return ((Number) raw).intValue();
        }

        @Override
        boolean valid(Object raw) {
            if (!(raw instanceof Number n) || n.doubleValue() != Math.rint(n.doubleValue())) return false;
            return n.longValue() >= min && n.longValue() <= max;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min, max;

        DoubleValue(List<String> path, double def, double min, double max) {
            super(path, def);
            this.min = min;
            this.max = max;
        }

        @Override
        Double read(Object raw) {
            return ((Number) raw).doubleValue();
        }

        @Override
        boolean valid(Object raw) {
            return raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max;
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        private final Class<E> type;

        EnumValue(List<String> path, E def) {
            super(path, def);
            this.type = def.getDeclaringClass();
        }

        @Override
        E read(Object raw) {
            if (type.isInstance(raw)) return type.cast(raw);
            return Enum.valueOf(type, raw.toString());
        }

        @Override
        Object store(Object value) {
            return ((Enum<?>) value).name();
        }

        @Override
        boolean valid(Object raw) {
            if (type.isInstance(raw)) return true;
            for (E e : type.getEnumConstants()) if (e.name().equals(String.valueOf(raw))) return true;
            return false;
        }
    }

    private static final class ListValue<T> extends ConfigValue<List<? extends T>> {
        private final Predicate<Object> validator;
        private final boolean allowEmpty;

        ListValue(List<String> path, List<? extends T> def, Predicate<Object> validator, boolean allowEmpty) {
            super(path, def);
            this.validator = validator;
            this.allowEmpty = allowEmpty;
        }

        @Override
        Object store(Object value) {
            return new ArrayList<>((List<?>) value);
        }

        @Override
        boolean valid(Object raw) {
            if (!(raw instanceof List<?> list) || (!allowEmpty && list.isEmpty())) return false;
            for (Object o : list) if (!validator.test(o)) return false;
            return true;
        }
    }
}
