/*
 * Builds an immutable Loaded config from JSON: load reads or seeds config.json and adds the legacy
 * disabled_modules.txt, and parse takes a string. Both fill the same kind of mutable accumulators
 * through evaluate, which finish then freezes. evaluate merges the top-level entries first and
 * then each rule whose "when" holds against the given modid-to-version lookup, so earlier entries
 * win "prefer" and blocks add up. Malformed input becomes warnings in the result. applyOverrides
 * hands the frozen maps to the registry and bus, and describe and diff render one config, or two
 * compared, as text.
 */
package dev.interlink;

import dev.interlink.api.MessageBus;
import dev.interlink.api.ServiceOverride;
import dev.interlink.api.ServiceRegistry;
import dev.interlink.api.module.VersionSpec;
import dev.interlink.json.MiniJson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Reads {@code config.json} from the config directory in a data-driven shape, so one file
 * can serve many packs: static entries apply everywhere, {@code rules} apply only when their
 * conditions hold.
 *
 * <p>{@snippet lang="json":
 * {
 *   "disabled_modules": ["optional_thing"],
 *   "services": {
 *     "mymod:item_sink": { "prefer": "create", "block": ["shady_fork"] }
 *   },
 *   "channels": {
 *     "mymod:item_value": { "prefer": "economy", "block": ["oldmod"] }
 *   },
 *   "rules": [
 *     { "id": "anti_dupe",
 *       "when": { "mods": { "create": "[6.0,)" }, "missing": ["other_mod"] },
 *       "disable_modules": [],
 *       "services": { "mymod:item_sink": { "prefer": "create" } },
 *       "channels": { "mymod:item_value": { "prefer": "create" } } }
 *   ]
 * }
 * }
 *
 * <p>Multiple entries naming the same id merge (first {@code prefer} wins, blocks
 * union). A malformed file warns and changes nothing.
 */
public final class InterlinkConfig {
  /** Commented, all defaults, so a fresh file documents the feature in place. */
  static final String TEMPLATE = """
      {
        // Modules listed here are NOT enabled. Find ids with /interlink modules.
        "disabled_modules": [],

        // Decide which mod provides a service when several do (see /interlink conflicts).
        // "prefer" moves that mod first; "block" hides a mod's provider from consumers.
        "services": {
          // "mymod:item_sink": { "prefer": "modA", "block": ["modB"] }
        },

        // Same idea for request/response channels: decide whose handler is asked first,
        // or stop a mod's handler from being asked (see Interlink.bus()).
        "channels": {
          // "mymod:item_value": { "prefer": "economy", "block": ["oldmod"] }
        },

        // Rules only apply when their conditions hold, so one file works for many packs.
        "rules": [
          // { "id": "example",
          //   "when": { "mods": { "create": "[6.0,)" }, "missing": ["other_mod"] },
          //   "disable_modules": [],
          //   "services": { "mymod:item_sink": { "prefer": "create" } },
        //   "channels": { "mymod:item_value": { "prefer": "create" } } }
        ]
      }
      """;

  private InterlinkConfig() {}

  /** A parsed config: final, immutable results. */
  public record Loaded(
      Set<String> disabledModules,
      Map<String, ServiceOverride> services,
      Map<String, ServiceOverride> channels,
      List<String> appliedRules,
      List<String> warnings) {}

