/*
 * Checks ServiceRegistry, with a fresh registry per test: provider order, lookups by version,
 * capability and owner, callbacks waiting for a provider, freezing, and prefer and block overrides
 * with the reasons ConflictReport prints.
 */
package dev.interlink.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.interlink.ConflictReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ServiceRegistryTest {
    private static final ServiceKey<String> KEY = ServiceKey.of("test", "sink", String.class);
    private final ServiceRegistry registry = new ServiceRegistry();

    private static List<String> owners(List<ServiceRegistry.Provider<String>> providers) {
        return providers.stream().map(ServiceRegistry.Provider::ownerModId).toList();
    }

    @Test
    void resolvesByPriorityThenModIdAndByRequirementAndOwner() {
        assertTrue(registry.register(KEY, "beta", 5, "beta"));
        assertTrue(registry.register(KEY, "alpha", 5, "alpha"));
        assertTrue(registry.provide(KEY, "gamma").priority(1).version(1, 3).capability("fast", "safe").register("gamma"));
        assertTrue(registry.provide(KEY, "zeta").priority(9).version(ApiVersion.of(2, 0)).register("zeta"));

        assertEquals(Optional.of("zeta"), registry.get(KEY));
        // zeta leads at priority 9, alpha and beta tie at 5 and are ordered by mod id, and gamma
        // at 1 comes last.
        assertEquals(List.of("zeta", "alpha", "beta", "gamma"), owners(registry.getProviders(KEY)));
        // Only gamma, declared at 1.3, satisfies a 1.2 requirement here; zeta at 2.0 does not, and
        // neither do alpha and beta, which declare no version. A 1.4 requirement rules gamma out
        // as well.
        assertEquals(Optional.of("gamma"), registry.get(KEY, ServiceRequirement.version(1, 2)));
        assertEquals(Optional.of("gamma"), registry.get(KEY, ServiceRequirement.capabilities("fast")));
        assertEquals(Optional.empty(), registry.get(KEY, ServiceRequirement.capabilities("fast").withVersion(1, 4)));
        assertEquals(Optional.of("beta"), registry.get(KEY, "beta"));
        assertEquals(Optional.empty(), registry.get(KEY, "nobody"));
        assertTrue(registry.has(KEY));
        assertFalse(registry.has(KEY, ServiceRequirement.version(3, 0)));
        // The value type is part of the key, so the same namespace and path with Integer finds
        // nothing.
        assertFalse(registry.has(ServiceKey.of("test", "sink", Integer.class)));
    }

    @Test
    void whenAvailableRunsAtOnceOrOnAMatchingRegistration() {
        List<String> got = new ArrayList<>();
        registry.register(KEY, "alpha", "alpha");
        registry.whenAvailable(KEY, got::add);
        registry.whenAvailable(KEY, ServiceRequirement.capabilities("fast"), s -> got.add("fast " + s));
        assertEquals(List.of("alpha"), got);
        // The plain callback ran at once with alpha. The fast one keeps waiting because alpha has
        // no capabilities.
        assertEquals(1, registry.pendingWaiterCount());

        registry.register(KEY, "beta", 9, "beta");
        // beta's registration lacks the fast capability, so the waiter stays; gamma's has it,
        // which runs the waiter and clears it.
        assertEquals(1, registry.pendingWaiterCount());
        registry.provide(KEY, "gamma").capability("fast").register("gamma");
        assertEquals(List.of("alpha", "fast gamma"), got);
        assertEquals(0, registry.pendingWaiterCount());
    }

    @Test
    void freezeRefusesLateRegistrationsUnlessAllowedAndAnOwnerRegistersOnce() {
        assertTrue(registry.register(KEY, "alpha", "first"));
        // A second registration by the same owner is refused even at a higher priority, which is
        // why get still returns first.
        assertFalse(registry.register(KEY, "alpha", 9, "second"));
        registry.freeze();
        assertFalse(registry.register(KEY, "beta", "beta"));
        assertTrue(registry.provide(KEY, "gamma").allowLate().register("gamma"));
        assertEquals(List.of("alpha", "gamma"), owners(registry.getProviders(KEY)));
        assertEquals(Optional.of("first"), registry.get(KEY));
    }

    @Test
    void overridesPreferAndBlockAndConflictsSayWhyEachWinnerWon() {
        for (String id : List.of("override", "priority", "tie", "only")) {
            var key = ServiceKey.of("a", id, String.class);
            // alpha gets priority 5 on override and priority, and 0 on tie and only. beta takes
            // the default, which the tie line shows equals 0.
            registry.register(key, "alpha", id.equals("tie") || id.equals("only") ? 0 : 5, "alpha");
            registry.register(key, "beta", "beta");
        }
        registry.register(ServiceKey.of("a", "none", String.class), "alpha", "alpha");
        registry.register(ServiceKey.of("a", "single", String.class), "alpha", "alpha");
        registry.setOverrides(Map.of(
                "a:override", new ServiceOverride("beta", Set.of()),
                "a:only", new ServiceOverride(null, Set.of("beta")),
                "a:none", new ServiceOverride("alpha", Set.of("alpha"))));

        assertEquals(Optional.of("beta"), registry.get(ServiceKey.of("a", "override", String.class)));
        // A blocked provider is not returned even when it is requested by owner.
        assertEquals(Optional.empty(), registry.get(ServiceKey.of("a", "only", String.class), "beta"));
        assertFalse(registry.has(ServiceKey.of("a", "none", String.class)));
        // a:none prefers and blocks alpha, and the block wins, leaving no provider. a:single has
        // one provider and is absent from the list, so only contested keys appear, sorted by key.
        assertEquals(List.of(
                "a:none: no usable provider (all providers blocked), blocked alpha",
                "a:only: alpha wins (only remaining provider), blocked beta",
                "a:override: beta wins (config override), order beta > alpha",
                "a:priority: alpha wins (highest priority), order alpha > beta",
                "a:tie: alpha wins (priority tie, broken by mod id: consider setting \"prefer\"), order alpha > beta"),
                ConflictReport.lines(registry.conflicts()));
    }
}
