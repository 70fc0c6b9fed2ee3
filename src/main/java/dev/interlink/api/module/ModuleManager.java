/*
 * Holds registered module descriptors in an insertion-ordered map, then resolves them in one
 * enableAll pass: modules that are disabled or miss a required mod are skipped, modules requiring
 * an unregistered module are skipped, and the rest are enabled one at a time in dependency order,
 * ties broken by priority then id. Each enable gets its own ModuleContext, and a throwing module
 * has everything it registered removed through that context's rollback. Results live in Entry
 * objects read by state, status, all and ModuleContext.isModuleEnabled. register and setDisabled
 * only matter before enableAll, since that pass runs at most once.
 */
package dev.interlink.api.module;

import dev.interlink.InterlinkMod;
import dev.interlink.api.MessageBus;
import dev.interlink.api.ModDetector;
import dev.interlink.api.ServiceRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Registers and enables {@link InterlinkModule}s.
 *
 * <p>If enabling throws, Interlink removes that module's service registrations
 * and subscriptions and marks it {@link ModuleState#FAILED}.
 *
 * <h3>Ordering</h3>
 * <ul>
 *   <li>{@link ModuleDescriptor#requiresModule} — must be enabled first, else skip.</li>
 *   <li>{@link ModuleDescriptor#after} — enable first if present, no failure if absent.</li>
 *   <li>{@link ModuleDescriptor#priority()} — higher first, then by id, among modules with
 *       no pending dependency on each other.</li>
 * </ul>
 */
public final class ModuleManager {

    /**
     * Per-module result record; its state and reason are only changed through set, which is only
     * called from finish under the lock.
     */
    private static final class Entry {
        final ModuleDescriptor descriptor;
        ModuleState state = ModuleState.REGISTERED;
        /**
         * Stays empty for REGISTERED and ENABLED; holds the explanation for SKIPPED and FAILED.
         */
        String reason = "";

        Entry(ModuleDescriptor descriptor) {
            this.descriptor = descriptor;
        }

        void set(ModuleState state, String reason) {
            this.state = state;
            this.reason = reason;
        }
    }

    /**
     * Returns a mod's installed version, or empty when that mod is absent; checkStatic uses this
     * for required mods.
     */
    private final Function<String, Optional<String>> modVersions;
    private final ServiceRegistry services;
    private final MessageBus bus;
    private final ModDetector mods;

    /**
     * Guards entries, disabled, enabledAll and entry state; module code runs outside it, so
     * queries from other threads are not held up while a module enables.
     */
    private final Object lock = new Object();
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private Set<String> disabled = Set.of();
    /**
     * Set by the first enableAll; afterwards enableAll returns at once and register refuses new
     * modules.
     */
    private boolean enabledAll;

    public ModuleManager(Function<String, Optional<String>> modVersions,
                         ServiceRegistry services,
                         MessageBus bus,
                         ModDetector mods) {
        this.modVersions = modVersions;
        this.services = services;
        this.bus = bus;
        this.mods = mods;
    }

    /**
     * Register a module. Must be called before {@link #enableAll()}; a late
     * registration is rejected and logged.
     *
     * @return whether the module was accepted
     */
    public boolean register(ModuleDescriptor descriptor) {
        Objects.requireNonNull(descriptor, "descriptor");
        synchronized (lock) {
            if (enabledAll) {
                InterlinkMod.LOGGER.error("Module {} registered too late: modules were already enabled. "
                        + "Register from your mod constructor.", descriptor.id());
                return false;
            }
            // The first descriptor registered under an id is kept; later ones are dropped.
            if (entries.containsKey(descriptor.id())) {
                InterlinkMod.LOGGER.warn("Module {} is already registered; ignoring duplicate", descriptor.id());
                return false;
            }
            entries.put(descriptor.id(), new Entry(descriptor));
        }
        InterlinkMod.LOGGER.debug("Registered module {}", descriptor);
        return true;
    }

    /** Module ids disabled in the config. Call before {@link #enableAll()}. */
    public void setDisabled(Set<String> moduleIds) {
        synchronized (lock) {
            this.disabled = Set.copyOf(moduleIds);
        }
    }

    /**
     * Resolve and enable every module. Idempotent.
     */
    public void enableAll() {
        List<Entry> pending;
        synchronized (lock) {
            if (enabledAll) {
                return;
            }
            enabledAll = true;
            // The snapshot is taken with enabledAll already true, so no registration can slip in
            // while it is processed.
            pending = new ArrayList<>(entries.values());
        }

        // 1. Disabled ids and required mod versions.
        List<Entry> candidates = new ArrayList<>();
        for (Entry e : pending) {
            String problem = checkStatic(e.descriptor);
            if (problem != null) {
                finish(e, ModuleState.SKIPPED, problem);
                continue;
            }
            candidates.add(e);
        }

        // 2. Requiring a module that is not registered skips this one.
        for (Entry e : new ArrayList<>(candidates)) {
            for (String req : e.descriptor.requiredModules()) {
                if (!entries.containsKey(req)) {
                    finish(e, ModuleState.SKIPPED, "requires module " + req + " which is not installed");
                    // Removal happens on candidates while the loop walks a copy, avoiding a
                    // ConcurrentModificationException.
                    candidates.remove(e);
                    break;
                }
            }
        }

        // 3. Topological order over (required + optional-if-pending), priority then id.
        Comparator<Entry> order = Comparator.comparingInt((Entry e) -> e.descriptor.priority())
                .reversed()
                .thenComparing(e -> e.descriptor.id());

        List<Entry> remaining = new ArrayList<>(candidates);
        // The scan below takes the first ready entry, so this sort decides ties. Example: a
        // (priority 5) waits on c, b and c have priority 0: the list is a, b, c; b is picked
        // first, then c, then a.
        remaining.sort(order);

        // Each round enables exactly one entry, or ends the loop when none is ready.
        while (!remaining.isEmpty()) {
            Entry next = null;
            for (Entry e : remaining) {
                if (!waitingOnPending(e, remaining)) {
                    next = e;
                    break;
                }
            }
            if (next != null) {
                remaining.remove(next);
                enable(next);
                continue;
            }
            // Everything left depends on something still pending: there is a cycle.
            for (Entry e : remaining) {
                // Every remaining entry is marked FAILED, including ones only waiting behind a
                // cycle; optional after links count too, so two modules naming each other with
                // after both fail.
                finish(e, ModuleState.FAILED, "dependency cycle between modules: " + ids(remaining));
            }
            break;
        }

        InterlinkMod.LOGGER.info("Interlink modules: {} enabled, {} skipped, {} failed.",
                entries.values().stream().filter(e -> e.state == ModuleState.ENABLED).count(),
                entries.values().stream().filter(e -> e.state == ModuleState.SKIPPED).count(),
                entries.values().stream().filter(e -> e.state == ModuleState.FAILED).count());
    }

    /**
     * Returns null when the module may proceed, otherwise the first problem found; the disabled
     * check comes before required mods, which are checked in declaration order.
     */
    private String checkStatic(ModuleDescriptor d) {
        if (disabled.contains(d.id())) {
            return "disabled in config";
        }
        for (var req : d.requiredMods().entrySet()) {
            Optional<String> installed = modVersions.apply(req.getKey());
            if (installed.isEmpty()) {
                return "requires mod " + req.getKey() + " which is not installed";
            }
            if (!req.getValue().matches(installed.get())) {
                return "requires " + req.getKey() + " " + req.getValue()
                        + " but " + installed.get() + " is installed";
            }
        }
        return null;
    }

    /**
     * True when e names another still-pending entry as required or optional; finished or skipped
     * modules are no longer in remaining and never block.
     */
    private static boolean waitingOnPending(Entry e, List<Entry> remaining) {
        for (Entry other : remaining) {
            if (other == e) {
                continue;
            }
            String oid = other.descriptor.id();
            if (e.descriptor.requiredModules().contains(oid) || e.descriptor.optionalModules().contains(oid)) {
                return true;
            }
        }
        return false;
    }

    private void enable(Entry e) {
        ModuleDescriptor d = e.descriptor;
        // A required module can still be registered yet skipped or failed; the ordering guarantees
        // it has finished by now, so anything but ENABLED skips this module.
        for (String req : d.requiredModules()) {
            ModuleState s = state(req);
            if (s != ModuleState.ENABLED) {
                finish(e, ModuleState.SKIPPED, "required module " + req + " is " + s.name().toLowerCase(Locale.ROOT));
                return;
            }
        }
        ModuleContext ctx = new ModuleContext(d, this, services, bus, mods);
        try {
            // The factory runs only here, so a skipped module's code is never constructed.
            d.create().enable(ctx);
            finish(e, ModuleState.ENABLED, "");
        } catch (Throwable t) {
            // Throwable also catches Errors; rollback removes services and subscriptions owned by
            // this module id and silences its pending whenAvailable callbacks.
            ctx.rollback();
            InterlinkMod.LOGGER.error("Module {} failed to enable and was rolled back", d.id(), t);
            // A null exception message becomes the text "null" in the reason.
            finish(e, ModuleState.FAILED, t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    private void finish(Entry e, ModuleState state, String reason) {
        synchronized (lock) {
            e.set(state, reason);
        }
        switch (state) {
            case ENABLED -> InterlinkMod.LOGGER.info("Module {} enabled", e.descriptor.id());
            case SKIPPED -> InterlinkMod.LOGGER.info("Module {} skipped: {}", e.descriptor.id(), reason);
            // Reached for FAILED, logged as a warning.
            default -> InterlinkMod.LOGGER.warn("Module {} {}: {}", e.descriptor.id(), state.name().toLowerCase(Locale.ROOT), reason);
        }
    }

    private static String ids(Collection<Entry> entries) {
        return entries.stream().map(e -> e.descriptor.id()).toList().toString();
    }

    // ------------------------------------------------------------------
    //  Introspection
    // ------------------------------------------------------------------

    /** State of the module; unknown ids report {@link ModuleState#SKIPPED}. */
    public ModuleState state(String moduleId) {
        // Unknown ids report SKIPPED, so ModuleContext.isModuleEnabled returns false for them.
        synchronized (lock) {
            Entry e = entries.get(moduleId);
            return e == null ? ModuleState.SKIPPED : e.state;
        }
    }

    /**
     * Returns a snapshot; later state changes do not alter it.
     */
    public Optional<ModuleStatus> status(String moduleId) {
        synchronized (lock) {
            Entry e = entries.get(moduleId);
            return e == null ? Optional.empty() : Optional.of(new ModuleStatus(e.descriptor, e.state, e.reason));
        }
    }

    /**
     * Statuses in registration order, in an unmodifiable list.
     */
    public List<ModuleStatus> all() {
        synchronized (lock) {
            List<ModuleStatus> out = new ArrayList<>();
            for (Entry e : entries.values()) {
                out.add(new ModuleStatus(e.descriptor, e.state, e.reason));
            }
            return List.copyOf(out);
        }
    }
}
