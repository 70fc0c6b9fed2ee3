/*
 * Starts once on an empty temporary folder and checks the files written on the first start.
 * config.json must equal the template. report.json, read back with MiniJson, must name the
 * interlink version, alpha winning shared:greeting over beta on priority, and alpha winning the
 * String->Integer channel shared:price.
 */
package dev.interlink;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.interlink.json.MiniJson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.server.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start on an empty game folder, with the test mods of the test mods.toml. */
class FirstStartTest {

  @Test
  void firstStartWritesTheConfigTemplateAndTheReport(@TempDir Path gameDir) throws Exception {
    Main.start(gameDir);
    Path dir = gameDir.resolve("config/interlink");
    assertEquals(InterlinkConfig.TEMPLATE, Files.readString(dir.resolve("config.json")));
    var report = (Map<?, ?>) MiniJson.parse(Files.readString(dir.resolve("report.json")));
    assertEquals("1.0.0", report.get("interlink_version"));
    var service = (Map<?, ?>) ((List<?>) report.get("conflicts")).get(0);
    assertEquals(List.of("shared:greeting", "alpha", "priority", List.of("alpha", "beta")),
        List.of(service.get("service"), service.get("winner"), service.get("reason"), service.get("ranking")));
    var channel = (Map<?, ?>) ((List<?>) report.get("channel_conflicts")).get(0);
    assertEquals(List.of("shared:price", "alpha", "String->Integer"),
        List.of(channel.get("channel"), channel.get("winner"), channel.get("type")));
  }
}
