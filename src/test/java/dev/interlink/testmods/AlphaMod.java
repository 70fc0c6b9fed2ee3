/*
 * Test mod with the id alpha. Its constructor registers two modules with Interlink right away:
 * alpha_tools, at version 2.0, provides a capability-tagged tools service, and alpha_extra does
 * nothing. It then attaches a listener to its own mod bus. When InterlinkRegisterEvent reaches
 * that listener, the listener offers the shared greeting service and answers the shared price
 * channel. BetaMod reuses GREETING, PRICE and NEWS from here, so both mods use the same ids and
 * types.
 */
package dev.interlink.testmods;

import dev.interlink.api.Channel;
import dev.interlink.api.Interlink;
import dev.interlink.api.ServiceKey;
import dev.interlink.api.Topic;
import dev.interlink.api.event.InterlinkRegisterEvent;
import dev.interlink.api.module.ModuleDescriptor;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/** A test mod: provides the greeting, answers the price channel and ships two modules. */
@Mod("alpha")
public class AlphaMod {
    public static final ServiceKey<String> GREETING = ServiceKey.of("shared", "greeting", String.class);
    public static final Channel<String, Integer> PRICE = Channel.of("shared", "price", String.class, Integer.class);
    public static final Topic<String> NEWS = Topic.of("shared", "news", String.class);

    public AlphaMod(IEventBus modBus) {
        Interlink.modules().register(ModuleDescriptor.builder("alpha_tools").version("2.0")
                .factory(() -> ctx -> ctx.provide(ServiceKey.of("shared", "tools", String.class))
                        .capability("fast").register("alpha tools"))
                .build());
        Interlink.modules().register(ModuleDescriptor.builder("alpha_extra").factory(() -> ctx -> { }).build());
        modBus.addListener(InterlinkRegisterEvent.class, event -> {
            event.registerService(GREETING, "alpha", 10, "hello from alpha");
            // The handler answers with the item's length, so "apple" gives 5. BetaMod registers
            // its greeting and price handler without the extra number given here and on the
            // greeting.
            Interlink.bus().handle(PRICE, "alpha", 5, String::length);
        });
    }
}
