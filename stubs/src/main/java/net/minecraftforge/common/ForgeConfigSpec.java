// Stand-in for Forge's net.minecraftforge.common.ForgeConfigSpec, over night-config.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

/**
 * An ordered list of sections and values built by {@link Builder}. The spec is bound to one loaded
 * {@link CommentedConfig} at a time (by ConfigTracker); every {@link ConfigValue} reads from and
 * writes into that config.
 */
public class ForgeConfigSpec {
    /** Definition order: ValueSpec and SectionSpec entries, a section before the values inside it. */
    private final List<Object> entries;
    private final Set<List<String>> valuePaths = new HashSet<>();
    private final Set<List<String>> sectionPaths = new HashSet<>();
    private final List<ConfigValue<?>> values = new ArrayList<>();

    private volatile CommentedConfig config;
    private volatile Runnable saver;

    private ForgeConfigSpec(List<Object> entries) {
        this.entries = List.copyOf(entries);
        for (Object e : this.entries) {
            if (e instanceof ValueSpec v) {
                valuePaths.add(v.value.path);
                values.add(v.value);
            } else {
                sectionPaths.add(((SectionSpec) e).path);
            }
        }
    }

    /** Whether a loaded config is bound, i.e. whether ConfigValue.get() works. */
    public boolean isLoaded() {
        return config != null;
    }

    /**
     * Binds the spec to a loaded config (null unbinds) and clears every cached value. {@code saver}
     * is what ConfigValue.save() runs; it writes the file.
     */
    public void setConfig(CommentedConfig config, Runnable saver) {
        // Forge's setConfig takes only the config. When that config fails the spec, Forge corrects
        // it in place, logs each fix and saves the file. This stub only binds the config and the
        // saver, then clears the caches, so nothing is corrected unless correct() is called. In
        // Forge, ConfigValue.save writes through the bound file config rather than through a
        // Runnable passed in.
        this.config = config;
        this.saver = config == null ? null : saver;
        for (ConfigValue<?> v : values) {
            v.clearCache();
        }
    }

    /** Receives one message per corrected or removed key. */
    @FunctionalInterface
    public interface CorrectionListener {
        void onCorrect(String message);
    }

    /**
     * Fills the empty {@code target} in definition order with the values of {@code loaded}, each
     * checked against the spec: a missing, wrongly typed or out-of-range value becomes the default,
     * a list that isn't a list becomes the default list, list elements failing the element validator
     * are dropped, and keys the spec doesn't know are left out. Comments come from the spec. Each
     * value correction and removed key is reported to {@code listener} (may be null), with its dotted
     * path prefixed by {@code keyPrefix} + "." when the prefix isn't empty.
     *
     * @return how many things differ between {@code loaded} and {@code target}, counting silent
     *     comment fixes too; 0 means the file needs no rewrite
     */
    public int correct(UnmodifiableCommentedConfig loaded, CommentedConfig target, String keyPrefix, CorrectionListener listener) {
        // Forge's correct edits the config it is given in place. It reports each fix to its
        // listener as an action, the key path, and the old and new values. This stub instead
        // copies into a separate, empty target and gives the listener one formatted English
        // message per fix.
        int changes = 0;
        for (Object e : entries) {
            if (e instanceof SectionSpec s) {
                Object present = safeGet(loaded, s.path);
                if (!(present instanceof UnmodifiableConfig) && present != null) {
                    changes++;
                    report(listener, keyPrefix, s.path, "Incorrect key %s was corrected from %s to a section.", present);
                }
                target.set(s.path, target.createSubConfig());
                changes += applyComment(loaded, target, s.path, s.comment);
            } else {
                ValueSpec v = (ValueSpec) e;
                ConfigValue<?> cv = v.value;
                Object present = safeGet(loaded, cv.path);
                Object result;
                if (present instanceof UnmodifiableConfig || !cv.isValid(present)) {
                    if (cv instanceof ListValue<?> lv && present instanceof List<?> list) {
                        // A list keeps its valid elements; only the failing ones are dropped.
                        result = lv.filter(list);
                        report(listener, keyPrefix, cv.path, "Incorrect key %s was corrected from %s to %s.", present, result);
                    } else {
                        // For an int key that is out of range, this stub always resets the value
                        // to the default, whereas Forge clamps it to the nearer bound. Example:
                        // for defineInRange with range 1 ~ 10 and default 5, a stored 50 becomes 5
                        // here but 10 in Forge.
                        result = cv.defaultForConfig();
                        report(listener, keyPrefix, cv.path, "Incorrect key %s was corrected from %s to its default, %s.", present, result);
                    }
                    changes++;
                } else {
                    result = present;
                }
                target.set(cv.path, result);
                changes += applyComment(loaded, target, cv.path, v.comment);
            }
        }
        changes += reportUnknown(loaded, new ArrayList<>(), keyPrefix, listener);
        return changes;
    }

