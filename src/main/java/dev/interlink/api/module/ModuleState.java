package dev.interlink.api.module;

/**
 * Lifecycle state of a module.
 */
public enum ModuleState {
    /** Registered but not yet resolved. */
    REGISTERED,
    /** Successfully enabled. */
    ENABLED,
    /** Deliberately not enabled: missing dependency or disabled by the user. */
    SKIPPED,
    /** Enabling threw; the registrations it already made were rolled back. */
    FAILED
}
