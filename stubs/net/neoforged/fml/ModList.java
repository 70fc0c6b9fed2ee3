/*
 * Keeps the list last given to of as shared static state, keyed by mod id in load order; a
 * repeated id replaces the earlier container in place.
 */
package net.neoforged.fml;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModInfo;

/** Stand-in for the loader's list of loaded mods; null until the loader has found them. */
public class ModList {
    private static ModList instance;
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModList(List<ModContainer> mods) {
        mods.forEach(c -> containers.put(c.getModInfo().getModId(), c));
    }

    public static ModList of(List<ModContainer> mods) {
        instance = new ModList(mods);
        return instance;
    }

    public static ModList get() {
        return instance;
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public List<IModInfo> getMods() {
        return containers.values().stream().map(ModContainer::getModInfo).toList();
    }

    Collection<ModContainer> containers() {
        return containers.values();
    }
}
