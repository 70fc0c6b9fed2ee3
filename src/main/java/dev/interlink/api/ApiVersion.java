package dev.interlink.api;

/**
 * Major.minor version of the Interlink API itself, independent of the mod version.
 * A consumer that requires {@code 1.2} accepts a provider with that same {@code major}, and minor {@code >= 2}.
 *
 * @param major breaking changes
 * @param minor additive changes only
 */
public record ApiVersion(int major, int minor) implements Comparable<ApiVersion> {

    /** Version 1.0. */
    public static final ApiVersion V1 = new ApiVersion(1, 0);

    /**
     * Negative parts are rejected here, so parse("-1.0") fails too.
     */
    public ApiVersion {
        if (major < 0 || minor < 0) {
            throw new IllegalArgumentException("Version parts must not be negative: " + major + "." + minor);
        }
    }

    public static ApiVersion of(int major, int minor) {
        return new ApiVersion(major, minor);
    }

    /**
     * Parses {@code "major.minor"} or bare {@code "major"}.
     *
     * @throws IllegalArgumentException on anything else
     */
    public static ApiVersion parse(String text) {
        // "1.2" gives 1.2 and "3" gives 3.0. "1.2.3" is rejected. split drops trailing empty
        // parts, so "1." parses as 1.0.
        String[] parts = text.trim().split("\\.");
        if (parts.length < 1 || parts.length > 2) {
            throw new IllegalArgumentException("Bad version: " + text);
        }
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length == 2 ? Integer.parseInt(parts[1]) : 0;
            return new ApiVersion(major, minor);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bad version: " + text, e);
        }
    }

    /** True when a provider at this version is usable by a consumer that requires {@code required}. */
    public boolean satisfies(ApiVersion required) {
        // Major must match exactly. 1.3 satisfies 1.2, 1.1 does not, and 2.0 does not satisfy 1.0.
        return major == required.major && minor >= required.minor;
    }

    @Override
    public int compareTo(ApiVersion o) {
        // Major first, then minor: 1.9 sorts before 2.0.
        return major != o.major ? Integer.compare(major, o.major) : Integer.compare(minor, o.minor);
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