    /** Like loaded.get(path), but null when a parent along the path is missing or not a table. */
    private static Object safeGet(UnmodifiableConfig loaded, List<String> path) {
        Object current = loaded;
        for (String key : path) {
            if (!(current instanceof UnmodifiableConfig c)) {
                return null;
            }
            current = c.get(Collections.singletonList(key));
        }
        return current;
    }

    private static String safeComment(UnmodifiableCommentedConfig loaded, List<String> path) {
        UnmodifiableConfig parent = loaded;
        for (int i = 0; i < path.size() - 1; i++) {
            Object next = parent.get(Collections.singletonList(path.get(i)));
            if (!(next instanceof UnmodifiableConfig c)) {
                return null;
            }
            parent = c;
        }
        return parent instanceof UnmodifiableCommentedConfig cc ? cc.getComment(Collections.singletonList(path.get(path.size() - 1))) : null;
    }

    private static int applyComment(UnmodifiableCommentedConfig loaded, CommentedConfig target, List<String> path, String comment) {
        if (comment != null) {
            target.setComment(path, comment);
        }
        String old = safeComment(loaded, path);
        return Objects.equals(normalizeComment(old), normalizeComment(comment)) ? 0 : 1;
    }

    private static String normalizeComment(String comment) {
        if (comment == null) {
            return null;
        }
        // The parser may keep the space after '#' or a trailing newline; neither is a real difference.
        String s = Arrays.stream(comment.split("\r?\n")).map(String::strip).collect(Collectors.joining("\n")).strip();
        return s.isEmpty() ? null : s;
    }

    private int reportUnknown(UnmodifiableConfig loaded, List<String> prefix, String keyPrefix, CorrectionListener listener) {
        int removed = 0;
        for (UnmodifiableConfig.Entry entry : loaded.entrySet()) {
            List<String> path = new ArrayList<>(prefix);
            path.add(entry.getKey());
            if (valuePaths.contains(path)) {
                continue;
            }
            if (sectionPaths.contains(path) && entry.getValue() instanceof UnmodifiableConfig sub) {
                removed += reportUnknown(sub, path, keyPrefix, listener);
                continue;
            }
            if (sectionPaths.contains(path)) {
                // A section holding a plain value was already reported by correct().
                continue;
            }
            removed++;
            Object value = entry.getValue();
            report(listener, keyPrefix, path, "Unknown key %s was removed (value %s).", value);
        }
        return removed;
    }

    private static void report(CorrectionListener listener, String keyPrefix, List<String> path, String format, Object... args) {
        if (listener == null) {
            return;
        }
        String key = String.join(".", path);
        if (keyPrefix != null && !keyPrefix.isEmpty()) {
            key = keyPrefix + "." + key;
        }
        Object[] all = new Object[args.length + 1];
        all[0] = key;
        System.arraycopy(args, 0, all, 1, args.length);
        listener.onCorrect(String.format(Locale.ROOT, format, all));
    }

