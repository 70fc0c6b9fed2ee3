package dev.interlink.api;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Mod-detection helpers for downstream integrations.
 *
 * <p>Two flavours:
 * <ul>
 *   <li>{@link #isLoaded(String)} - existence probe.</li>
 *   <li>{@link #get(String)} - returns metadata when present.</li>
 * </ul>
 */
public final class ModDetector {

    /** Lightweight reference to a detected mod. */
    public record ModInfo(String id, String name, String version) {}

    /** True when a mod with the given id is currently loaded. */
    public boolean isLoaded(String modId) {
        ModList list = ModList.get();
        // A null ModList is treated as no mods loaded, as in get and all.
        return list != null && list.isLoaded(modId);
    }

    /** Returns mod info if loaded, empty otherwise. */
    public Optional<ModInfo> get(String modId) {
        ModList list = ModList.get();
        if (list == null) return Optional.empty();
        return list.getModContainerById(modId)
                .map(c -> toInfo(c.getModInfo()));
    }

    /** Snapshot of all loaded mods. Allocates a new list on each call. */
    public List<ModInfo> all() {
        ModList list = ModList.get();
        if (list == null) return List.of();
        // Order follows ModList.getMods. The result is unmodifiable.
        return list.getMods().stream().map(ModDetector::toInfo).toList();
    }

    /**
     * Convenience: run {@code action} only if the mod is loaded.
     */
    public void ifLoaded(String modId, Consumer<ModInfo> action) {
        get(modId).ifPresent(action);
    }

    private static ModInfo toInfo(IModInfo info) {
        // Display name and version come from the mod's metadata. The version object is turned into
        // text with toString.
        return new ModInfo(
                info.getModId(),
                info.getDisplayName(),
                info.getVersion().toString());
    }
}
