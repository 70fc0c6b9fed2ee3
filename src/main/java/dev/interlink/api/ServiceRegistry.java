package dev.interlink.api;

import dev.interlink.InterlinkMod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Thread-safe registry of service providers with priority-ordered resolution, late-join
 * ("when available") callbacks and a load-phase freeze.
 * <p>
 * Each {@link ServiceKey} maps to an <b>ordered list</b> of {@link Provider}s. Resolution always yields
 * the head of that list, so the list order <em>is</em> the arbitration order: highest priority first,
 * ties broken deterministically by owner modid. A mod cannot declare "replaces X" or "depends on Y" —
 * it only says <em>how eager it is</em>. The player picks the authority.
 * <p>
 * Two layers decide the head: ordering within a key's list (code priority + tie-break), and then a
 * <b>user override</b> via {@link #setOverrides}, which can promote a provider to the head regardless
 * of priority or block one out entirely. Because overrides are consulted at resolution time, changing
 * them takes effect immediately and the mechanism stays service-agnostic.
 * <p>
 * Registration is only permitted while the registry is not {@linkplain #freeze frozen}; afterwards it
 * is rejected unless the mod explicitly opts in with {@code Registration#allowLate()}. Read methods
 * do not take the lock; they read copy-on-write snapshots.
 */
public final class ServiceRegistry {

    /** One registered provider of a service. Immutable; the registry stores a sorted list of these. */
    public record Provider<T>(
            /** The mod that provided this implementation. Tie-breaker and the override targeting key. */
            String ownerModId,
            /** Higher wins. Not an ordering mechanism between mods — just eagerness. */
            int priority,
            /** API contract version the provider speaks. */
            ApiVersion version,
            /** Feature tags used by {@link ServiceRequirement} to filter on capability. */
            Set<String> capabilities,
            T service) {
        /**
         * Capabilities are copied, so later changes to a reused builder's set cannot alter a
         * registered provider. Priority is unchecked; any int is accepted.
         */
        public Provider {
            Objects.requireNonNull(ownerModId, "ownerModId");
            Objects.requireNonNull(version, "version");
            capabilities = Set.copyOf(capabilities);
            Objects.requireNonNull(service, "service");
        }

        /** Convenience for the common case: no explicit version or capabilities. */
        public Provider(String ownerModId, int priority, T service) {
            this(ownerModId, priority, ApiVersion.V1, Set.of(), service);
        }
    }

    /** Ordering: higher priority first; ties by ascending modid so resolution is deterministic. */
    private static final Comparator<Provider<?>> ORDER =
            Comparator.<Provider<?>>comparingInt(Provider::priority)
                    .reversed()
                    .thenComparing(Provider::ownerModId);

    /** A pending callback plus the requirement the eventual provider must satisfy. */
    private record Waiter<T>(ServiceRequirement requirement, Consumer<? super T> callback) {}

    /**
     * Guards every write to providers, waiters and frozen. Readers never take it.
     */
    private final Object lock = new Object();

    /** Lists are immutable, already-sorted snapshots; mutation copies-on-write under {@link #lock}. */
    private final Map<ServiceKey<?>, List<Provider<?>>> providers = new ConcurrentHashMap<>();
    /**
     * Each list is replaced, never mutated after being stored, so unlocked readers like
     * pendingWaiterCount see a complete list.
     */
    private final Map<ServiceKey<?>, List<Waiter<?>>> waiters = new ConcurrentHashMap<>();

    /**
     * Volatile so isFrozen reads it without the lock. It is written under the lock so add's
     * check-then-publish cannot interleave with freeze.
     */
    private volatile boolean frozen;
    /**
     * Replaced as a whole map, never edited in place. Volatile so resolution sees a new map
     * immediately.
     */
    private volatile Map<String, ServiceOverride> overrides = Map.of();

    /** Starts a registration builder. */
    public <T> Registration<T> provide(ServiceKey<T> key, String ownerModId) {
        return new Registration<>(this, key, ownerModId);
    }

    /** Convenience for the common case: one implementation, default version and no capabilities. */
    public <T> boolean register(ServiceKey<T> key, String ownerModId, int priority, T service) {
        return provide(key, ownerModId).priority(priority).register(service);
    }

    /** {@link #register(ServiceKey, String, int, Object)} with the default priority ({@code 0}). */
    public <T> boolean register(ServiceKey<T> key, String ownerModId, T service) {
        return register(key, ownerModId, 0, service);
    }

    /** Fluent builder for a single provider — see {@link #provide}. */
    public static final class Registration<T> {
        private final ServiceRegistry registry;
        private final ServiceKey<T> key;
        private final String ownerModId;
        private int priority;
        private ApiVersion version = ApiVersion.V1;
        /**
         * Duplicate tags collapse. The set is copied into each Provider, so the builder may keep
         * changing afterwards.
         */
        private final Set<String> capabilities = new LinkedHashSet<>();
        private boolean allowLate;

        private Registration(ServiceRegistry registry, ServiceKey<T> key, String ownerModId) {
            this.registry = registry;
            this.key = Objects.requireNonNull(key, "key");
            this.ownerModId = Objects.requireNonNull(ownerModId, "ownerModId");
        }

        public Registration<T> priority(int priority) {
            this.priority = priority;
            return this;
        }

        public Registration<T> version(int major, int minor) {
            this.version = ApiVersion.of(major, minor);
            return this;
        }

        public Registration<T> version(ApiVersion version) {
            this.version = Objects.requireNonNull(version, "version");
            return this;
        }

        public Registration<T> capability(String... caps) {
            Collections.addAll(capabilities, caps);
            return this;
        }

        /** Permit registration after the registry is frozen. */
        public Registration<T> allowLate() {
            this.allowLate = true;
            return this;
        }

        /**
         * Registers the provider.
         *
         * @return {@code true} if it was accepted; {@code false} if it was rejected (frozen, or one
         *         already registered from the same owner)
         */
        public boolean register(T service) {
            // Every call builds a fresh Provider. Calling register twice on one builder is caught
            // by the same-owner check and returns false.
            Provider<T> provider = new Provider<>(ownerModId, priority, version, capabilities, service);
            return registry.add(key, provider, allowLate);
        }
    }

    /**
     * Adds {@code provider} to a sorted copy of the key's list and publishes that copy. Callback
     * dispatch always happens after the registry lock is released so callbacks may call back into the
     * registry safely.
     */
    private <T> boolean add(ServiceKey<T> key, Provider<T> provider, boolean allowLate) {
        // Callbacks are collected under the lock and run only after it is released.
        List<Runnable> fire = new ArrayList<>();
        boolean late;
        synchronized (lock) {
            // Read inside the lock so a concurrent freeze cannot slip between this check and the
            // publish below.
            late = frozen;
            if (late && !allowLate) {
                InterlinkMod.LOGGER.error(
                        "[{}] rejected late registration of {}: registry is frozen (use allowLate() or register before load complete)",
                        provider.ownerModId(), key);
                return false;
            }

            // One provider per owner per key, and the first one stays. A second registration is
            // rejected even with a different priority. The same owner may still provide other
            // keys.
            List<Provider<?>> existing = providers.get(key);
            if (existing != null) {
                for (Provider<?> p : existing) {
                    if (p.ownerModId().equals(provider.ownerModId())) {
                        InterlinkMod.LOGGER.warn(
                                "[{}] already provides service {}; ignoring duplicate registration",
                                provider.ownerModId(), key);
                        return false;
                    }
                }
            }

            // Copy-on-write: readers holding the old list never see it change.
            List<Provider<?>> next = existing == null
                    ? new ArrayList<>()
                    : new ArrayList<>(existing);
            next.add(provider);
            // Owners are unique per key and ORDER compares priority then modid, so the result
            // ignores registration order. Example: a:0, b:5, c:5 sorts as b, c, a.
            next.sort(ORDER);
            List<Provider<?>> published = Collections.unmodifiableList(next);
            providers.put(key, published);

            // A service became available — fire every waiter whose requirement it satisfies (incl. new).
            // Resolution goes through the overridden view of the published list, so blocked owners fail.
            List<Waiter<?>> pending = waiters.get(key);
            if (pending != null) {
                List<Waiter<?>> remaining = new ArrayList<>();
                for (Waiter<?> w : pending) {
                    // The match is the first satisfying entry of the overridden list. If overrides
                    // changed since the waiter was queued, that can be an earlier provider rather
                    // than the one just added.
                    Provider<?> match = firstMatch(effective(key, published), w.requirement());
                    if (match == null) {
                        remaining.add(w);
                    } else {
                        fire.add(() -> deliver(key, w, match));
                    }
                }
                if (remaining.isEmpty()) {
                    // Drops the key once nothing is pending, so empty lists don't linger in the
                    // map.
                    waiters.remove(key);
                } else {
                    waiters.put(key, remaining);
                }
            }
        }

        if (late) {
            InterlinkMod.LOGGER.warn("[{}] registered service {} after freeze (allowLate)", provider.ownerModId(), key);
        } else {
            InterlinkMod.LOGGER.debug("[{}] registered service {} v{} (priority {}, caps {})",
                    provider.ownerModId(), key, provider.version(), provider.priority(), provider.capabilities());
        }
        // Runs on the registering thread, in queue order. deliver swallows exceptions, so one
        // failing callback neither stops the rest nor turns this result false.
        fire.forEach(Runnable::run);
        return true;
    }

    /**
     * Removes every provider registered by {@code ownerModId}.
     *
     * @return the number of providers removed
     */
    public int removeOwner(String ownerModId) {
        // Ignores the frozen flag. It touches no waiters and fires nothing.
        Objects.requireNonNull(ownerModId, "ownerModId");
        int removed = 0;
        synchronized (lock) {
            // Iterates a fixed copy of the entries while the loop rewrites the map.
            for (Map.Entry<ServiceKey<?>, List<Provider<?>>> e : new ArrayList<>(providers.entrySet())) {
                List<Provider<?>> next = new ArrayList<>();
                for (Provider<?> p : e.getValue()) {
                    if (!p.ownerModId().equals(ownerModId)) {
                        next.add(p);
                    }
                }
                // Lists that contain no provider from this owner are left as the same object.
                if (next.size() != e.getValue().size()) {
                    removed += e.getValue().size() - next.size();
                    if (next.isEmpty()) {
                        // An emptied key is removed entirely, so snapshot and conflicts never show
                        // an empty list.
                        providers.remove(e.getKey());
                    } else {
                        providers.put(e.getKey(), Collections.unmodifiableList(next));
                    }
                }
            }
        }
        return removed;
    }

    /**
     * Freezes registration. Later registrations are rejected unless they opt in with {@code allowLate}.
     */
    public void freeze() {
        // One-way: no method clears the flag.
        synchronized (lock) {
            frozen = true;
        }
    }

    public boolean isFrozen() {
        return frozen;
    }

    /* ----------------------------------------------------------------------------------------- */
    /*  Resolution                                                                                */
    /* ----------------------------------------------------------------------------------------- */

    /** The single best provider of {@code key}, or empty if none is present. */
    public <T> Optional<T> get(ServiceKey<T> key) {
        return get(key, ServiceRequirement.any());
    }

    /**
     * The best provider whose version and capabilities satisfy {@code requirement}. Returns empty if
     * the service is absent or no provider satisfies the requirement — callers should treat an empty
     * result as the "disabled" path rather than crash.
     */
    public <T> Optional<T> get(ServiceKey<T> key, ServiceRequirement requirement) {
        // A preferred provider that fails the requirement is skipped, and the next satisfying one
        // is returned.
        return getProviders(key, requirement).stream().findFirst().map(Provider::service);
    }

    /**
     * The provider owned by {@code ownerModId}, or empty if that mod has no such service registered.
     * This names the target outright instead of trusting the priority order to land on it.
     * <p>
     * User overrides still apply: if the user blocked that owner, the result is empty.
     */
    public <T> Optional<T> get(ServiceKey<T> key, String ownerModId) {
        // Goes through the overridden list, so a blocked owner yields empty. A null or unknown
        // owner also yields empty.
        return getProviders(key).stream()
                .filter(p -> p.ownerModId().equals(ownerModId))
                .findFirst()
                .map(Provider::service);
    }

    /** All providers of {@code key}, best first. */
    public <T> List<Provider<T>> getProviders(ServiceKey<T> key) {
        return getProviders(key, ServiceRequirement.any());
    }

    /** All providers of {@code key} that satisfy {@code requirement}, best first. */
    @SuppressWarnings("unchecked")
    public <T> List<Provider<T>> getProviders(ServiceKey<T> key, ServiceRequirement requirement) {
        // Reads without the lock. The stored list is an immutable snapshot, and effective applies
        // the current overrides to it.
        List<Provider<?>> list = effective(key, providers.get(key));
        if (list.isEmpty()) return List.of();
        List<Provider<T>> out = new ArrayList<>(list.size());
        for (Provider<?> p : list) {
            if (requirement.test(p)) {
                // Only Provider<T> values are ever stored under a ServiceKey<T>, so this cast
                // holds.
                out.add((Provider<T>) p);
            }
        }
        return Collections.unmodifiableList(out);
    }

    public boolean has(ServiceKey<?> key) {
        // True only while at least one provider is left unblocked by the overrides.
        return !effective(key, providers.get(key)).isEmpty();
    }

    public boolean has(ServiceKey<?> key, ServiceRequirement requirement) {
        return firstMatch(effective(key, providers.get(key)), requirement) != null;
    }

    /* ----------------------------------------------------------------------------------------- */
    /*  Late-join / "when available"                                                              */
    /* ----------------------------------------------------------------------------------------- */

    /**
     * Runs {@code callback} with the service once it is available — immediately if it already is,
     * otherwise the moment a satisfying provider registers. Use this for services that may arrive
     * late (a sound provider whose mod loads after yours).
     */
    public <T> void whenAvailable(ServiceKey<T> key, Consumer<? super T> callback) {
        whenAvailable(key, ServiceRequirement.any(), callback);
    }

    /**
     * Like {@link #whenAvailable(ServiceKey, Consumer)} but only fires for a provider meeting
     * {@code requirement}. If an already-present provider qualifies, {@code callback} runs immediately
     * on the calling thread; presence alone is never enough when a requirement is set.
     */
    public <T> void whenAvailable(ServiceKey<T> key, ServiceRequirement requirement, Consumer<? super T> callback) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(requirement, "requirement");
        Objects.requireNonNull(callback, "callback");
        Waiter<T> waiter = new Waiter<>(requirement, callback);

        Provider<?> match;
        // The check and the enqueue share add's lock. A concurrent registration either is visible
        // here or finds this waiter queued, so it cannot be missed.
        synchronized (lock) {
            match = firstMatch(effective(key, providers.get(key)), requirement);
            if (match == null) {
                // Copy-on-write, matching how add replaces the list.
                List<Waiter<?>> next = new ArrayList<>(waiters.getOrDefault(key, List.of()));
                next.add(waiter);
                waiters.put(key, next);
            }
        }
        if (match != null) {
            // Delivered outside the lock on the calling thread. The waiter is never queued, so it
            // fires at most once.
            deliver(key, waiter, match);
        }
    }

    @SuppressWarnings("unchecked")
    private static void deliver(ServiceKey<?> key, Waiter<?> waiter, Provider<?> provider) {
        // Catches Throwable, errors included. A failing callback is logged and swallowed, and it
        // is never retried.
        try {
            ((Consumer<Object>) waiter.callback()).accept(provider.service());
        } catch (Throwable t) {
            InterlinkMod.LOGGER.error("whenAvailable callback for {} threw an exception", key, t);
        }
    }

    /**
     * Returns null when nothing matches. effective never returns null, so the list is always
     * present.
     */
    private static Provider<?> firstMatch(List<Provider<?>> list, ServiceRequirement requirement) {
        for (Provider<?> p : list) {
            if (requirement.test(p)) {
                return p;
            }
        }
        return null;
    }

    /* ----------------------------------------------------------------------------------------- */
    /*  User overrides                                                                            */
    /* ----------------------------------------------------------------------------------------- */

    /** Installs the override map (by service-id string). Replaces the previous one. */
    public void setOverrides(Map<String, ServiceOverride> byServiceId) {
        // Map.copyOf rejects null keys and values and detaches from the caller's map. Queued
        // waiters are not rechecked here, only on the key's next add.
        this.overrides = Map.copyOf(byServiceId);
    }

    public Map<String, ServiceOverride> overrides() {
        return overrides;
    }

    /**
     * Applies the user's override to a raw, capability-independent provider list: hides blocked owners
     * and lifts {@code prefer} to the head. Applies to synchronous resolution and late-join callbacks alike.
     */
    private List<Provider<?>> effective(ServiceKey<?> key, List<Provider<?>> raw) {
        if (raw == null) return List.of();
        // Looked up by the id string, such as "iris:shader". One override therefore applies to
        // every key sharing that id, whatever its type.
        ServiceOverride ov = overrides.get(key.id().toString());
        // Without an override the stored list is returned unchanged; it is already unmodifiable.
        if (ov == null) return raw;

        List<Provider<?>> out = new ArrayList<>(raw.size());
        Provider<?> preferred = null;
        for (Provider<?> p : raw) {
            // Blocking wins over preferring: an owner named in both is hidden.
            if (ov.blocked().contains(p.ownerModId())) continue;
            // Owners are unique per key, so at most one entry matches. A prefer naming an absent
            // owner leaves the order as is.
            if (ov.prefer() != null && p.ownerModId().equals(ov.prefer())) {
                preferred = p;
            } else {
                out.add(p);
            }
        }
        // Example: raw b:5, c:5, a:0 with prefer a and block c gives a, b.
        if (preferred != null) out.add(0, preferred);
        return Collections.unmodifiableList(out);
    }

    /* ----------------------------------------------------------------------------------------- */
    /*  Conflict inspection                                                                       */
    /* ----------------------------------------------------------------------------------------- */

    public enum WinReason { OVERRIDE, PRIORITY, TIE_BROKEN_BY_ID, ONLY_PROVIDER, NONE }

    /**
     * A contested service: more than one mod provides it, or a user override blocks a provider.
     *
     * @param serviceId    the key's namespaced id, e.g. {@code iris:shader}
     * @param type         the service interface simple name
     * @param winner       the owner that will actually be used, or null if all are blocked
     * @param reason       why {@code winner} won
     * @param ranking      the non-blocked providers in resolution order
     * @param blocked      providers hidden by a blocklist
     */
    public record Conflict(String serviceId, String type, String winner, WinReason reason,
                           List<String> ranking, List<String> blocked) {}

    /** Every service with more than one provider (or with a provider blocked by an override), sorted by id. */
    public List<Conflict> conflicts() {
        List<Conflict> out = new ArrayList<>();
        // Iterates the live map without the lock. A concurrent registration may or may not be
        // included.
        for (Map.Entry<ServiceKey<?>, List<Provider<?>>> e : providers.entrySet()) {
            List<Provider<?>> raw = e.getValue();
            List<Provider<?>> eff = effective(e.getKey(), raw);
            // A single provider is skipped unless an override hid it. Zero providers never reach
            // here, because empty keys are removed.
            if (raw.size() < 2 && eff.size() == raw.size()) continue;

            List<String> ranking = new ArrayList<>();
            for (Provider<?> p : eff) ranking.add(p.ownerModId());

            List<String> blocked = new ArrayList<>();
            for (Provider<?> p : raw) {
                // Owners are unique per key, so the difference is exactly the blocked providers.
                if (!ranking.contains(p.ownerModId())) blocked.add(p.ownerModId());
            }

            ServiceOverride ov = overrides.get(e.getKey().id().toString());
            WinReason reason;
            if (eff.isEmpty()) {
                reason = WinReason.NONE;
            } else if (ov != null && eff.get(0).ownerModId().equals(ov.prefer())
                    && !raw.get(0).ownerModId().equals(ov.prefer())) {
                reason = WinReason.OVERRIDE;
            } else if (eff.size() == 1) {
                reason = WinReason.ONLY_PROVIDER;
            } else if (eff.get(0).priority() == eff.get(1).priority()) {
                reason = WinReason.TIE_BROKEN_BY_ID;
            } else {
                reason = WinReason.PRIORITY;
            }

            out.add(new Conflict(e.getKey().id().toString(), e.getKey().type().getSimpleName(),
                    eff.isEmpty() ? null : eff.get(0).ownerModId(), reason, ranking, blocked));
        }
        // The map order is unspecified, so sorting by id gives a stable report.
        out.sort(Comparator.comparing(Conflict::serviceId));
        return out;
    }

    /**
     * Immutable snapshot of every registered provider list, in priority order with user overrides not
     * applied. Read-only; use {@link #provide} to change registrations.
     */
    public Map<ServiceKey<?>, List<Provider<?>>> snapshot() {
        // The lists are already unmodifiable, so copying the map alone yields an immutable
        // snapshot.
        return Map.copyOf(providers);
    }

    /** Number of callbacks still waiting for a satisfying provider. */
    public int pendingWaiterCount() {
        // Sums without the lock. A concurrent add or whenAvailable can leave the count momentarily
        // stale.
        int n = 0;
        for (List<Waiter<?>> l : waiters.values()) n += l.size();
        return n;
    }
}
