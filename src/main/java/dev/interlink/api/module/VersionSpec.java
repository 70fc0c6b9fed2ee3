/*
 * Parses a mod version constraint into an optional lower and upper bound with inclusive flags,
 * then matches version strings against them through compare, a segment-wise ordering that treats
 * short digit runs as numbers. The trimmed input text is kept and returned by toString, which
 * ModuleManager puts in skip messages.
 */
package dev.interlink.api.module;

import java.util.Objects;

/**
 * A version constraint for a required mod.
 *
 * <ul>
 *   <li>{@code *} or empty — any version</li>
 *   <li>{@code 1.5.0} — that version or newer</li>
 *   <li>{@code [1.5.0]} — exact</li>
 *   <li>{@code [1.5.0,2.0.0)} — interval; brackets inclusive, parens exclusive</li>
 * </ul>
 */
public final class VersionSpec {

    /**
     * Shared any-version instance; matches checks identity with it to accept everything.
     */
    private static final VersionSpec ANY = new VersionSpec(null, true, null, true, "*");

    private final String lower;     // null = unbounded
    private final boolean lowerInclusive;
    private final String upper;     // null = unbounded
    private final boolean upperInclusive;
    private final String text;

    private VersionSpec(String lower, boolean lowerInclusive, String upper, boolean upperInclusive, String text) {
        this.lower = lower;
        this.lowerInclusive = lowerInclusive;
        this.upper = upper;
        this.upperInclusive = upperInclusive;
        this.text = text;
    }

    public static VersionSpec any() {
        return ANY;
    }

    public static VersionSpec parse(String spec) {
        Objects.requireNonNull(spec, "spec");
        String s = spec.trim();
        if (s.isEmpty() || s.equals("*")) {
            return ANY;
        }
        char first = s.charAt(0);
        if (first != '[' && first != '(') {
            // A bare version is an inclusive lower bound with no upper: 1.5.0 accepts 1.5.0 and
            // 2.0 but not 1.4.
            return new VersionSpec(s, true, null, true, s);
        }
        char last = s.charAt(s.length() - 1);
        // The length check rejects an empty range such as [].
        if ((last != ']' && last != ')') || s.length() < 3) {
            throw new IllegalArgumentException("Bad version range: " + spec);
        }
        String body = s.substring(1, s.length() - 1);
        int comma = body.indexOf(',');
        if (comma < 0) {
            // Exactly one version, only allowed in square brackets.
            String v = body.trim();
            // A single version is only accepted as [v]; (1.0) and [1.0) throw.
            if (!v.isEmpty() && first == '[' && last == ']') {
                return new VersionSpec(v, true, v, true, s);
            }
            throw new IllegalArgumentException("Bad version range: " + spec);
        }
        // An empty side means unbounded: [1.0,) accepts 1.0 and newer; [1.5.0,2.0.0) has an
        // inclusive 1.5.0 and an exclusive 2.0.0.
        String lo = body.substring(0, comma).trim();
        String hi = body.substring(comma + 1).trim();
        return new VersionSpec(
                lo.isEmpty() ? null : lo, first == '[',
                hi.isEmpty() ? null : hi, last == ']',
                s);
    }

    public boolean matches(String version) {
        if (this == ANY) {
            return true;
        }
        if (lower != null) {
            int c = compare(version, lower);
            if (c < 0 || (c == 0 && !lowerInclusive)) {
                return false;
            }
        }
        if (upper != null) {
            int c = compare(version, upper);
            if (c > 0 || (c == 0 && !upperInclusive)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compare two version strings segment by segment. Numeric segments compare
     * numerically; anything else compares as a case-insensitive string. {@code 1.9}
     * sorts before {@code 1.10}, unlike a plain string comparison.
     */
    public static int compare(String left, String right) {
        // Separators are dot, hyphen, plus and underscore; String.split drops trailing empty
        // parts.
        String[] leftParts = left.split("[.\\-+_]");
        String[] rightParts = right.split("[.\\-+_]");
        int n = Math.max(leftParts.length, rightParts.length);
        for (int i = 0; i < n; i++) {
            // Missing segments count as 0, so 1.0 equals 1.0.0, and 1.9 versus 1.10 compares 9
            // with 10.
            String p = i < leftParts.length ? leftParts[i] : "0";
            String q = i < rightParts.length ? rightParts[i] : "0";
            int c;
            if (isNumber(p) && isNumber(q)) {
                c = Long.compare(Long.parseLong(p), Long.parseLong(q));
            } else {
                // Mixed segments compare as text: 1.0-beta against 1.0 compares beta with 0, and
                // since b sorts after 0, 1.0-beta ranks above 1.0.
                c = p.compareToIgnoreCase(q);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static boolean isNumber(String s) {
        // Capping at 18 digits keeps Long.parseLong within range; longer digit runs fall back to
        // text comparison.
        if (s.isEmpty() || s.length() > 18) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return text;
    }
}