    private CommentedConfig requireConfig(String action) {
        CommentedConfig c = config;
        if (c == null) {
            throw new IllegalStateException("Cannot " + action + " config value before config is loaded.");
        }
        return c;
    }

    private record SectionSpec(List<String> path, String comment) {
    }

    private record ValueSpec(ConfigValue<?> value, String comment) {
    }

    private static List<String> split(String path) {
        List<String> parts = Arrays.asList(path.split("\\."));
        for (String p : parts) {
            if (p.isEmpty()) {
                throw new IllegalArgumentException("Invalid config path: \"" + path + "\"");
            }
        }
        return parts;
    }

    public static class Builder {
        private final List<Object> entries = new ArrayList<>();
        private final List<String> currentPath = new ArrayList<>();
        private final Set<List<String>> usedPaths = new HashSet<>();
        private String pendingComment;
        private ForgeConfigSpec built;

        public Builder() {
        }

        /** Sets the comment of the next define or push; several arguments become several lines. */
        public Builder comment(String... lines) {
            pendingComment = lines == null || lines.length == 0 ? null : String.join("\n", lines);
            return this;
        }

        public Builder push(String path) {
            for (String part : split(path)) {
                currentPath.add(part);
                List<String> full = List.copyOf(currentPath);
                if (!usedPaths.contains(full)) {
                    usedPaths.add(full);
                    entries.add(new SectionSpec(full, pendingComment));
                } else if (pendingComment != null) {
                    // Pushing an existing section again only updates its comment.
                    for (int i = 0; i < entries.size(); i++) {
                        if (entries.get(i) instanceof SectionSpec s && s.path.equals(full)) {
                            entries.set(i, new SectionSpec(full, pendingComment));
                        }
                    }
                }
            }
            pendingComment = null;
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop more elements than pushed");
            }
            currentPath.remove(currentPath.size() - 1);
            pendingComment = null;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            List<String> full = fullPath(path);
            return add(new BooleanValue(full, defaultValue), null);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            if (min > max) {
                throw new IllegalArgumentException("Range min must be less than or equal to max: " + min + " > " + max);
            }
            if (defaultValue < min || defaultValue > max) {
                throw new IllegalArgumentException("Default " + defaultValue + " of " + path + " is outside " + min + " ~ " + max);
            }
            List<String> full = fullPath(path);
            String range;
            if (max == Integer.MAX_VALUE && min != Integer.MIN_VALUE) {
                range = "Range: > " + min;
            } else if (min == Integer.MIN_VALUE && max != Integer.MAX_VALUE) {
                range = "Range: < " + max;
            } else {
                range = "Range: " + min + " ~ " + max;
            }
            return add(new IntValue(full, defaultValue, min, max), range);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            Objects.requireNonNull(elementValidator, "elementValidator");
            List<String> full = fullPath(path);
            return add(new ListValue<T>(full, defaultValue, elementValidator), null);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            Objects.requireNonNull(defaultValue, "defaultValue");
            List<String> full = fullPath(path);
            Class<V> type = defaultValue.getDeclaringClass();
            String allowed = "Allowed Values: "
                    + Arrays.stream(type.getEnumConstants()).map(Enum::name).collect(Collectors.joining(", "));
            return add(new EnumValue<>(full, defaultValue, type), allowed);
        }

        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Mismatched push/pop: still inside " + String.join(".", currentPath));
            }
            if (built != null) {
                throw new IllegalStateException("Builder already built a spec");
            }
            built = new ForgeConfigSpec(entries);
            for (Object e : entries) {
                if (e instanceof ValueSpec v) {
                    v.value.spec = built;
                }
            }
            return built;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            List<String> result = List.copyOf(full);
            if (!usedPaths.add(result)) {
                throw new IllegalStateException("Config path defined twice: " + String.join(".", result));
            }
            return result;
        }

        private <C extends ConfigValue<?>> C add(C value, String extraLine) {
            String comment = pendingComment;
            if (extraLine != null) {
                comment = comment == null ? extraLine : comment + "\n" + extraLine;
            }
            entries.add(new ValueSpec(value, comment));
            pendingComment = null;
            return value;
        }
    }

    /** One key of the spec; reads go to the bound config and are cached until it changes. */
    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private ForgeConfigSpec spec;
        private volatile T cached;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public T get() {
            T c = cached;
            if (c != null) {
                return c;
            }
            if (spec == null) {
                throw new IllegalStateException("Cannot get config value before spec is built.");
            }
            Object raw = spec.requireConfig("get").get(path);
            T v = raw == null ? defaultValue : convert(raw);
            cached = v;
            return v;
        }

        /** Writes into the loaded config (not the file; call save() for that) and clears the cache. */
        public void set(T value) {
            if (spec == null) {
                throw new IllegalStateException("Cannot set config value before spec is built.");
            }
            spec.requireConfig("set").set(path, toStored(value));
            cached = null;
        }

        /** Writes the whole loaded config to its file. */
        public void save() {
            if (spec == null) {
                throw new IllegalStateException("Cannot save config value before spec is built.");
            }
            spec.requireConfig("save");
            Runnable s = spec.saver;
            if (s != null) {
                s.run();
            }
        }

        void clearCache() {
            cached = null;
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }

        Object toStored(T value) {
            return value;
        }

        boolean isValid(Object raw) {
            return raw != null;
        }

        Object defaultForConfig() {
            return toStored(defaultValue);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue);
        }

        @Override
        Boolean convert(Object raw) {
            return (Boolean) raw;
        }

        @Override
        boolean isValid(Object raw) {
            return raw instanceof Boolean;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }

        @Override
        boolean isValid(Object raw) {
            if (!(raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte)) {
                return false;
            }
            long v = ((Number) raw).longValue();
            return v >= min && v <= max;
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(List<String> path, T defaultValue, Class<T> type) {
            super(path, defaultValue);
            this.type = type;
        }

        @Override
        T convert(Object raw) {
            if (type.isInstance(raw)) {
                return type.cast(raw);
            }
            T found = byName(String.valueOf(raw));
            if (found == null) {
                throw new IllegalStateException("Invalid value " + raw + " for enum " + type.getSimpleName()
                        + " at " + String.join(".", getPath()));
            }
            return found;
        }

        @Override
        Object toStored(T value) {
            return value == null ? null : value.name();
        }

        @Override
        boolean isValid(Object raw) {
            return type.isInstance(raw) || (raw instanceof String s && byName(s) != null);
        }

        private T byName(String name) {
            for (T constant : type.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(name.trim())) {
                    return constant;
                }
            }
            return null;
        }
    }

    /** What defineList returns; public callers see it as ConfigValue&lt;List&lt;? extends T&gt;&gt;. */
    static class ListValue<T> extends ConfigValue<List<? extends T>> {
        private final Predicate<Object> elementValidator;

        ListValue(List<String> path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            super(path, Collections.unmodifiableList(new ArrayList<>(defaultValue)));
            this.elementValidator = elementValidator;
        }

        @Override
        @SuppressWarnings("unchecked")
        List<? extends T> convert(Object raw) {
            return (List<? extends T>) raw;
        }

        @Override
        Object toStored(List<? extends T> value) {
            // A mutable copy, so later edits of the caller's list or of the default don't leak in.
            return value == null ? null : new ArrayList<>(value);
        }

        @Override
        boolean isValid(Object raw) {
            if (!(raw instanceof List<?> list)) {
                return false;
            }
            for (Object element : list) {
                if (!elementValidator.test(element)) {
                    return false;
                }
            }
            return true;
        }

        List<Object> filter(List<?> list) {
            List<Object> kept = new ArrayList<>();
            for (Object element : list) {
                if (elementValidator.test(element)) {
                    kept.add(element);
                }
            }
            return kept;
        }
    }
}
