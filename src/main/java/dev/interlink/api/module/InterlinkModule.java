package dev.interlink.api.module;

/**
 * A unit of functionality enabled by the {@link ModuleManager}.
 * If enabling throws, Interlink rolls back that module's registrations and
 * marks it failed.
 */
@FunctionalInterface
public interface InterlinkModule {
    /** Enable the module: declare services it consumes, register what it provides. */
    void enable(ModuleContext context) throws Exception;
}
