/*
 * Checks InterlinkConfig: loading from a folder, parsing JSON with rules that depend on installed
 * mod versions, warnings for bad input, describe and diff text, and the report.json written by
 * ConflictReport. Each parse receives the MODS lookup as the installed mod list, and results are
 * compared as whole Loaded records.
 */
package dev.interlink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.interlink.api.ServiceOverride;
import dev.interlink.api.ServiceRegistry.Conflict;
import dev.interlink.api.ServiceRegistry.WinReason;
import dev.interlink.json.MiniJson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InterlinkConfigTest {
  /**
   * Installed mods as seen by the config: create 6.1.0 and jei 19.0. Any other id counts as not
   * installed.
   */
  private static final Function<String, Optional<String>> MODS =
      id -> Optional.ofNullable(Map.of("create", "6.1.0", "jei", "19.0").get(id));
  private static final InterlinkConfig.Loaded NOTHING =
      new InterlinkConfig.Loaded(Set.of(), Map.of(), Map.of(), List.of(), List.of());

  @Test
  void firstLoadWritesTheTemplateAndItReadsBackAsNoSetting(@TempDir Path dir) throws IOException {
    // The first load finds no file and writes the template. The second load reads that template
    // back and must also give nothing.
    assertEquals(NOTHING, InterlinkConfig.load(dir, MODS));
    assertEquals(InterlinkConfig.TEMPLATE, Files.readString(dir.resolve("config.json")));
    assertEquals(NOTHING, InterlinkConfig.load(dir, MODS));
  }

  @Test
  void topLevelEntriesAndRulesWhoseConditionsHoldMerge() {
    var cfg = InterlinkConfig.parse("""
        {
          "disabled_modules": ["a"],
          "services": { "x:sink": { "prefer": "create", "block": ["shady"] } },
          "channels": { "x:value": { "block": ["old"] } },
          "rules": [
            { "id": "new_create", "when": { "mods": { "create": "[6.0,)" } },
              "disable_modules": ["b"],
              "services": { "x:sink": { "prefer": "jei", "block": ["fork"] } },
              "channels": { "x:value": { "prefer": "create" } } },
            { "id": "old_create", "when": { "mods": { "create": "(,6.0)" } }, "disable_modules": ["c"] },
            { "id": "no_jei", "when": { "missing": ["jei"] }, "disable_modules": ["d"] },
            { "disable_modules": ["e"] }
          ]
        }""", MODS);
    // Top-level entries come first, then rules in order. new_create holds because 6.1.0 is in
    // [6.0,), old_create fails the (,6.0) range, and no_jei fails because jei is installed. The
    // fourth rule has no when, so it applies, and it is named rule#4 after its 1-based position.
    assertEquals(Set.of("a", "b", "e"), cfg.disabledModules());
    // The earlier prefer is kept and the later one only adds a warning, while block lists merge:
    // shady from the top level plus fork from the rule.
    assertEquals(Map.of("x:sink", new ServiceOverride("create", Set.of("shady", "fork"))), cfg.services());
    assertEquals(Map.of("x:value", new ServiceOverride("create", Set.of("old"))), cfg.channels());
    assertEquals(List.of("new_create", "rule#4"), cfg.appliedRules());
    assertEquals(List.of("new_create.services.x:sink: prefer \"jei\" ignored, \"create\" already chosen by an earlier entry"),
        cfg.warnings());
  }

  @Test
  void malformedInputWarnsAndChangesNothingElse() {
    var invalid = InterlinkConfig.parse("{ \"disabled_modules\": [\"a\"", MODS);
    // Column 27 is one past the 26 characters of the truncated text, and the whole file is then
    // ignored.
    assertEquals(List.of("config.json is not valid JSON, ignoring it: unexpected end of input at line 1, column 27"),
        invalid.warnings());
    assertEquals(NOTHING, withoutWarnings(invalid));

    var rules = InterlinkConfig.parse("{ \"disabled_modules\": [\"a\"], \"rules\": { \"id\": \"r\" } }", MODS);
    assertEquals(List.of("\"rules\" must be a list, ignoring it"), rules.warnings());
    assertEquals(Set.of("a"), rules.disabledModules());

    var range = InterlinkConfig.parse("""
        { "rules": [ { "id": "r", "when": { "mods": { "create": "[6.0" } }, "disable_modules": ["x"] } ] }""", MODS);
    // An unclosed range skips the whole rule and gives a warning that names the path to the bad
    // value.
    assertEquals(List.of("r.when.mods.create: bad version range; rule skipped"), range.warnings());
    assertEquals(NOTHING, withoutWarnings(range));
  }

  @Test
  void legacyDisabledModulesFileIsReadAndWarnedAbout(@TempDir Path dir) throws IOException {
    Files.writeString(dir.resolve("config.json"), "{ \"disabled_modules\": [\"a\"] }");
    // The legacy file is trimmed line by line, with blank lines and # lines skipped, and its
    // entries join those from config.json.
    Files.writeString(dir.resolve("disabled_modules.txt"), "# old list\n b \n\nc\n");
    var cfg = InterlinkConfig.load(dir, MODS);
    assertEquals(Set.of("a", "b", "c"), cfg.disabledModules());
    assertEquals(List.of("disabled_modules.txt is deprecated; move its entries to \"disabled_modules\" in config.json"),
        cfg.warnings());
  }

  @Test
  void describeAndDiffReportWhatChanged() {
    var before = InterlinkConfig.parse("""
        { "disabled_modules": ["b", "a"], "services": { "x:sink": { "prefer": "m" } },
          "channels": { "x:value": {} } }""", MODS);
    var after = InterlinkConfig.parse("""
        { "disabled_modules": ["b", "c"], "services": { "x:sink": { "prefer": "n", "block": ["o"] } },
          "channels": { "x:value": {} }, "rules": [ { "id": "r" } ] }""", MODS);
    // describe sorts the disabled list, so b, a prints as a, b, and it shows an override with
    // neither prefer nor block as (no effect).
    assertEquals(List.of("disabled modules: a, b", "service x:sink: prefer m", "channel x:value: (no effect)",
        "no rules applied"), InterlinkConfig.describe(before));
    // Lists the changed service override and the module added (c) and removed (a). The contentless
    // rule r gets no line, and diffing a config with itself gives none.
    assertEquals(List.of("service x:sink override changed (applied now)", "disabled_modules changed, now disabled: c, "
        + "now enabled: a (restart required, modules are not reloaded)"), InterlinkConfig.diff(before, after));
    assertEquals(List.of(), InterlinkConfig.diff(after, after));
  }

  @Test
  void reportJsonReadsBackWithItsServiceAndChannelEntries(@TempDir Path dir) throws IOException {
    var service = new Conflict("x:sink", "Sink", "create", WinReason.TIE_BROKEN_BY_ID,
        List.of("create", "other"), List.of("shady"));
    var channel = new Conflict("x:value", "String->Integer", null, WinReason.NONE, List.of(), List.of("old"));
    ConflictReport.write(dir.resolve("interlink"), "1.2.3", List.of(service), List.of(channel));

    var report = (Map<?, ?>) MiniJson.parse(Files.readString(dir.resolve("interlink/report.json")));
    assertEquals("1.2.3", report.get("interlink_version"));
    // Counts come back as Long because MiniJson parses whole numbers shorter than 19 characters as
    // Long.
    assertEquals(List.of(1L, 1L), List.of(report.get("conflict_count"), report.get("channel_conflict_count")));
    assertEquals(Map.of("service", "x:sink", "type", "Sink", "winner", "create", "reason", "tie_broken_by_id",
        "ranking", List.of("create", "other"), "blocked", List.of("shady")), ((List<?>) report.get("conflicts")).get(0));
    var entry = (Map<?, ?>) ((List<?>) report.get("channel_conflicts")).get(0);
    assertEquals(List.of("x:value", "none", List.of("old")), List.of(entry.get("channel"), entry.get("reason"), entry.get("blocked")));
    // assertNull passes whether the null winner is stored as null or left out.
    assertNull(entry.get("winner"));
  }

  /**
   * Copies every field but warnings, so a result whose only content is warnings compares equal to
   * NOTHING.
   */
  private static InterlinkConfig.Loaded withoutWarnings(InterlinkConfig.Loaded cfg) {
    return new InterlinkConfig.Loaded(cfg.disabledModules(), cfg.services(), cfg.channels(), cfg.appliedRules(), List.of());
  }
}
