package dev.interlink.api;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * Typed identity for a request/reply channel on the {@link MessageBus}.
 * A channel pins down exactly one request type and one reply type, so a caller and a
 * handler cannot disagree about message shape.
 *
 * @param id           stable identity
 * @param requestType  class of the request message
 * @param responseType class of the reply
 */
public record Channel<Q, R>(ResourceLocation id, Class<Q> requestType, Class<R> responseType) {

    /**
     * Null parts are rejected up front because toString and the bus casts use every component.
     */
    public Channel {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(requestType, "requestType");
        Objects.requireNonNull(responseType, "responseType");
    }

    /**
     * Record equality covers all three components, so the same id with different types is a
     * separate key on the bus.
     */
    public static <Q, R> Channel<Q, R> of(ResourceLocation id, Class<Q> requestType, Class<R> responseType) {
        return new Channel<>(id, requestType, responseType);
    }

    public static <Q, R> Channel<Q, R> of(String namespace, String path, Class<Q> requestType, Class<R> responseType) {
        // fromNamespaceAndPath throws if either part holds characters a ResourceLocation does not
        // allow.
        return new Channel<>(ResourceLocation.fromNamespaceAndPath(namespace, path), requestType, responseType);
    }

    @Override
    public String toString() {
        return id + " (" + requestType.getSimpleName() + " -> " + responseType.getSimpleName() + ")";
    }
}