  /** Loads {@code dir/config.json} (creating a template if absent) plus the legacy file. */
  public static Loaded load(Path dir, Function<String, Optional<String>> modVersions) {
    // These accumulators keep insertion order only while merging; the copies made in finish have
    // no set iteration order, which is why describe and diff sort.
    var disabled = new LinkedHashSet<String>();
    var services = new LinkedHashMap<String, Mutable>();
    var channels = new LinkedHashMap<String, Mutable>();
    var applied = new ArrayList<String>();
    var warnings = new ArrayList<String>();

    Path file = dir.resolve("config.json");
    Path legacy = dir.resolve("disabled_modules.txt");
    try {
      // A missing file is seeded with the template and not evaluated, so a first run uses only the
      // legacy file, if any.
      if (!Files.exists(file)) {
        Files.createDirectories(dir);
        Files.writeString(file, TEMPLATE, StandardCharsets.UTF_8);
      } else {
        evaluate(Files.readString(file, StandardCharsets.UTF_8), modVersions,
            disabled, services, channels, applied, warnings);
      }
      // The legacy file is read even right after the template was written; stripped lines are
      // added, and blank or "#" lines are skipped, and entries already in the set collapse.
      if (Files.exists(legacy)) {
        for (String line : Files.readAllLines(legacy, StandardCharsets.UTF_8)) {
          String t = line.strip();
          if (!t.isEmpty() && !t.startsWith("#")) disabled.add(t);
        }
        // The warning is added whenever the legacy file exists, even if it adds nothing.
        warnings.add("disabled_modules.txt is deprecated; move its entries to "
            + "\"disabled_modules\" in config.json");
      }
    } catch (IOException e) {
      // An IOException stops the remaining steps, for example the legacy file is not read if
      // config.json cannot be read, but whatever was merged before the failure is still returned.
      warnings.add("could not read config in " + dir + ": " + e.getMessage());
    }
    return finish(disabled, services, channels, applied, warnings);
  }

  /** Evaluates a JSON document directly, without touching any files. */
  public static Loaded parse(String json, Function<String, Optional<String>> modVersions) {
    var disabled = new LinkedHashSet<String>();
    var services = new LinkedHashMap<String, Mutable>();
    var channels = new LinkedHashMap<String, Mutable>();
    var applied = new ArrayList<String>();
    var warnings = new ArrayList<String>();
    // Works like load but with no template, no legacy file and no I/O warnings.
    evaluate(json, modVersions, disabled, services, channels, applied, warnings);
    return finish(disabled, services, channels, applied, warnings);
  }

  /** Mutable shape used only while merging; never escapes this class. */
  private static final class Mutable {
    /**
     * Stays null until the first non-blank prefer for this id; later different prefers only warn.
     */
    String prefer;
    final Set<String> blocked = new LinkedHashSet<>();
  }

  private static Loaded finish(Set<String> disabled, Map<String, Mutable> services,
                               Map<String, Mutable> channels,
                               List<String> applied, List<String> warnings) {
    // The copies cut the result off from the accumulators, so Loaded cannot be changed through
    // them.
    return new Loaded(Set.copyOf(disabled), freeze(services), freeze(channels),
        List.copyOf(applied), List.copyOf(warnings));
  }

  private static Map<String, ServiceOverride> freeze(Map<String, Mutable> in) {
    var out = new LinkedHashMap<String, ServiceOverride>();
    in.forEach((id, m) -> out.put(id, new ServiceOverride(m.prefer, m.blocked)));
    return Map.copyOf(out);
  }

  @SuppressWarnings("unchecked")
  private static void evaluate(String json, Function<String, Optional<String>> modVersions,
                               Set<String> disabled, Map<String, Mutable> services,
                               Map<String, Mutable> channels,
                               List<String> applied, List<String> warnings) {
    Object root;
    try {
      // A parse failure returns before anything is merged, so a malformed document adds nothing,
      // not even partly.
      root = MiniJson.parse(json);
    } catch (MiniJson.JsonException e) {
      warnings.add("config.json is not valid JSON, ignoring it: " + e.getMessage());
      return;
    }
    if (!(root instanceof Map<?, ?> top)) {
      warnings.add("config.json must contain a JSON object, ignoring it");
      return;
    }
    // Top-level entries are merged before any rule, so a top-level prefer beats a rule's prefer
    // for the same id.
    addStrings(top.get("disabled_modules"), disabled, "disabled_modules", warnings);
    addServices(top.get("services"), services, "services", warnings);
    addServices(top.get("channels"), channels, "channels", warnings);

    Object rules = top.get("rules");
    if (rules == null) return;
    if (!(rules instanceof List<?> list)) {
      warnings.add("\"rules\" must be a list, ignoring it");
      return;
    }
    int n = 0;
    for (Object o : list) {
      // n is incremented before the type check, so positions are 1-based: the first rule is
      // "rules[1]" and, without a string id, "rule#1".
      n++;
      if (!(o instanceof Map<?, ?> rule)) {
        warnings.add("rules[" + n + "] is not an object, skipped");
        continue;
      }
      // Ids are not checked for uniqueness, so two rules with the same id both appear in
      // appliedRules.
      String id = rule.get("id") instanceof String s ? s : "rule#" + n;
      // condition not met: rule is inert on this pack
      if (unmet(rule.get("when"), modVersions, id, warnings) != null) continue;
      // Applied rules are recorded in file order, which is the order describe prints them in.
      applied.add(id);
      addStrings(rule.get("disable_modules"), disabled, id + ".disable_modules", warnings);
      addServices(rule.get("services"), services, id + ".services", warnings);
      addServices(rule.get("channels"), channels, id + ".channels", warnings);
    }
  }

