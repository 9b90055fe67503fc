/* Stand-in for Forge 47's ModList, not the real class: there once the mods are loaded. */
package net.minecraftforge.fml;

import java.util.Set;

public class ModList {
    static ModList instance;

    private final Set<String> modIds;

    ModList(Set<String> modIds) {
        this.modIds = modIds;
    }

    public static ModList get() {
        return instance;
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }
}
