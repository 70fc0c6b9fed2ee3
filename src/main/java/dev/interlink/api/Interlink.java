package dev.interlink.api;

import dev.interlink.api.module.ModuleManager;

/**
 * Static entry point and service locator for Interlink. Consumers touch a small
 * surface:
 * <ul>
 *   <li>{@link #mods()} - detection of other addons.</li>
 *   <li>{@link #modules()} - Interlink's own modules.</li>
 *   <li>{@link #services()} - service (interface) registry.</li>
 *   <li>{@link #bus()} - typed message bus.</li>
 * </ul>
 * Internals are hidden behind these handles.
 */
public final class Interlink {

    public static final String MOD_ID = "interlink";

    private static final ModDetector MODS = new ModDetector();
    private static final ServiceRegistry SERVICES = new ServiceRegistry();
    private static final MessageBus BUS = new MessageBus();
    /**
     * Must stay below the three fields it receives, since static fields initialise in declaration
     * order. The lambda reads MODS when it runs, not now.
     */
    private static final ModuleManager MODULES =
            new ModuleManager(
                    id -> MODS.get(id).map(ModDetector.ModInfo::version),
                    SERVICES, BUS, MODS);

    /**
     * No instances; all access goes through the static handles.
     */
    private Interlink() {}

    /** Module lifecycle manager. */
    public static ModuleManager modules() {
        return MODULES;
    }

    /** Mod detection. */
    public static ModDetector mods() {
        return MODS;
    }

    /** Service registry. Populate via {@code InterlinkRegisterEvent}; query otherwise. */
    public static ServiceRegistry services() {
        return SERVICES;
    }

    /** True once the service registry is frozen. */
    public static boolean isFrozen() {
        // Delegates to the registry. The message bus has no frozen state.
        return SERVICES.isFrozen();
    }

    /** Typed message bus. */
    public static MessageBus bus() {
        return BUS;
    }
}
