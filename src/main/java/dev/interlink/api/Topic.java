package dev.interlink.api;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * Identity of a topic: a namespaced id plus the payload type published on it. As with {@link ServiceKey},
 * the id is the stable lookup key while the type is the checked contract — a topic is a promise about
 * what records arrive on it.
 */
public record Topic<T>(ResourceLocation id, Class<T> payloadType) {

    /**
     * Both parts are required. Record equality compares both, so one id with different payload
     * types gives distinct topics.
     */
    public Topic {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(payloadType, "payloadType");
    }

    public static <T> Topic<T> of(ResourceLocation id, Class<T> payloadType) {
        return new Topic<>(id, payloadType);
    }

    /** Convenience: {@code Topic.of("iris", "pack_reloaded", PackReloaded.class)}. */
    public static <T> Topic<T> of(String namespace, String path, Class<T> payloadType) {
        return new Topic<>(ResourceLocation.fromNamespaceAndPath(namespace, path), payloadType);
    }

    @Override
    public String toString() {
        // Renders as, for example, "iris:pack_reloaded (PackReloaded)".
        return id + " (" + payloadType.getSimpleName() + ")";
    }
}
