package dev.interlink.api;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

/**
 * A condition a provider must meet to be eligible: an optional minimum API version and a set of
 * capability tags. A consumer declares "I want service X that is at least version {@code 1.2} with
 * capability {@code y}", and if no such provider exists it can disable the "if present" path instead
 * of crashing.
 */
public final class ServiceRequirement {

    /**
     * Immutable, so one instance is handed out by every any() call.
     */
    private static final ServiceRequirement ANY = new ServiceRequirement(null, Set.of());

    private final ApiVersion minVersion;
    private final Set<String> capabilities;

    private ServiceRequirement(ApiVersion minVersion, Set<String> capabilities) {
        this.minVersion = minVersion;
        this.capabilities = capabilities;
    }

    /** Matches any provider; use when only presence matters. */
    public static ServiceRequirement any() {
        return ANY;
    }

    /** Requires at least the given API version. */
    public static ServiceRequirement version(int major, int minor) {
        // Version-only requirement: starts with no required capabilities.
        return new ServiceRequirement(ApiVersion.of(major, minor), Set.of());
    }

    /** Requires the given capability tags. */
    public static ServiceRequirement capabilities(String... caps) {
        // Built from ANY, so the result carries no minimum version.
        return ANY.withCapabilities(caps);
    }

    public ServiceRequirement withVersion(int major, int minor) {
        // Replaces any earlier minimum version rather than combining them, and keeps the
        // capabilities.
        return new ServiceRequirement(ApiVersion.of(major, minor), capabilities);
    }

    public ServiceRequirement withCapabilities(String... caps) {
        // Merges with the existing tags, and duplicates collapse. Set.copyOf rejects null tags.
        Set<String> merged = new LinkedHashSet<>(capabilities);
        Collections.addAll(merged, caps);
        return new ServiceRequirement(minVersion, Set.copyOf(merged));
    }

    public Optional<ApiVersion> minVersion() {
        return Optional.ofNullable(minVersion);
    }

    public Set<String> requiredCapabilities() {
        return capabilities;
    }

    /** Whether the provider meets the minimum version and has every required capability. */
    public boolean test(ServiceRegistry.Provider<?> provider) {
        // A null minimum means any version passes.
        if (minVersion != null && !provider.version().satisfies(minVersion)) {
            return false;
        }
        // An empty required set passes every provider. Extra capabilities on the provider never
        // hurt.
        return provider.capabilities().containsAll(capabilities);
    }

    @Override
    public String toString() {
        return "requires[version>=" + (minVersion == null ? "any" : minVersion)
                + ", caps=" + capabilities + "]";
    }
}
