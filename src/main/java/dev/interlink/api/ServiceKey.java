package dev.interlink.api;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * Identity of a service: a namespaced id <b>plus</b> the interface type clients use to obtain it.
 * <p>
 * The two parts serve different jobs. The {@link ResourceLocation} id is the stable, registry-style
 * identity (like a block or item id) — and it is exactly the key the override system uses
 * ({@code "iris:shader"}). The type is what the returned object is cast to, and doubles as a contract:
 * a service key is a promise that anything registered under this id can be used as this type.
 * <p>
 * The id is deliberately <b>not</b> derived from the type, so the same interface is free to carry
 * many independent service ids ({@code iris:shader}, {@code oculus:shader}, …), each with its own
 * provider set and its own winner.
 */
public record ServiceKey<T>(ResourceLocation id, Class<T> type) {

    /**
     * Both parts are required. Record equality compares both, so two keys with the same id but
     * different types are distinct map keys.
     */
    public ServiceKey {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(type, "type");
    }

    public static <T> ServiceKey<T> of(ResourceLocation id, Class<T> type) {
        return new ServiceKey<>(id, type);
    }

    /** Convenience: {@code ServiceKey.of("iris", "shader", ShaderService.class)}. */
    public static <T> ServiceKey<T> of(String namespace, String path, Class<T> type) {
        // Only namespace and path form the id; the type never changes it.
        return new ServiceKey<>(ResourceLocation.fromNamespaceAndPath(namespace, path), type);
    }

    @Override
    public String toString() {
        // Renders as, for example, "iris:shader (ShaderService)".
        return id + " (" + type.getSimpleName() + ")";
    }
}
