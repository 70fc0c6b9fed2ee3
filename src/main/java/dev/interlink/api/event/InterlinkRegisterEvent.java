package dev.interlink.api.event;

import dev.interlink.api.Interlink;
import dev.interlink.api.MessageBus;
import dev.interlink.api.ModDetector;
import dev.interlink.api.ServiceKey;
import dev.interlink.api.Topic;

import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * The Interlink registration phase, fired on the <em>mod event bus</em>.
 *
 * <p>Register services and topic listeners here.
 */
public class InterlinkRegisterEvent extends Event implements IModBusEvent {

    /** The detected mods, as reported by {@link Interlink#mods()}. */
    public ModDetector mods() {
        return Interlink.mods();
    }

    /**
     * Registers in the global registry under ownerModId; the flag is whatever the registry
     * reports.
     */
    public <T> boolean registerService(ServiceKey<T> key, String ownerModId, T service) {
        return Interlink.services().register(key, ownerModId, service);
    }

    public <T> boolean registerService(ServiceKey<T> key, String ownerModId, int priority, T service) {
        return Interlink.services().register(key, ownerModId, priority, service);
    }

    /**
     * The subscription is owned by ownerModId as given; nothing here ties it to a module context,
     * so a module rollback does not cover it.
     */
    public <T> MessageBus.Subscription subscribe(Topic<T> topic, String ownerModId, Consumer<? super T> handler) {
        return Interlink.bus().subscribe(topic, ownerModId, handler);
    }
}
