// Stand-in for Forge's net.minecraftforge.fml.config.ConfigTracker: loads, corrects, watches and unloads mod config files.
package net.minecraftforge.fml.config;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigTracker {
    private static final Logger LOGGER = LogManager.getLogger();

    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final List<ModConfig> configs = new ArrayList<>();
    /** Loaded configs by identity (ModConfig doesn't override equals). */
    private final Map<ModConfig, Loaded> loaded = new LinkedHashMap<>();

    /** A loaded file, and the stamp of its contents as last read or written by us. */
    private static final class Loaded {
        final ModConfig config;
        final Path file;
        CommentedFileConfig data;
        long lastModified;
        byte[] bytes;

        Loaded(ModConfig config, Path file) {
            this.config = config;
            this.file = file;
        }
    }

    private ConfigTracker() {
    }

    /**
     * Registers a config. Tracking the same object twice is a no-op; another config with the same
     * file name replaces the earlier one (with a warning) so repeated registration, e.g. across
     * tests, doesn't fail.
     */
    public synchronized void trackConfig(ModConfig config) {
        if (configs.contains(config)) {
            return;
        }
        for (ModConfig old : new ArrayList<>(configs)) {
            if (old.getFileName().equals(config.getFileName())) {
                LOGGER.warn("Config {} was tracked again; the earlier registration is replaced.", config.getFileName());
                Loaded l = loaded.remove(old);
                if (l != null) {
                    unbind(l);
                }
                configs.remove(old);
            }
        }
        configs.add(config);
    }

    /**
     * Loads every tracked config of {@code type} from {@code dir}: a missing file is written with
     * all defaults, an existing one is read, corrected against the spec and saved if anything was
     * corrected. Then the spec is bound and ModConfigEvent.Loading is posted on the mod bus.
     */
    public void loadConfigs(ModConfig.Type type, Path dir) {
        List<ModConfig> done = new ArrayList<>();
        synchronized (this) {
            try {
                Files.createDirectories(dir);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not create config directory " + dir, e);
            }
            for (ModConfig config : configs) {
                if (config.getType() != type) {
                    continue;
                }
                Loaded old = loaded.remove(config);
                if (old != null) {
                    unbind(old);
                }
                Loaded l = new Loaded(config, dir.resolve(config.getFileName()));
                load(l);
                loaded.put(config, l);
                done.add(config);
            }
        }
        for (ModConfig config : done) {
            post(config.modBus(), new ModConfigEvent.Loading(config));
        }
    }

    /**
     * Called every server tick: re-reads each loaded file whose last-modified time or contents
     * differ from what we last read or wrote, corrects and rebinds it, and posts
     * ModConfigEvent.Reloading. Our own saves don't count as changes. A missing or empty file, or
     * one that doesn't parse, is skipped and the current values stay.
     */
    public void checkForChanges() {
        List<ModConfig> changed = new ArrayList<>();
        synchronized (this) {
            for (Loaded l : new ArrayList<>(loaded.values())) {
                try {
                    if (!Files.isRegularFile(l.file)) {
                        continue;
                    }
                    long mtime = Files.getLastModifiedTime(l.file).toMillis();
                    byte[] bytes = Files.readAllBytes(l.file);
                    if (mtime == l.lastModified && Arrays.equals(bytes, l.bytes)) {
                        continue;
                    }
                    if (bytes.length == 0) {
                        // Most likely an editor in the middle of rewriting it; look again next tick.
                        continue;
                    }
                    CommentedConfig parsed;
                    try {
                        parsed = parse(bytes);
                    } catch (ParsingException e) {
                        LOGGER.warn("Config file {} changed but could not be parsed, keeping the current values: {}",
                                l.file, e.getMessage());
                        l.lastModified = mtime;
                        l.bytes = bytes;
                        continue;
                    }
                    LOGGER.debug("Config file {} changed, reloading", l.file);
                    apply(l, parsed, true, mtime, bytes);
                    changed.add(l.config);
                } catch (IOException | RuntimeException e) {
                    LOGGER.warn("Failed to check config file {} for changes", l.file, e);
                }
            }
        }
        for (ModConfig config : changed) {
            post(config.modBus(), new ModConfigEvent.Reloading(config));
        }
    }

    /** Unbinds every loaded config of {@code type} (its values throw again) and forgets its file. */
    public synchronized void unloadConfigs(ModConfig.Type type) {
        loaded.values().removeIf(l -> {
            if (l.config.getType() != type) {
                return false;
            }
            unbind(l);
            return true;
        });
    }

    private void load(Loaded l) {
        try {
            if (Files.exists(l.file)) {
                long mtime = Files.getLastModifiedTime(l.file).toMillis();
                byte[] bytes = Files.readAllBytes(l.file);
                CommentedConfig parsed;
                try {
                    parsed = parse(bytes);
                } catch (ParsingException e) {
                    throw new IllegalStateException("Failed loading config file " + l.file + ": " + e.getMessage(), e);
                }
                apply(l, parsed, true, mtime, bytes);
            } else {
                apply(l, TomlFormat.newConfig(), false, 0L, null);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed loading config file " + l.file, e);
        }
    }

    /**
     * Corrects {@code parsed} into a fresh CommentedFileConfig, saves it when anything differed
     * (or the file is new), remembers the stamp and binds the spec to it.
     */
    private void apply(Loaded l, CommentedConfig parsed, boolean logCorrections, long mtime, byte[] bytes) throws IOException {
        CommentedFileConfig data = CommentedFileConfig.builder(l.file, TomlFormat.instance())
                .sync()
                .preserveInsertionOrder()
                .onFileNotFound(FileNotFoundAction.READ_NOTHING)
                .writingMode(WritingMode.REPLACE)
                .build();
        int changes = l.config.getSpec().correct(parsed, data, l.config.getModId(),
                logCorrections ? LOGGER::warn : null);
        CommentedFileConfig old = l.data;
        l.data = data;
        if (changes > 0 || bytes == null) {
            if (logCorrections) {
                LOGGER.warn("Config file {} had {} incorrect or outdated entries and was corrected.", l.file, changes);
            }
            saveAndStamp(l);
        } else {
            l.lastModified = mtime;
            l.bytes = bytes;
        }
        l.config.getSpec().setConfig(data, () -> save(l));
        if (old != null) {
            old.close();
        }
    }

    private synchronized void save(Loaded l) {
        if (loaded.get(l.config) != l) {
            throw new IllegalStateException("Cannot save config value before config is loaded.");
        }
        try {
            saveAndStamp(l);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed saving config file " + l.file, e);
        }
    }

    private static void saveAndStamp(Loaded l) throws IOException {
        l.data.save();
        l.lastModified = Files.getLastModifiedTime(l.file).toMillis();
        l.bytes = Files.readAllBytes(l.file);
    }

    private static void unbind(Loaded l) {
        l.config.getSpec().setConfig(null, null);
        if (l.data != null) {
            l.data.close();
        }
    }

    private static CommentedConfig parse(byte[] bytes) {
        return new TomlParser().parse(new StringReader(new String(bytes, StandardCharsets.UTF_8)));
    }

    private static void post(IEventBus bus, Event event) {
        if (bus != null) {
            bus.post(event);
        }
    }
}
