/*
 * Starts one server in a temporary game folder and checks the console output of the /interlink
 * commands. The @BeforeAll step writes a gamma jar that holds only a mods.toml. It also writes a
 * config.json that disables alpha_extra, prefers beta for shared:greeting and blocks alpha on
 * shared:price, and then keeps the dispatcher. Every test shares that started server, so the
 * reload test, which rewrites the config, is ordered to run last.
 */
package dev.interlink;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.brigadier.CommandDispatcher;

import dev.interlink.api.Interlink;
import dev.interlink.json.MiniJson;
import dev.interlink.testmods.AlphaMod;
import dev.interlink.testmods.BetaMod;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * One start with the test mods, a code-less mod jar in mods/ and a config.json with prefer,
 * block and a disabled module; then the console's /interlink commands.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConsoleTest {
  @TempDir static Path gameDir;
  static CommandDispatcher<CommandSourceStack> dispatcher;

  @BeforeAll
  static void start() throws Exception {
    Files.createDirectories(gameDir.resolve("mods"));
    try (var jar = new JarOutputStream(Files.newOutputStream(gameDir.resolve("mods/gamma.jar")))) {
      jar.putNextEntry(new JarEntry("META-INF/neoforge.mods.toml"));
      // The jar contains no classes, only this descriptor, and the mods test expects it to be
      // listed as gamma 1.5.
      jar.write("[[mods]]\nmodId=\"gamma\"\nversion=\"1.5\"\ndisplayName=\"Gamma\"\n".getBytes(StandardCharsets.UTF_8));
    }
    writeConfig("""
        { "disabled_modules": ["alpha_extra"],
          "services": { "shared:greeting": { "prefer": "beta" } },
          "channels": { "shared:price": { "block": ["alpha"] } } }""");
    dispatcher = Main.start(gameDir);
  }

  static void writeConfig(String json) throws Exception {
    Files.createDirectories(gameDir.resolve("config/interlink"));
    Files.writeString(gameDir.resolve("config/interlink/config.json"), json);
  }

  static List<String> console(String command) {
    // Runs at permission level 4. The permission test calls Main.run directly to try lower levels.
    return Main.run(dispatcher, command, 4);
  }

  @Test
  void modsListsEveryModWithItsVersion() {
    List<String> lines = console("/interlink mods");
    // Line order after the header is not asserted, hence the set comparison. The count of 4
    // includes interlink itself and the code-less gamma.
    assertEquals("4 mods loaded:", lines.get(0));
    assertEquals(Set.of(" - interlink 1.0.0", " - alpha 2.1.0", " - beta 1.0.0", " - gamma 1.5"),
        Set.copyOf(lines.subList(1, lines.size())));
  }

  @Test
  void servicesConflictsAndChannelsShowProvidersAndOverrides() {
    // Called without the leading slash, unlike the mods test, so both forms are expected to work.
    List<String> services = console("interlink services");
    assertEquals("2 services registered:", services.get(0));
    assertEquals(Set.of("- shared:greeting: alpha v1.0 p10; beta v1.0 p0;", "- shared:tools: alpha_tools v1.0 p0 [fast];"),
        Set.copyOf(services.subList(1, services.size())));
    // beta wins through the prefer entry, although the services listing ranks alpha higher, at p10
    // against p0.
    assertEquals(List.of("1 contested services:", " - shared:greeting: beta wins (config override), order beta > alpha"),
        console("interlink conflicts"));
    // With alpha blocked, beta is the only handler left on shared:price.
    assertEquals(List.of("1 contested channels:", " - shared:price: beta wins (only remaining provider), blocked alpha"),
        console("interlink channels"));
  }

  @Test
  void modulesShowEnabledAndSkipped() {
    assertEquals(List.of("3 modules:", " - alpha_tools 2.0: enabled", " - alpha_extra 0: skipped (disabled in config)",
        " - beta_bridge 0: enabled"), console("interlink modules"));
  }

  @Test
  void configVersionAndStatusDescribeTheRunningMod() {
    assertEquals(List.of("Active config:", " - disabled modules: alpha_extra", " - service shared:greeting: prefer beta",
        " - channel shared:price: block alpha", " - no rules applied"), console("interlink config"));
    assertEquals(List.of("Interlink 1.0.0"), console("interlink version"));
    assertEquals(List.of("Interlink 1.0.0: registry frozen, 1 callbacks waiting for a provider"),
        console("interlink status"));
  }

  @Test
  void otherModsRegisterSubscribeAndSeeTheModList() {
    assertEquals(Optional.of("hello from alpha"), Interlink.services().get(AlphaMod.GREETING, "alpha"));
    assertEquals(1, Interlink.bus().publish(AlphaMod.NEWS, "restock"));
    assertEquals(List.of("restock"), BetaMod.NEWS_SEEN);
    // BetaMod's recorded mod-list answers show alpha as loaded, delta as absent, and the code-less
    // gamma with its version.
    assertEquals(List.of("alpha true, delta false", "gamma 1.5", "all [alpha, beta, gamma, interlink]",
        "if loaded Alpha 2.1.0"), BetaMod.MODS_SEEN);
  }

  @Test
  void sourcesBelowPermissionLevelTwoCannotRunInterlink() {
    // Level 1 sees the command as unknown and level 2 runs it, which places the cut-off at 2.
    assertEquals(List.of("Unknown or incomplete command: interlink version"), Main.run(dispatcher, "interlink version", 1));
    assertEquals(List.of("Interlink 1.0.0"), Main.run(dispatcher, "interlink version", 2));
  }

  @Test
  @Order(Integer.MAX_VALUE)
  void reloadReportsTheChangeAndPutsTheNewOverridesInForce() throws Exception {
    // The new config prefers alpha and drops the channels section, so both overrides change.
    writeConfig("{ \"disabled_modules\": [\"alpha_extra\"], \"services\": { \"shared:greeting\": { \"prefer\": \"alpha\" } } }");
    assertEquals(List.of("Config reloaded:", " - service shared:greeting override changed (applied now)",
        " - channel shared:price override changed (applied now)"), console("interlink reload"));
    assertEquals(Optional.of("hello from alpha"), Interlink.services().get(AlphaMod.GREETING));
    // alpha is no longer blocked and answers first with 5. The report.json read afterwards ranks
    // alpha ahead of beta to match.
    assertEquals(Optional.of(5), Interlink.bus().request(AlphaMod.PRICE, "stone"));
    var report = (Map<?, ?>) MiniJson.parse(Files.readString(gameDir.resolve("config/interlink/report.json")));
    var channel = (Map<?, ?>) ((List<?>) report.get("channel_conflicts")).get(0);
    assertEquals(List.of("alpha", "beta"), channel.get("ranking"));
    // A second reload of the unchanged file reports no change.
    assertEquals(List.of("Config reloaded:", " - config unchanged"), console("interlink reload"));
  }
}