  /** Returns null when the rule applies, else a human reason. */
  private static String unmet(Object when, Function<String, Optional<String>> modVersions,
                              String ruleId, List<String> warnings) {
    // A rule with no "when" always applies.
    if (when == null) return null;
    if (!(when instanceof Map<?, ?> w)) {
      warnings.add(ruleId + ".when must be an object; rule skipped");
      return "invalid when";
    }
    Object mods = w.get("mods");
    // Every listed mod must be installed and match its range; the first failure ends the check,
    // for example {"create": "[6.0,)"} with create at 5.9 returns "create 5.9 out of range" if
    // VersionSpec rejects it.
    if (mods instanceof Map<?, ?> req) {
      for (Map.Entry<?, ?> e : req.entrySet()) {
        // Keys and values go through String.valueOf, so a numeric range value is parsed from its
        // text form.
        Optional<String> v = modVersions.apply(String.valueOf(e.getKey()));
        // This check comes before the range is parsed, so a bad range for a mod that is not
        // installed skips the rule without a warning.
        if (v.isEmpty()) return e.getKey() + " not installed";
        try {
          VersionSpec spec = VersionSpec.parse(String.valueOf(e.getValue()));
          if (!spec.matches(v.get())) {
            return e.getKey() + " " + v.get() + " out of range";
          }
        } catch (RuntimeException ex) {
          warnings.add(ruleId + ".when.mods." + e.getKey() + ": bad version range; rule skipped");
          return "bad range";
        }
      }
    } else if (mods != null) {
      warnings.add(ruleId + ".when.mods must be an object of modid: versionRange; rule skipped");
      return "invalid mods";
    }
    Object missing = w.get("missing");
    // One installed mod from the list is enough to skip the rule; non-string entries are passed
    // over silently.
    if (missing instanceof List<?> m) {
      for (Object id : m) {
        if (id instanceof String s && modVersions.apply(s).isPresent()) {
          return s + " is installed";
        }
      }
    } else if (missing != null) {
      warnings.add(ruleId + ".when.missing must be a list of mod ids; rule skipped");
      return "invalid missing";
    }
    return null;
  }

  private static void addStrings(Object value, Set<String> into, String where,
                                 List<String> warnings) {
    if (value == null) return;
    if (!(value instanceof List<?> list)) {
      warnings.add(where + " must be a list of strings, ignored");
      return;
    }
    for (Object o : list) {
      // Blank strings take the same warning branch as non-strings; kept values are stripped, so "
      // create " and "create" collapse into one entry.
      if (o instanceof String s && !s.isBlank()) into.add(s.strip());
      else warnings.add(where + " contains a non-string entry, skipped");
    }
  }

  private static void addServices(Object value, Map<String, Mutable> into, String where,
                                  List<String> warnings) {
    if (value == null) return;
    if (!(value instanceof Map<?, ?> map)) {
      warnings.add(where + " must be an object keyed by id, ignored");
      return;
    }
    for (Map.Entry<?, ?> e : map.entrySet()) {
      if (!(e.getValue() instanceof Map<?, ?> o)) {
        warnings.add(where + "." + e.getKey() + " must be an object, skipped");
        continue;
      }
      // The entry is created before prefer and block are checked, so an empty object {} still
      // yields an override with neither, which describe prints as "(no effect)".
      Mutable m = into.computeIfAbsent(String.valueOf(e.getKey()), k -> new Mutable());
      if (o.get("prefer") instanceof String p && !p.isBlank()) {
        // The first prefer wins and repeating the same value is silent, for example top-level
        // "create" then a rule's "other" keeps "create" and warns.
        if (m.prefer == null) m.prefer = p.strip();
        else if (!m.prefer.equals(p.strip())) {
          warnings.add(where + "." + e.getKey() + ": prefer \"" + p + "\" ignored, \""
              + m.prefer + "\" already chosen by an earlier entry");
        }
      } else if (o.get("prefer") != null) {
        warnings.add(where + "." + e.getKey() + ".prefer must be a mod id string, ignored");
      }
      // Blocks from every entry for this id go into the same set, so they add up across the file
      // and rules.
      addStrings(o.get("block"), m.blocked, where + "." + e.getKey() + ".block", warnings);
    }
  }

