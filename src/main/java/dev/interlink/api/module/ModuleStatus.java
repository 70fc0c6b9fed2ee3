package dev.interlink.api.module;

/** A module together with its state and the reason, if any (skipped/failed). */
public record ModuleStatus(ModuleDescriptor descriptor, ModuleState state, String reason) {}
