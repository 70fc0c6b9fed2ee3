package dev.interlink.api;

import java.util.Set;

/**
 * The user's decision for one service id.
 *
 * @param prefer  owner modid that should win resolution, or {@code null} for "no opinion"
 * @param blocked owner modids whose registrations are hidden from resolution
 */
public record ServiceOverride(String prefer, Set<String> blocked) {

    public ServiceOverride {
        // Takes an immutable copy. Set.copyOf rejects a null set or null element, so pass Set.of()
        // for "nothing blocked".
        blocked = Set.copyOf(blocked);
    }

    public static ServiceOverride none() {
        return new ServiceOverride(null, Set.of());
    }
}