  /** Applies the service and channel overrides to the registry and the bus. */
  public static void applyOverrides(Loaded cfg, ServiceRegistry services, MessageBus bus) {
    // Only overrides reach the registry and bus here; disabledModules is not passed on.
    services.setOverrides(cfg.services());
    bus.setOverrides(cfg.channels());
  }

  /** Human-readable summary of a loaded config. */
  public static List<String> describe(Loaded cfg) {
    var out = new ArrayList<String>();
    // Sorting gives stable output, since the frozen set has no fixed order.
    out.add(cfg.disabledModules().isEmpty() ? "no modules disabled"
        : "disabled modules: " + String.join(", ", new TreeSet<>(cfg.disabledModules())));
    describeOverrides("service", cfg.services(), out);
    describeOverrides("channel", cfg.channels(), out);
    out.add(cfg.appliedRules().isEmpty() ? "no rules applied"
        : "rules applied: " + String.join(", ", cfg.appliedRules()));
    for (String w : cfg.warnings()) out.add("warning: " + w);
    return out;
  }

  private static void describeOverrides(String kind, Map<String, ServiceOverride> map,
                                        List<String> out) {
    for (String id : new TreeSet<>(map.keySet())) {
      ServiceOverride o = map.get(id);
      var sb = new StringBuilder(kind).append(' ').append(id).append(':');
      if (o.prefer() != null) sb.append(" prefer ").append(o.prefer());
      if (!o.blocked().isEmpty()) {
        sb.append(" block ").append(String.join(", ", new TreeSet<>(o.blocked())));
      }
      // Marks ids whose entries set neither prefer nor block, such as an empty object.
      if (o.prefer() == null && o.blocked().isEmpty()) sb.append(" (no effect)");
      out.add(sb.toString());
    }
  }

  /**
   * Differences between what is running and a fresh evaluation. Override changes apply
   * immediately; a changed disabled set is reported as needing a restart, since modules are
   * not reloaded.
   */
  public static List<String> diff(Loaded active, Loaded fresh) {
    var out = new ArrayList<String>();
    diffOverrides("service", active.services(), fresh.services(), out);
    diffOverrides("channel", active.channels(), fresh.channels(), out);
    // Set equality ignores order, so only added or removed module ids count as a change.
    if (!active.disabledModules().equals(fresh.disabledModules())) {
      // For example active {a, b} and fresh {b, c} gives "disabled_modules changed, now disabled:
      // c, now enabled: a" plus the restart note.
      var nowOff = new TreeSet<>(fresh.disabledModules());
      nowOff.removeAll(active.disabledModules());
      var nowOn = new TreeSet<>(active.disabledModules());
      nowOn.removeAll(fresh.disabledModules());
      var sb = new StringBuilder("disabled_modules changed");
      if (!nowOff.isEmpty()) sb.append(", now disabled: ").append(String.join(", ", nowOff));
      if (!nowOn.isEmpty()) sb.append(", now enabled: ").append(String.join(", ", nowOn));
      sb.append(" (restart required, modules are not reloaded)");
      out.add(sb.toString());
    }
    return out;
  }

  private static void diffOverrides(String kind, Map<String, ServiceOverride> before,
                                    Map<String, ServiceOverride> after, List<String> out) {
    // The sorted union covers ids added, removed or kept, so every change is reported in a stable
    // order.
    var ids = new TreeSet<>(before.keySet());
    ids.addAll(after.keySet());
    for (String id : ids) {
      // An id missing on one side is compared against ServiceOverride.none(), using
      // ServiceOverride.equals.
      var b = before.getOrDefault(id, ServiceOverride.none());
      var a = after.getOrDefault(id, ServiceOverride.none());
      if (!b.equals(a)) {
        // The line names only the id, not what changed.
        out.add(kind + " " + id + " override changed (applied now)");
      }
    }
  }
}
