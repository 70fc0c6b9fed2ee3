/*
 * Starts the mod and gives server operators an /interlink command tree. The constructor registers
 * a load-complete listener on the mod bus and a command listener on the game bus. In deferred
 * load-complete work, the config is read and applied to the service registry and message bus, and
 * modules are enabled. Then the register event is posted, the registry is frozen, and conflicts
 * are logged and written to a report. The loaded config is held in a volatile static field so the
 * config and reload commands can show it and diff against it.
 */
package dev.interlink;

import com.mojang.brigadier.CommandDispatcher;

import dev.interlink.api.Interlink;
import dev.interlink.api.ModDetector;
import dev.interlink.api.ServiceRegistry;
import dev.interlink.api.event.InterlinkRegisterEvent;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Entry point. Everything else hangs off {@link Interlink}. */
@Mod(Interlink.MOD_ID)
public final class InterlinkMod {

    /**
     * Public so the API classes can use it; MessageBus logs failing subscribers and handlers
     * through this logger.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("Interlink");

    /** The loaded config, kept so /interlink reload can diff against it. */
    private static volatile InterlinkConfig.Loaded activeConfig;

    /**
     * Load completion is a mod-bus event, while command registration is a game-bus event, so the
     * two listeners go on different buses.
     */
    public InterlinkMod(IEventBus modBus) {
        modBus.addListener(this::onLoadComplete);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        // The mod count is read at construction; ModDetector.all() returns an empty list while
        // ModList is unavailable, so this can log 0.
        LOGGER.info("Interlink {} initialised. {} mods detected.", version(),
                Interlink.mods().all().size());
    }

    /** Interlink's own version, from its mod container. */
    public static String version() {
        // Gives "unknown" when ModList is null or no container matches the mod id.
        return Interlink.mods().get(Interlink.MOD_ID)
                .map(ModDetector.ModInfo::version)
                .orElse("unknown");
    }

    private void onLoadComplete(FMLLoadCompleteEvent event) {
        // Runs the body as queued work instead of directly inside the event handler.
        event.enqueueWork(() -> {
            Path dir = configDir();
            // A failure while loading config or enabling modules is logged, so the
            // registration event below still fires and the registry still freezes.
            try {
                InterlinkConfig.Loaded cfg = loadConfig(dir);
                // Stored before overrides are applied, so the config and reload commands see this
                // config even if a later step in the try block throws.
                activeConfig = cfg;
                cfg.warnings().forEach(w -> LOGGER.warn("config.json: {}", w));
                if (!cfg.appliedRules().isEmpty()) {
                    LOGGER.info("Config rules applied: {}", cfg.appliedRules());
                }
                // Overrides are applied before modules are enabled, so the bus's live prefer/block
                // rules already hold when module handlers start answering.
                InterlinkConfig.applyOverrides(cfg, Interlink.services(), Interlink.bus());
                // The disabled set must be in place before enableAll() runs, or disabled modules
                // would start anyway.
                Interlink.modules().setDisabled(cfg.disabledModules());
                Interlink.modules().enableAll();
            } catch (Throwable t) {
                LOGGER.error("Module enabling failed unexpectedly; "
                        + "continuing without further modules", t);
            }
            try {
                // If a listener throws, finally still freezes the registry, but the exception
                // propagates and the log and report steps below are skipped.
                ModLoader.postEvent(new InterlinkRegisterEvent());
            } finally {
                Interlink.services().freeze();
            }
            LOGGER.info("Interlink registration complete and frozen: {} service keys registered, "
                    + "{} waiting for a provider.",
                    Interlink.services().snapshot().size(),
                    Interlink.services().pendingWaiterCount());
            // Report the settled conflicts to the log and to a report file in the config directory.
            List<ServiceRegistry.Conflict> conflicts = Interlink.services().conflicts();
            ConflictReport.lines(conflicts).forEach(l -> LOGGER.info("Service conflict: {}", l));
            List<ServiceRegistry.Conflict> channelConflicts = Interlink.bus().conflicts();
            ConflictReport.lines(channelConflicts).forEach(l -> LOGGER.info("Channel conflict: {}", l));
            // Written after the freeze, so the report reflects the final set of registrations.
            ConflictReport.write(dir, version(), conflicts, channelConflicts);
        });
    }

    private static Path configDir() {
        // Resolves to an interlink subfolder of the game's config directory.
        return FMLPaths.CONFIGDIR.get().resolve("interlink");
    }

    /** Parse config.json, giving it a lookup of detected mod versions. */
    private static InterlinkConfig.Loaded loadConfig(Path dir) {
        // The lookup maps a mod id to its version, or to an empty Optional when that mod is not
        // loaded.
        return InterlinkConfig.load(dir,
                id -> Interlink.mods().get(id).map(ModDetector.ModInfo::version));
    }

