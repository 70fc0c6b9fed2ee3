/*
 * Test mod with the id beta. It registers a module that requires gamma within [1.0,2.0). When
 * InterlinkRegisterEvent arrives, it adds a second greeting and a second price handler on
 * AlphaMod's keys and subscribes to AlphaMod's news topic. It also waits on a service that neither
 * test mod provides, then records what Interlink.mods() reports. The two static lists keep what
 * the handlers saw, so they can be read after loading.
 */
package dev.interlink.testmods;

import dev.interlink.api.Interlink;
import dev.interlink.api.ModDetector;
import dev.interlink.api.ServiceKey;
import dev.interlink.api.event.InterlinkRegisterEvent;
import dev.interlink.api.module.ModuleDescriptor;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/** A test mod: a second greeting and price handler, a news subscriber, and what it sees of the other mods. */
@Mod("beta")
public class BetaMod {
    public static final List<String> NEWS_SEEN = new ArrayList<>();
    public static final List<String> MODS_SEEN = new ArrayList<>();

    public BetaMod(IEventBus modBus) {
        Interlink.modules().register(ModuleDescriptor.builder("beta_bridge").requiresMod("gamma", "[1.0,2.0)")
                .factory(() -> ctx -> { }).build());
        modBus.addListener(InterlinkRegisterEvent.class, event -> {
            event.registerService(AlphaMod.GREETING, "beta", "hello from beta");
            event.subscribe(AlphaMod.NEWS, "beta", NEWS_SEEN::add);
            Interlink.bus().handle(AlphaMod.PRICE, "beta", item -> 100);
            Interlink.services().whenAvailable(ServiceKey.of("shared", "missing", String.class), s -> { });
            ModDetector mods = Interlink.mods();
            // The lines follow the order of these calls; with alpha loaded and delta absent, the
            // first is "alpha true, delta false".
            MODS_SEEN.add("alpha " + mods.isLoaded("alpha") + ", delta " + mods.isLoaded("delta"));
            // An absent gamma gives "gamma absent" instead of an error, because get returns an
            // Optional.
            MODS_SEEN.add("gamma " + mods.get("gamma").map(ModDetector.ModInfo::version).orElse("absent"));
            MODS_SEEN.add("all " + mods.all().stream().map(ModDetector.ModInfo::id).sorted().toList());
            // With alpha loaded and delta absent, MODS_SEEN ends with four lines, because the
            // delta callback never runs.
            mods.ifLoaded("alpha", m -> MODS_SEEN.add("if loaded " + m.name() + " " + m.version()));
            mods.ifLoaded("delta", m -> MODS_SEEN.add("if loaded delta"));
        });
    }
}
