/*
 * Turns the resolver's conflict list into two forms: text lines built by lines with describe, and
 * a tree of ordered maps and lists that toJson builds and write turns into report.json through
 * MiniJson. Service and channel conflicts share one entry shape and differ only in the name of the
 * id key. The class holds no state, and every method is static.
 */
package dev.interlink;

import dev.interlink.api.ServiceRegistry;
import dev.interlink.json.MiniJson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Renders resolver results for humans (one line per conflict) and machines
 * ({@code report.json}).
 */
public final class ConflictReport {
  private ConflictReport() {}

  public static List<String> lines(List<ServiceRegistry.Conflict> conflicts) {
    List<String> out = new ArrayList<>();
    for (var c : conflicts) {
      var sb = new StringBuilder(c.serviceId()).append(": ");
      // A null winner means no provider was left to choose, which pairs with the NONE reason, for
      // example "mymod:item_sink: no usable provider (all providers blocked)".
      sb.append(c.winner() == null ? "no usable provider" : c.winner() + " wins");
      sb.append(" (").append(describe(c.reason())).append(")");
      // The order is shown only when two or more providers were ranked, for example ", order
      // create > modB".
      if (c.ranking().size() > 1) sb.append(", order ").append(String.join(" > ", c.ranking()));
      if (!c.blocked().isEmpty()) sb.append(", blocked ").append(String.join(", ", c.blocked()));
      out.add(sb.toString());
    }
    return out;
  }

  static String describe(ServiceRegistry.WinReason r) {
    return switch (r) {
      case OVERRIDE -> "config override";
      case PRIORITY -> "highest priority";
      case TIE_BROKEN_BY_ID -> "priority tie, broken by mod id: consider setting \"prefer\"";
      case ONLY_PROVIDER -> "only remaining provider";
      case NONE -> "all providers blocked";
    };
  }

  public static Map<String, Object> toJson(String interlinkVersion, List<ServiceRegistry.Conflict> conflicts) {
    // With no channel conflicts, channel_conflict_count is 0 and channel_conflicts is an empty
    // list, so the JSON keeps the same keys.
    return toJson(interlinkVersion, conflicts, List.of());
  }

  public static Map<String, Object> toJson(String interlinkVersion,
                                           List<ServiceRegistry.Conflict> conflicts,
                                           List<ServiceRegistry.Conflict> channelConflicts) {
    // LinkedHashMap keeps the keys in the order they are put, so the written JSON lists version,
    // counts and lists in this order.
    var root = new LinkedHashMap<String, Object>();
    root.put("interlink_version", interlinkVersion);
    root.put("conflict_count", conflicts.size());
    root.put("conflicts", entries("service", conflicts));
    root.put("channel_conflict_count", channelConflicts.size());
    root.put("channel_conflicts", entries("channel", channelConflicts));
    return root;
  }

  private static List<Object> entries(String idField, List<ServiceRegistry.Conflict> conflicts) {
    var list = new ArrayList<Object>();
    for (var c : conflicts) {
      var m = new LinkedHashMap<String, Object>();
      m.put(idField, c.serviceId());
      m.put("type", c.type());
      m.put("winner", c.winner());
      // Locale.ROOT keeps the lowercasing the same under every default locale, for example
      // TIE_BROKEN_BY_ID becomes "tie_broken_by_id".
      m.put("reason", c.reason().name().toLowerCase(Locale.ROOT));
      m.put("ranking", c.ranking());
      m.put("blocked", c.blocked());
      list.add(m);
    }
    return list;
  }

  /** Writes {@code <dir>/report.json}. I/O failures are logged, not thrown. */
  public static void write(Path dir, String interlinkVersion, List<ServiceRegistry.Conflict> conflicts) {
    write(dir, interlinkVersion, conflicts, List.of());
  }

  public static void write(Path dir, String interlinkVersion,
                           List<ServiceRegistry.Conflict> conflicts,
                           List<ServiceRegistry.Conflict> channelConflicts) {
    try {
      // Creating the directory first lets the write succeed on a fresh install; when the directory
      // already exists this does nothing.
      Files.createDirectories(dir);
      Files.writeString(dir.resolve("report.json"),
          MiniJson.write(toJson(interlinkVersion, conflicts, channelConflicts)),
          StandardCharsets.UTF_8);
    } catch (IOException e) {
      // Only IOException is caught here; the failure is logged and the caller carries on without a
      // report.
      InterlinkMod.LOGGER.warn("Could not write conflict report: {}", e.getMessage());
    }
  }
}
