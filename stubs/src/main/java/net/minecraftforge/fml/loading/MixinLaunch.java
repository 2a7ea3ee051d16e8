// Stand-in for the mixin part of Forge's launcher (ModLauncher's MixinLaunchPlugin): boots sponge-mixin and applies the mod's mixins as classes load.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Manifest;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.objectweb.asm.*;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.*;

public final class MixinLaunch {
    private static boolean booted;
    private static volatile IMixinTransformer transformer;
    /** Classes whose mixins failed to apply ("class name: error"); such classes fail in their static initializer. */
    public static final List<String> FAILURES = Collections.synchronizedList(new ArrayList<>());

    private MixinLaunch() {}

    public static synchronized void boot() {
        if (booted) return;
        booted = true;
        try {
            MixinBootstrap.init();
            // The side is always set to server here, whereas Forge takes it from the distribution
            // being launched.
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
            for (String config : mixinConfigs()) Mixins.addConfiguration(config);
            var gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            if (transformer == null) transformer = (IMixinTransformer) MixinEnvironment.getCurrentEnvironment().getActiveTransformer();
            if (transformer == null) throw new IllegalStateException("sponge-mixin offered no transformer");
            // Mixins reach classes through a Java agent added at runtime, not through
            // ModLauncher's transforming class loader, so classes loaded before boot stay unmixed.
            ByteBuddyAgent.install().addTransformer(new Transformer());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin boot failed", e);
        }
    }

    private static Set<String> mixinConfigs() throws ReflectiveOperationException {
        Set<URL> manifests = new LinkedHashSet<>();
        Set<String> configs = new LinkedHashSet<>();
        try {
            manifests.addAll(Collections.list(ClassLoader.getSystemResources("META-INF/MANIFEST.MF")));
            manifests.addAll(Collections.list(loader().getResources("META-INF/MANIFEST.MF")));
            for (URL url : manifests) {
                try (InputStream in = url.openStream()) {
                    String value = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                    if (value == null) continue;
                    for (String name : value.split(",")) if (!name.isBlank()) configs.add(name.trim());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read manifests", e);
        }
        return configs;
    }

    static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : ClassLoader.getSystemClassLoader();
    }

    static final class Transformer implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
            if (internalName == null || bytes == null || redefined != null) return null;
            for (String p : new String[] {"java/", "jdk/", "sun/", "org/spongepowered/", "org/objectweb/", "net/bytebuddy/", "net/minecraftforge/fml/loading/MixinLaunch"})
                if (internalName.startsWith(p)) return null;
            String name = internalName.replace('/', '.');
            try {
                byte[] out = transformer.transformClassBytes(name, name, bytes);
                return out == bytes ? null : out;
            } catch (Throwable t) {
                Throwable root = t;
                while (root.getCause() != null && root.getCause() != root) root = root.getCause();
                String msg = "Mixin failed for " + name + ": " + t + (root != t ? " / caused by: " + root : "");
                FAILURES.add(msg);
                System.err.println("[MixinLaunch] " + msg);
                t.printStackTrace();
                return failingClass(bytes, msg);
            }
        }
    }

    /** The same class, but its static initializer throws, so it fails on first use instead of running unmixed. */
    static byte[] failingClass(byte[] bytes, String msg) {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
                return "<clinit>".equals(name) ? null : super.visitMethod(access, name, desc, sig, exc);
            }
            @Override
            public void visitEnd() {
                MethodVisitor mv = super.visitMethod(Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
                mv.visitCode();
                mv.visitTypeInsn(Opcodes.NEW, "java/lang/IllegalStateException");
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(msg);
                mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/IllegalStateException", "<init>", "(Ljava/lang/String;)V", false);
                mv.visitInsn(Opcodes.ATHROW);
                mv.visitMaxs(0, 0);
                mv.visitEnd();
                super.visitEnd();
            }
        }, 0);
        return cw.toByteArray();
    }

    /** The mixin service: reads classes from the class path, like ModLauncher's service reads them from its layers. */
    public static class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
        @Override public String getName() { return "JallavexStandIn"; }
        @Override public boolean isValid() { return true; }
        @Override public void offer(IMixinInternal internal) {
            super.offer(internal);
            if (internal instanceof IMixinTransformerFactory factory) transformer = factory.createTransformer();
        }
        @Override protected ILogger createLogger(String name) { return new LoggerAdapterConsole(name); }
        @Override public IClassProvider getClassProvider() { return this; }
        @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
        @Override public ITransformerProvider getTransformerProvider() { return null; }
        @Override public IClassTracker getClassTracker() { return null; }
        @Override public IMixinAuditTrail getAuditTrail() { return null; }
        @Override public Collection<String> getPlatformAgents() { return List.of(); }
        @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
        @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
        @Override public InputStream getResourceAsStream(String name) { return loader().getResourceAsStream(name); }
        @Override @SuppressWarnings("deprecation") public URL[] getClassPath() { return new URL[0]; }
        @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, loader()); }
        @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, loader()); }
        @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, loader()); }
        @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true, 0); }
        @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException { return getClassNode(name, runTransformers, 0); }
        @Override public ClassNode getClassNode(String name, boolean runTransformers, int flags) throws ClassNotFoundException, IOException {
            try (InputStream in = loader().getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) throw new ClassNotFoundException(name);
                ClassNode node = new ClassNode();
                new ClassReader(in).accept(node, flags);
                return node;
            }
        }
    }

    /** Global properties (ModLauncher keeps them on its blackboard). */
    public static class Properties implements IGlobalPropertyService {
        record Key(String name) implements IPropertyKey {}
        private final Map<IPropertyKey, Object> values = new ConcurrentHashMap<>();
        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @Override @SuppressWarnings("unchecked") public <T> T getProperty(IPropertyKey key) { return (T) values.get(key); }
        @Override public void setProperty(IPropertyKey key, Object value) { if (value == null) values.remove(key); else values.put(key, value); }
        @Override @SuppressWarnings("unchecked") public <T> T getProperty(IPropertyKey key, T def) { return (T) values.getOrDefault(key, def); }
        @Override public String getPropertyString(IPropertyKey key, String def) { Object v = values.get(key); return v != null ? v.toString() : def; }
    }

    /** Boots mixin when a JUnit Platform session opens, before any test class loads. */
    public static class SessionListener implements org.junit.platform.launcher.LauncherSessionListener {
        @Override public void launcherSessionOpened(org.junit.platform.launcher.LauncherSession session) { boot(); }
    }
}
