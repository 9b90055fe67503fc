/*
 * Stand-in for Forge 47's mod loading, not the real one: it constructs each @Mod class of the mod jars,
 * registers the @EventBusSubscriber classes, loads the configs the mods registered and fires the setup
 * event; before each command it reloads a config file changed on disk, as Forge's watcher does.
 */
package net.minecraftforge.fml;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.LoadingModList;

public final class ModLoader {
    private static final Map<ModConfig, Path> CONFIG_FILES = new HashMap<>();
    private static final Map<ModConfig, FileTime> READ_AT = new HashMap<>();

    private ModLoader() {
    }

    public static void loadMods(Path gameDir) throws Exception {
        LoadingModList mods = LoadingModList.scan(gameDir.resolve("mods"));
        List<Class<?>> annotated = new ArrayList<>();
        for (Path jar : new LinkedHashSet<>(mods.getModFiles().values())) {
            for (String name : annotatedClasses(jar)) {
                annotated.add(Class.forName(name, true, ModLoader.class.getClassLoader()));
            }
        }
        EventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        for (Class<?> type : annotated) {
            if (type.isAnnotationPresent(Mod.class)) {
                type.getConstructor().newInstance();
            }
        }
        for (Class<?> type : annotated) {
            // Every subscriber class is registered whatever side it names, while Forge skips a
            // subscriber whose sides leave out the running one.
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null) {
                register(type, subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS);
            }
        }
        Files.createDirectories(gameDir.resolve("config"));
        for (ModConfig config : ModLoadingContext.get().configs) {
            // Every config is read from the config folder at startup, whereas Forge loads server
            // configs per world when the server starts.
            CONFIG_FILES.put(config, gameDir.resolve("config").resolve(config.getFileName()));
            load(config, new ModConfigEvent.Loading(config));
        }
        modBus.post(new FMLCommonSetupEvent());
        // The mod list is set only here, after the mod constructors and setup listeners have run,
        // while Forge fills its mod list before any mod is constructed.
        ModList.instance = new ModList(mods.getModFiles().keySet());
    }

    /**
     * Forge reloads a changed config from a watcher thread as the file changes, but here a change
     * is seen only when this runs, by comparing the file's modification time with the one stored
     * at the last load.
     */
    public static void reloadChangedConfigs() throws IOException {
        for (Map.Entry<ModConfig, Path> entry : CONFIG_FILES.entrySet()) {
            if (!Files.getLastModifiedTime(entry.getValue()).equals(READ_AT.get(entry.getKey()))) {
                load(entry.getKey(), new ModConfigEvent.Reloading(entry.getKey()));
            }
        }
    }

    private static void load(ModConfig config, ModConfigEvent event) throws IOException {
        Path file = CONFIG_FILES.get(config);
        config.getSpec().load(file);
        READ_AT.put(config, Files.getLastModifiedTime(file));
        FMLJavaModLoadingContext.get().getModEventBus().post(event);
    }

    private static void register(Class<?> type, EventBus bus) {
        for (Method method : type.getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.isAnnotationPresent(SubscribeEvent.class)) {
                bus.addListener(method.getParameterTypes()[0], event -> {
                    try {
                        method.invoke(null, event);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                });
            }
        }
    }

    /** Names of the jar's classes that carry @Mod or @Mod.EventBusSubscriber, read without loading any class. */
    private static List<String> annotatedClasses(Path jar) throws IOException {
        List<String> names = new ArrayList<>();
        try (JarFile file = new JarFile(jar.toFile())) {
            for (JarEntry entry : Collections.list(file.entries())) {
                if (!entry.getName().endsWith(".class")) {
                    continue;
                }
                String name = entry.getName().replace('/', '.').substring(0, entry.getName().length() - ".class".length());
                new ClassReader(file.getInputStream(entry)).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (descriptor.equals(Type.getDescriptor(Mod.class))
                                || descriptor.equals(Type.getDescriptor(Mod.EventBusSubscriber.class))) {
                            names.add(name);
                        }
                        return null;
                    }
                }, ClassReader.SKIP_CODE);
            }
        }
        return names;
    }
}
