/* Stand-in for Forge 47's LoadingModList, not the real class: the mods found in the mods folder's jars. */
package net.minecraftforge.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import net.minecraftforge.launcher.Launcher;

public class LoadingModList {
    private static LoadingModList instance;

    private final Map<String, Path> modFiles = new LinkedHashMap<>();

    public static LoadingModList get() {
        return instance;
    }

    /** Reads the META-INF/mods.toml of each jar in the mods folder. */
    public static LoadingModList scan(Path modsDir) throws IOException {
        LoadingModList list = new LoadingModList();
        for (Path jar : Launcher.modJars(modsDir)) {
            try (JarFile file = new JarFile(jar.toFile())) {
                ZipEntry entry = file.getEntry("META-INF/mods.toml");
                if (entry == null) {
                    continue;
                }
                try (Reader reader = new InputStreamReader(file.getInputStream(entry), StandardCharsets.UTF_8)) {
                    List<Config> mods = TomlFormat.instance().createParser().parse(reader).get("mods");
                    for (Config mod : mods) {
                        // A modId found in two jars maps to the later jar here, while Forge stops
                        // loading with a duplicate mods error.
                        list.modFiles.put(mod.get("modId"), jar);
                    }
                }
            }
        }
        instance = list;
        return list;
    }

    public Path getModFileById(String modId) {
        return modFiles.get(modId);
    }

    public Map<String, Path> getModFiles() {
        return modFiles;
    }
}
