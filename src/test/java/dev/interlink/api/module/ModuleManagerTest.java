/*
 * Checks how ModuleManager enables modules against a mod lookup where only create 6.1 is
 * installed. Each test registers modules built by module() and calls enableAll. It then compares
 * the enable order, or the state lines from states(), with the expected ordering, skipping,
 * rollback after a failure, or handling of a dependency cycle.
 */
package dev.interlink.api.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.interlink.api.Channel;
import dev.interlink.api.MessageBus;
import dev.interlink.api.ModDetector;
import dev.interlink.api.ServiceKey;
import dev.interlink.api.ServiceRegistry;
import dev.interlink.api.Topic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ModuleManagerTest {
    private final ServiceRegistry services = new ServiceRegistry();
    private final MessageBus bus = new MessageBus();
    private final ModuleManager manager = new ModuleManager(
            id -> Optional.ofNullable(Map.of("create", "6.1").get(id)), services, bus, new ModDetector());
    private final List<String> enabled = new ArrayList<>();

    private ModuleDescriptor.Builder module(String id) {
        // The factory returns a module that appends its id to enabled when it is enabled, so that
        // list records the enable order.
        return ModuleDescriptor.builder(id).factory(() -> ctx -> enabled.add(ctx.moduleId()));
    }

    private List<String> states() {
        // Gives one line per module in manager.all() order, which the expectations show is
        // registration order, with the reason appended when there is one.
        return manager.all().stream()
                .map(s -> s.descriptor().id() + " " + s.state() + (s.reason().isEmpty() ? "" : ": " + s.reason()))
                .toList();
    }

    @Test
    void enablesInDependencyThenPriorityThenIdOrder() {
        manager.register(module("base").build());
        manager.register(module("aa").after("ghost").build());
        manager.register(module("late").priority(5).build());
        manager.register(module("early").priority(20).after("late").build());
        manager.register(module("zed").priority(10).requiresModule("base").build());
        manager.enableAll();
        // late, base and aa are ready first, and late wins with priority 5. That frees early (20),
        // which goes next. aa and base tie at 0 and go by id, and zed follows base. The after on
        // the absent ghost does not hold aa back.
        assertEquals(List.of("late", "early", "aa", "base", "zed"), enabled);
        assertEquals(ModuleState.ENABLED, manager.state("zed"));
    }

    @Test
    void skipsModulesWhoseModsOrModulesAreMissingOrDisabled() {
        manager.register(module("needs_create").requiresMod("create", "[6.0,)").build());
        manager.register(module("old_create").requiresMod("create", "[5.0,6.0)").build());
        manager.register(module("needs_jei").requiresMod("jei").build());
        manager.register(module("off").build());
        manager.register(module("needs_off").requiresModule("off").build());
        manager.register(module("needs_ghost").requiresModule("ghost").build());
        manager.setDisabled(Set.of("off"));
        manager.enableAll();
        assertEquals(List.of("needs_create"), enabled);
        // Version ranges are checked against the installed 6.1. A module that needs a skipped
        // module is skipped as well, and its reason names the cause.
        assertEquals(List.of(
                "needs_create ENABLED",
                "old_create SKIPPED: requires create [5.0,6.0) but 6.1 is installed",
                "needs_jei SKIPPED: requires mod jei which is not installed",
                "off SKIPPED: disabled in config",
                "needs_off SKIPPED: required module off is skipped",
                "needs_ghost SKIPPED: requires module ghost which is not installed"), states());
    }

    @Test
    void aFailedEnableIsRolledBackAndItsDependantsSkipped() {
        var key = ServiceKey.of("test", "sink", String.class);
        var channel = Channel.of("test", "price", String.class, Integer.class);
        var topic = Topic.of("test", "news", String.class);
        manager.register(ModuleDescriptor.builder("broken").factory(() -> ctx -> {
            ctx.provide(key).register("broken");
            ctx.handle(channel, q -> 1);
            ctx.subscribe(topic, s -> { });
            throw new IllegalStateException("boom");
        }).build());
        manager.register(module("needs_broken").requiresModule("broken").build());
        manager.enableAll();
        assertEquals(List.of("broken FAILED: IllegalStateException: boom",
                "needs_broken SKIPPED: required module broken is failed"), states());
        // Everything the broken module registered through its context before throwing is undone.
        assertFalse(services.has(key));
        assertEquals(0, bus.handlerCount(channel));
        assertEquals(0, bus.subscriberCount(topic));
    }

    @Test
    void aDependencyCycleFailsEachModuleInItAndLaterRegistrationsAreRefused() {
        manager.register(module("one").requiresModule("two").build());
        manager.register(module("two").after("one").build());
        manager.register(module("free").build());
        manager.enableAll();
        assertEquals(List.of("free"), enabled);
        // one requires two and two comes after one, so neither can go first and both fail, naming
        // the cycle. free is unaffected.
        assertEquals(List.of("one FAILED: dependency cycle between modules: [one, two]",
                "two FAILED: dependency cycle between modules: [one, two]", "free ENABLED"), states());
        // Registration after enableAll returns false and adds nothing.
        assertFalse(manager.register(module("late").build()));
        assertEquals(3, manager.all().size());
    }
}
