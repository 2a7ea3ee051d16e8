// Stand-in for Forge's mod loader (FML's ModLoader): reads every META-INF/mods.toml on the class path, checks the
// mandatory dependencies, constructs each present mod's @Mod class with its own event bus and registers its
// @Mod.EventBusSubscriber classes, found by reading the class files (so no class is loaded before its turn).
package net.minecraftforge.fml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.MixinLaunch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModLoader {
    private static final Logger LOGGER = LogManager.getLogger();
    /** Mods a modpack always has: the game and the loader. */
    private static final Set<String> BUILT_IN = Set.of("minecraft", "forge");
    /** Stand-in mods that are always present. */
    private static final Set<String> ALWAYS = Set.of("mineminenomi");
    /** This game is a LAN world: the server runs inside the game with its client, so client-only subscribers load. */
    private static final String DIST = "CLIENT";
    private static Set<String> loadedWith;

    private record ModInfo(String modId, List<Config> dependencies, List<String> classes) {
    }

    private ModLoader() {
    }

    /**
     * Loads the mods once per game: the always-present ones, those named in {@code optional} (as jars put in
     * mods/), and the mods built here. Later calls must ask for the same optional mods.
     */
    public static synchronized void load(Set<String> optional) throws IOException, ReflectiveOperationException {
        if (loadedWith != null) {
            if (!loadedWith.equals(optional)) {
                throw new IllegalStateException("Mods are already loaded with " + loadedWith + ", not " + optional);
            }
            return;
        }
        MixinLaunch.boot();
        net.minecraft.server.Bootstrap.m_135870_();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Map<String, ModInfo> mods = new LinkedHashMap<>();
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            Config toml;
            try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                toml = new TomlParser().parse(reader);
            }
            List<String> classes = classesBeside(url);
            for (Config mod : toml.<List<Config>>get("mods")) {
                String modId = mod.get("modId");
                boolean standIn = toml.getOrElse("standIn", false);
                if (standIn && !ALWAYS.contains(modId) && !optional.contains(modId)) {
                    continue;
                }
                List<Config> dependencies = toml.getOrElse(List.of("dependencies", modId), List.of());
                mods.put(modId, new ModInfo(modId, dependencies, classes));
            }
        }
        Set<String> present = new HashSet<>(BUILT_IN);
        present.addAll(mods.keySet());
        for (ModInfo mod : mods.values()) {
            for (Config dependency : mod.dependencies()) {
                // Only presence is checked: the dependency's versionRange is ignored, where FML
                // also rejects a present mod outside that range.
                if (dependency.getOrElse("mandatory", false) && !present.contains(dependency.<String>get("modId"))) {
                    throw new IllegalStateException("Mod " + mod.modId() + " requires " + dependency.get("modId") + ", which is missing");
                }
            }
        }
        ModList.set(new ModList(present));
        loadedWith = Set.copyOf(optional);
        Set<String> constructed = new HashSet<>(BUILT_IN);
        while (constructed.size() < present.size()) {
            for (ModInfo mod : mods.values()) {
                // Every present dependency is built first, whatever its ordering entry, where
                // FML's sort follows only BEFORE and AFTER.
                boolean ready = mod.dependencies().stream().map(d -> d.<String>get("modId"))
                        .allMatch(id -> constructed.contains(id) || !present.contains(id));
                if (ready && !constructed.contains(mod.modId())) {
                    construct(mod, loader);
                    constructed.add(mod.modId());
                }
            }
        }
        // Unlike FML, no setup events such as FMLCommonSetupEvent are posted to the mod buses
        // after construction.
        LOGGER.info("Loaded mods: {}", mods.keySet());
    }

    private static void construct(ModInfo mod, ClassLoader loader) throws IOException, ReflectiveOperationException {
        IEventBus modBus = new EventBus();
        ModLoadingContext.get().setActive(mod.modId(), modBus);
        Map<String, Map<String, Object>> annotated = new LinkedHashMap<>();
        for (String name : mod.classes()) {
            annotated.put(name, annotations(loader, name));
        }
        for (Map.Entry<String, Map<String, Object>> entry : annotated.entrySet()) {
            if (mod.modId().equals(entry.getValue().get("Mod"))) {
                Class.forName(entry.getKey(), true, loader).getDeclaredConstructor().newInstance();
            }
        }
        for (Map.Entry<String, Map<String, Object>> entry : annotated.entrySet()) {
            Map<String, Object> found = entry.getValue();
            // A subscriber that names no modid keeps an empty id here and is never registered,
            // while Forge takes the mod that owns the class.
            if (found.containsKey("EventBusSubscriber") && mod.modId().equals(found.get("EventBusSubscriber"))
                    && (!found.containsKey("dist") || ((List<?>) found.get("dist")).contains(DIST))) {
                Class<?> subscriber = Class.forName(entry.getKey(), true, loader);
                (("MOD".equals(found.get("bus"))) ? modBus : MinecraftForge.EVENT_BUS).register(subscriber);
            }
        }
        ModLoadingContext.get().setActive(null, null);
    }

    /** The @Mod id ("Mod") and the @Mod.EventBusSubscriber modid, dist and bus of a class, read from its bytes. */
    private static Map<String, Object> annotations(ClassLoader loader, String name) throws IOException {
        Map<String, Object> found = new LinkedHashMap<>();
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                return found;
            }
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    String key = switch (descriptor) {
                        case "Lnet/minecraftforge/fml/common/Mod;" -> "Mod";
                        case "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;" -> "EventBusSubscriber";
                        default -> null;
                    };
                    if (key == null) {
                        return null;
                    }
                    found.put(key, "");
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String attribute, Object value) {
                            if (attribute.equals("value") || attribute.equals("modid")) {
                                found.put(key, value);
                            }
                        }

                        @Override
                        public void visitEnum(String attribute, String descriptor, String value) {
                            if (attribute.equals("bus")) {
                                found.put("bus", value);
                            }
                        }

                        @Override
                        public AnnotationVisitor visitArray(String attribute) {
                            List<String> dists = new ArrayList<>();
                            found.put("dist", dists);
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visitEnum(String name, String descriptor, String value) {
                                    dists.add(value);
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        return found;
    }

    /** The class names in the jar or folder that holds this mods.toml. */
    private static List<String> classesBeside(URL modsToml) throws IOException {
        List<String> names = new ArrayList<>();
        if (modsToml.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) modsToml.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    String entry = entries.nextElement().getName();
                    if (entry.endsWith(".class") && !entry.contains("-")) {
                        names.add(entry.substring(0, entry.length() - 6).replace('/', '.'));
                    }
                }
            }
        } else {
            Path root;
            try {
                root = new File(modsToml.toURI()).toPath().getParent().getParent();
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                    String relative = root.relativize(p).toString();
                    names.add(relative.substring(0, relative.length() - 6).replace(File.separatorChar, '.'));
                });
            }
        }
        Collections.sort(names);
        return names;
    }
}
