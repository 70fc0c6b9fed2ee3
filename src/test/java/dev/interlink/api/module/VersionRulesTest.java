/*
 * Checks the version rules through their results alone. VersionSpec parses a spec, tells whether a
 * version matches it and compares two versions. ApiVersion parses a major.minor pair and decides
 * whether one version satisfies another. Each malformed input must throw IllegalArgumentException,
 * and the input string is the assertion message, so a failure names the case.
 */
package dev.interlink.api.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.interlink.api.ApiVersion;

import java.util.List;

import org.junit.jupiter.api.Test;

class VersionRulesTest {

    @Test
    void versionSpecParsesMatchesAndCompares() {
        assertTrue(VersionSpec.parse(" * ").matches("0.0.1"));
        // A bare version works as a minimum, and parts compare as numbers: 1.10 matches 1.5
        // because 10 > 5, while 1.4.9 is below it.
        assertTrue(VersionSpec.parse("1.5").matches("1.10"));
        assertFalse(VersionSpec.parse("1.5").matches("1.4.9"));
        // A parenthesis excludes its bound and a bracket includes it, so 1.0 and 2.0.1 fall
        // outside this range while 1.0.1 and 2.0 are inside.
        var range = VersionSpec.parse("(1.0,2.0]");
        assertEquals(List.of(false, true, true, false),
                List.of(range.matches("1.0"), range.matches("1.0.1"), range.matches("2.0"), range.matches("2.0.1")));
        assertEquals(List.of(true, false), List.of(VersionSpec.parse("[1.2]").matches("1.2.0"),
                VersionSpec.parse("[1.2]").matches("1.2.1")));
        assertEquals(List.of(true, false), List.of(VersionSpec.parse("[,2.0)").matches("1.99"),
                VersionSpec.parse("[,2.0)").matches("2.0")));

        assertTrue(VersionSpec.compare("1.9", "1.10") < 0);
        // Missing trailing parts count as zero, so 1.2 and 1.2.0 compare equal.
        assertEquals(0, VersionSpec.compare("1.2", "1.2.0"));
        // BETA must rank above alpha, although plain string order puts uppercase letters before
        // lowercase ones.
        assertTrue(VersionSpec.compare("1.0-BETA", "1.0-alpha") > 0);
        for (String bad : List.of("[1.0", "[]", "(1.0)", "[1.0)", "[ ]")) {
            assertThrows(IllegalArgumentException.class, () -> VersionSpec.parse(bad), bad);
        }
    }

    @Test
    void apiVersionParsesAndSatisfiesOnlyTheSameMajor() {
        assertEquals(ApiVersion.of(1, 2), ApiVersion.parse(" 1.2 "));
        assertEquals(ApiVersion.of(3, 0), ApiVersion.parse("3"));
        // The major versions must be equal and the minor must be at least the required one: 1.3
        // meets 1.2 and 1.1 does not, and 2.0 fails against 1.0 even though it is newer.
        assertTrue(ApiVersion.of(1, 3).satisfies(ApiVersion.of(1, 2)));
        assertFalse(ApiVersion.of(1, 1).satisfies(ApiVersion.of(1, 2)));
        assertFalse(ApiVersion.of(2, 0).satisfies(ApiVersion.of(1, 0)));
        assertTrue(ApiVersion.of(1, 9).compareTo(ApiVersion.of(2, 0)) < 0);
        for (String bad : List.of("1.2.3", "x", "-1.0", "")) {
            assertThrows(IllegalArgumentException.class, () -> ApiVersion.parse(bad), bad);
        }
    }
}
