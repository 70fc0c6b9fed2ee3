package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Stand-in for the loader's mod loading. A mod file is a folder or a jar that holds
 * META-INF/neoforge.mods.toml: those on the classpath, then each jar in {@code <game folder>/mods}.
 * {@link #loadMods} builds the ModList from their [[mods]] entries, constructs each class of a
 * mod file annotated @Mod with one of that file's mod ids, each mod with its own mod bus, then
 * posts FMLLoadCompleteEvent to every mod bus and runs the work queued on it.
 */
public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    private record Info(String getModId, String getDisplayName, ArtifactVersion getVersion) implements IModInfo {}

    private ModLoader() {}

    /** Posts {@code event} to every mod's bus, in load order. */
    public static <T extends Event & IModBusEvent> void postEvent(T event) {
        ModList.get().containers().forEach(c -> c.getEventBus().post(event));
    }

    public static void loadMods(Path gameDir) throws Exception {
        FMLPaths.loadAbsolutePaths(gameDir);
        ClassLoader app = ModLoader.class.getClassLoader();
        Map<Path, ClassLoader> modFiles = new LinkedHashMap<>();
        for (URL url : Collections.list(app.getResources(MODS_TOML))) {
            modFiles.put(Path.of(url.toURI()).getParent().getParent(), app);
        }
        Path modsDir = gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> jars = Files.list(modsDir)) {
                for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                    modFiles.put(FileSystems.newFileSystem(jar).getPath("/"),
                            new URLClassLoader(new URL[] {jar.toUri().toURL()}, app));
                }
            }
        }

        List<ModContainer> containers = new ArrayList<>();
        Map<Class<?>, ModContainer> entryClasses = new LinkedHashMap<>();
        for (Map.Entry<Path, ClassLoader> file : modFiles.entrySet()) {
            List<Config> mods;
            try (Reader reader = Files.newBufferedReader(file.getKey().resolve(MODS_TOML))) {
                mods = new TomlParser().parse(reader).getOrElse("mods", List.of());
            }
            Map<String, ModContainer> byId = new HashMap<>();
            for (Config mod : mods) {
                String id = mod.get("modId");
                var info = new Info(id, mod.getOrElse("displayName", id),
                        new DefaultArtifactVersion(mod.getOrElse("version", "1")));
                var container = new ModContainer(info, BusBuilder.builder().markerType(IModBusEvent.class).build());
                containers.add(container);
                byId.put(id, container);
            }
            for (Class<?> type : classes(file.getKey(), file.getValue())) {
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && byId.containsKey(mod.value())) entryClasses.put(type, byId.get(mod.value()));
            }
        }
        ModList.of(containers);

        for (Map.Entry<Class<?>, ModContainer> entry : entryClasses.entrySet()) {
            Constructor<?> constructor = entry.getKey().getConstructors()[0];
            ModContainer container = entry.getValue();
            constructor.newInstance(Arrays.stream(constructor.getParameterTypes())
                    .map(t -> t == IEventBus.class ? container.getEventBus() : container).toArray());
        }
        List<Runnable> work = new ArrayList<>();
        postEvent(new FMLLoadCompleteEvent(work));
        work.forEach(Runnable::run);
    }

    /** The classes of a mod file, loaded without running their static initialisers. */
    private static List<Class<?>> classes(Path root, ClassLoader loader) throws IOException {
        List<Class<?>> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : files.filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
                String name = root.relativize(p).toString().replace('/', '.');
                try {
                    out.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, loader));
                } catch (ClassNotFoundException | LinkageError e) {
                    // Not loadable here (module-info, or a class whose dependencies are absent): no mod entry.
                }
            }
        }
        return out;
    }
}