    /**
     * Re-reads config.json and returns a human-readable change report. Service and channel
     * overrides take effect immediately; the disabled-module set keeps its startup value.
     */
    private static List<String> reloadConfig() {
        Path dir = configDir();
        InterlinkConfig.Loaded fresh = loadConfig(dir);
        // If reload runs before the startup load has stored a config, the fresh config is compared
        // with itself, so only warnings are reported.
        InterlinkConfig.Loaded before = activeConfig != null ? activeConfig : fresh;
        List<String> lines = new ArrayList<>();
        fresh.warnings().forEach(w -> lines.add("warning: " + w));
        lines.addAll(InterlinkConfig.diff(before, fresh));
        InterlinkConfig.applyOverrides(fresh, Interlink.services(), Interlink.bus());
        // Keeps the startup disabled-module set because modules are not re-enabled on reload;
        // later diffs and the config command keep showing that set.
        activeConfig = new InterlinkConfig.Loaded(before.disabledModules(), fresh.services(), fresh.channels(),
                fresh.appliedRules(), fresh.warnings());
        ConflictReport.write(dir, version(), Interlink.services().conflicts(), Interlink.bus().conflicts());
        // Added only when there were no warnings and the diff produced no lines.
        if (lines.isEmpty()) lines.add("config unchanged");
        return lines;
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // Every subcommand inherits the permission-level-2 requirement set on the root literal.
        d.register(Commands.literal("interlink")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("mods").executes(ctx -> {
                    var mods = Interlink.mods().all();
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            mods.size() + " mods loaded:"), false);
                    for (var m : mods) {
                        ctx.getSource().sendSuccess(() -> Component.literal(
                                " - " + m.id() + " " + m.version()), false);
                    }
                    // The command result is the number of mods listed.
                    return mods.size();
                }))
                .then(Commands.literal("services").executes(ctx -> {
                    var snapshot = Interlink.services().snapshot();
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            snapshot.size() + " services registered:"), false);
                    snapshot.forEach((key, list) -> {
                        // Each provider adds "owner vVERSION pPRIORITY [caps]; ". For example, mod
                        // x at version 2, priority 5, with capabilities {b, a} gives " - key: x v2
                        // p5 [a, b]; ", which trim() turns into "- key: x v2 p5 [a, b];".
                        StringBuilder sb = new StringBuilder(" - ").append(key.id()).append(": ");
                        for (var p : list) {
                            sb.append(p.ownerModId()).append(" v").append(p.version())
                                    .append(" p").append(p.priority());
                            if (!p.capabilities().isEmpty()) {
                                // Copying into a TreeSet sorts the capabilities, so the output
                                // order is stable.
                                sb.append(" ").append(new TreeSet<>(p.capabilities()));
                            }
                            sb.append("; ");
                        }
                        ctx.getSource().sendSuccess(() -> Component.literal(sb.toString().trim()), false);
                    });
                    return snapshot.size();
                }))
                .then(Commands.literal("modules").executes(ctx -> {
                    var list = Interlink.modules().all();
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            list.size() + " modules:"), false);
                    for (var m : list) {
                        // Locale.ROOT keeps lowercasing independent of the server's default
                        // locale; the reason is appended only when it is non-empty.
                        String line = " - " + m.descriptor().id() + " " + m.descriptor().version()
                                + ": " + m.state().name().toLowerCase(Locale.ROOT)
                                + (m.reason().isEmpty() ? "" : " (" + m.reason() + ")");
                        ctx.getSource().sendSuccess(() -> Component.literal(line), false);
                    }
                    return list.size();
                }))
                .then(Commands.literal("conflicts").executes(ctx -> {
                    // Only service-registry conflicts are listed here; channel conflicts have
                    // their own subcommand.
                    List<String> lines = ConflictReport.lines(Interlink.services().conflicts());
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            lines.size() + " contested services:"), false);
                    for (String l : lines) {
                        ctx.getSource().sendSuccess(() -> Component.literal(" - " + l), false);
                    }
                    return lines.size();
                }))
                .then(Commands.literal("channels").executes(ctx -> {
                    List<String> lines = ConflictReport.lines(Interlink.bus().conflicts());
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            lines.size() + " contested channels:"), false);
                    for (String l : lines) {
                        ctx.getSource().sendSuccess(() -> Component.literal(" - " + l), false);
                    }
                    return lines.size();
                }))
                .then(Commands.literal("config").executes(ctx -> {
                    // The volatile field is read once into a local, so the null check and
                    // describe() use the same config even if a reload replaces it meanwhile.
                    InterlinkConfig.Loaded cfg = activeConfig;
                    // The field is null until the load-complete work has stored a config.
                    List<String> lines = cfg == null ? List.of("config not loaded yet")
                            : InterlinkConfig.describe(cfg);
                    ctx.getSource().sendSuccess(() -> Component.literal("Active config:"), false);
                    for (String l : lines) {
                        ctx.getSource().sendSuccess(() -> Component.literal(" - " + l), false);
                    }
                    return lines.size();
                }))
                .then(Commands.literal("reload").executes(ctx -> {
                    // Reload applies new service and channel overrides at once and rewrites the
                    // conflict report file.
                    List<String> lines = reloadConfig();
                    ctx.getSource().sendSuccess(() -> Component.literal("Config reloaded:"), false);
                    for (String l : lines) {
                        ctx.getSource().sendSuccess(() -> Component.literal(" - " + l), false);
                    }
                    return lines.size();
                }))
                .then(Commands.literal("version").executes(ctx -> {
                    ctx.getSource().sendSuccess(
                            () -> Component.literal("Interlink " + version()), false);
                    return 1;
                }))
                // One-line health summary.
                .then(Commands.literal("status").executes(ctx -> {
                    // Shows "open" until the freeze at load completion, along with the number of
                    // callbacks still waiting for a provider.
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            "Interlink " + version()
                                    + ": registry " + (Interlink.isFrozen() ? "frozen" : "open")
                                    + ", " + Interlink.services().pendingWaiterCount()
                                    + " callbacks waiting for a provider"), false);
                    return 1;
                })));
    }
}
