package dev.interlink.api.module;

import dev.interlink.api.Channel;
import dev.interlink.api.MessageBus;
import dev.interlink.api.ModDetector;
import dev.interlink.api.ServiceKey;
import dev.interlink.api.ServiceRegistry;
import dev.interlink.api.ServiceRequirement;
import dev.interlink.api.Topic;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Entry point handed to {@link InterlinkModule#enable(ModuleContext)}.
 * Registrations made through it are owned by the module so a failed enable can be
 * rolled back.
 */
public final class ModuleContext {

    private final ModuleDescriptor descriptor;
    private final ModuleManager manager;
    private final ServiceRegistry services;
    private final MessageBus bus;
    private final ModDetector mods;
    /**
     * Set to false once, by rollback(); volatile so a callback delivered on another thread sees
     * the change.
     */
    private volatile boolean alive = true;

    ModuleContext(ModuleDescriptor descriptor, ModuleManager manager,
                  ServiceRegistry services, MessageBus bus, ModDetector mods) {
        this.descriptor = descriptor;
        this.manager = manager;
        this.services = services;
        this.bus = bus;
        this.mods = mods;
    }

    /** The id of the module being enabled. */
    public String moduleId() {
        return descriptor.id();
    }

    public ModuleDescriptor descriptor() {
        return descriptor;
    }

    /** The detected mods. */
    public ModDetector mods() {
        return mods;
    }

    /** Whether the given module is currently enabled. */
    public boolean isModuleEnabled(String moduleId) {
        // The manager reports unknown ids as SKIPPED, so an unregistered id gives false.
        return manager.state(moduleId) == ModuleState.ENABLED;
    }

    // ------------------------------------------------------------------
    // Services
    // ------------------------------------------------------------------

    /** Start a service registration owned by this module. */
    public <T> ServiceRegistry.Registration<T> provide(ServiceKey<T> key) {
        return services.provide(key, descriptor.id());
    }

    /** Receive a service once available; the callback is ignored after this module was rolled back. */
    public <T> void whenAvailable(ServiceKey<T> key, ServiceRequirement requirement, Consumer<? super T> callback) {
        // The alive check runs at delivery time, so a callback the registry still holds after
        // rollback() does nothing.
        services.whenAvailable(key, requirement, service -> {
            if (alive) {
                callback.accept(service);
            }
        });
    }

    public <T> void whenAvailable(ServiceKey<T> key, Consumer<? super T> callback) {
        whenAvailable(key, ServiceRequirement.any(), callback);
    }

    // ------------------------------------------------------------------
    // Messaging (all subscriptions owned by this module)
    // ------------------------------------------------------------------

    public <T> MessageBus.Subscription subscribe(Topic<T> topic, Consumer<? super T> handler) {
        return bus.subscribe(topic, descriptor.id(), handler);
    }

    public <Q, R> MessageBus.Subscription handle(Channel<Q, R> channel, int priority,
                                                 Function<? super Q, ? extends R> handler) {
        return bus.handle(channel, descriptor.id(), priority, handler);
    }

    /**
     * Uses priority 0.
     */
    public <Q, R> MessageBus.Subscription handle(Channel<Q, R> channel, Function<? super Q, ? extends R> handler) {
        return handle(channel, 0, handler);
    }

    /**
     * Registrations made directly on the returned bus are not tagged with this module's id by this
     * class, so rollback() may not remove them.
     */
    public MessageBus bus() {
        return bus;
    }

    /**
     * Same as bus(): registrations made directly here are not owned by this module through this
     * class.
     */
    public ServiceRegistry services() {
        return services;
    }

    /** Detach every registration owned by this module after a failed enable. */
    void rollback() {
        // Cleared before the removals so a whenAvailable callback that fires during or after them
        // is already ignored.
        alive = false;
        services.removeOwner(descriptor.id());
        bus.removeOwner(descriptor.id());
    }
}
