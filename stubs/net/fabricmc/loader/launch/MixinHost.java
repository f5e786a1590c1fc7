// Stand-in for Fabric Loader's start of Mixin: applies the mixin configs that fabric.mod.json names to the
// game's and the mod's classes, through a Java agent (the test JVMs) or a class loader (the example host).
package net.fabricmc.loader.launch;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Enumeration;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class MixinHost {
    private static volatile ClassLoader gameLoader = MixinHost.class.getClassLoader();
    private static boolean started;
    private static boolean agent;

    private MixinHost() {}

    static ClassLoader gameLoader() { return gameLoader; }

    /** True once the game's classes load through Mixin's transformer (the agent, or the game loader). */
    public static boolean applied(Class<?> gameClass) {
        return agent || gameClass.getClassLoader() instanceof GameLoader;
    }

    /** Starts Mixin on the client side with each fabric.mod.json's mixin configs, as Fabric Loader does. */
    public static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Enumeration<URL> files = gameLoader.getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            JsonObject mod;
            try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(reader).getAsJsonObject();
            }
            // Unlike Fabric Loader, this never checks a mod's environment field, so every
            // fabric.mod.json found is read.
            if (!mod.has("mixins")) continue;
            for (JsonElement config : mod.getAsJsonArray("mixins")) {
                // Unlike Fabric Loader, this ignores an entry's environment and adds every config,
                // server-only ones too.
                Mixins.addConfiguration(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        MixinHostService.transformer();
        MixinExtrasBootstrap.init();
    }

    /** The stand-in's and the mod's classes; the JDK, Kotlin, the libraries and this launcher are not. */
    static boolean isGameClass(String internalName) {
        // Unlike Fabric Loader, this never mixes into classes outside these packages.
        return (internalName.startsWith("net/minecraft/") || internalName.startsWith("com/mojang/")
                || internalName.startsWith("net/fabricmc/") || internalName.startsWith("dev/delicate/"))
                && !internalName.startsWith("net/fabricmc/loader/launch/");
    }

    /** A test's own class is no part of the game, even in the mixin package beside the hooks it tries. */
    private static boolean isTestClass(ProtectionDomain domain) {
        return domain != null && domain.getCodeSource() != null && domain.getCodeSource().getLocation().getPath().endsWith("/test-classes/");
    }

    static byte[] transform(String internalName, byte[] bytes) {
        String name = internalName.replace('/', '.');
        return MixinHostService.transformer().transformClassBytes(name, name, bytes);
    }

    /** Java agent (surefire's argLine): every game class the system class loader defines goes through Mixin. */
    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        start();
        agent = true;
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader != gameLoader || name == null || !isGameClass(name) || isTestClass(domain)) return null;
                try {
                    return MixinHost.transform(name, bytes);
                } catch (Throwable failure) {
                    // The JVM would drop this and define the class unmixed; the game stops, as it does on a mixin failure.
                    System.err.println("Mixin failed on " + name);
                    failure.printStackTrace();
                    Runtime.getRuntime().halt(1);
                    return null;
                }
            }
        });
    }

    /**
     * For a main that has not been loaded through Mixin: starts Mixin, then loads the same main class again
     * through the game loader and runs it there. Returns false when the main already runs mixed.
     */
    public static boolean relaunch(Class<?> main, String[] args) throws Exception {
        if (applied(main)) return false;
        start();
        GameLoader loader = new GameLoader(main.getClassLoader());
        gameLoader = loader;
        Thread.currentThread().setContextClassLoader(loader);
        loader.loadClass(main.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
        return true;
    }

    /** Defines the game's classes from its parent's bytes, through Mixin's transformer. */
    static final class GameLoader extends ClassLoader {
        static { registerAsParallelCapable(); }

        GameLoader(ClassLoader parent) { super("game", parent); }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            String internalName = name.replace('.', '/');
            if (!isGameClass(internalName)) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> type = findLoadedClass(name);
                if (type == null) {
                    byte[] bytes;
                    try (InputStream in = getParent().getResourceAsStream(internalName + ".class")) {
                        if (in == null) throw new ClassNotFoundException(name);
                        bytes = transform(internalName, in.readAllBytes());
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                    type = defineClass(name, bytes, 0, bytes.length);
                }
                if (resolve) resolveClass(type);
                return type;
            }
        }
    }
}
