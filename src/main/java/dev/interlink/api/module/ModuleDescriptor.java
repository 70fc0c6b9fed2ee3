package dev.interlink.api.module;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Static, declarative description of a module — everything known before the
 * module is enabled, so skipping can happen without running its code.
 */
public final class ModuleDescriptor {

    /**
     * Lowercase letter first, then lowercase letters, digits or underscores: "net_io2" passes,
     * "Net" and "2net" throw in the builder.
     */
    private static final Pattern ID = Pattern.compile("[a-z][a-z0-9_]*");

    private final String id;
    private final String name;
    private final String version;
    private final int priority;
    private final Map<String, VersionSpec> requiredMods;
    private final Set<String> optionalMods;
    private final Set<String> requiredModules;
    private final Set<String> optionalModules;
    private final Supplier<? extends InterlinkModule> factory;

    private ModuleDescriptor(Builder b) {
        this.id = b.id;
        // A null name falls back to the id.
        this.name = b.name == null ? b.id : b.name;
        this.version = b.version;
        this.priority = b.priority;
        // Map.copyOf and Set.copyOf give unmodifiable copies, so later builder calls leave this
        // descriptor unchanged. Their iteration order is unspecified, so the builder's insertion
        // order is not kept.
        this.requiredMods = Map.copyOf(b.requiredMods);
        this.optionalMods = Set.copyOf(b.optionalMods);
        this.requiredModules = Set.copyOf(b.requiredModules);
        this.optionalModules = Set.copyOf(b.optionalModules);
        // build() throws NullPointerException when no factory was set.
        this.factory = Objects.requireNonNull(b.factory, "factory");
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    /** Stable module id in {@code [a-z][a-z0-9_]*} form. */
    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String version() {
        return version;
    }

    /** Enable order hint between ready modules; higher enables first. */
    public int priority() {
        return priority;
    }

    /** Mods that must be present, mapped to their required versions. */
    public Map<String, VersionSpec> requiredMods() {
        return requiredMods;
    }

    /** Mods the module can make use of when installed. */
    public Set<String> optionalMods() {
        return optionalMods;
    }

    /** Modules that must be enabled first; failure to do so skips this module. */
    public Set<String> requiredModules() {
        return requiredModules;
    }

    /** Modules to enable first when present. */
    public Set<String> optionalModules() {
        return optionalModules;
    }

    /**
     * Calls the factory on every call; the manager calls it once per enable attempt.
     */
    InterlinkModule create() {
        return factory.get();
    }

    @Override
    public String toString() {
        return id + " " + version;
    }

    public static final class Builder {
        private final String id;
        private String name;
        /**
         * Used when version() is never called; toString shows it as "id 0".
         */
        private String version = "0";
        private int priority;
        private final Map<String, VersionSpec> requiredMods = new LinkedHashMap<>();
        private final Set<String> optionalMods = new LinkedHashSet<>();
        private final Set<String> requiredModules = new LinkedHashSet<>();
        private final Set<String> optionalModules = new LinkedHashSet<>();
        private Supplier<? extends InterlinkModule> factory;

        private Builder(String id) {
            Objects.requireNonNull(id, "id");
            if (!ID.matcher(id).matches()) {
                throw new IllegalArgumentException("Module id must match [a-z][a-z0-9_]*: " + id);
            }
            this.id = id;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder version(String version) {
            this.version = Objects.requireNonNull(version);
            return this;
        }

        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }

        /** Require an installed mod at any version. */
        public Builder requiresMod(String modId) {
            // "*" parses to VersionSpec.any(), which accepts every version.
            return requiresMod(modId, "*");
        }

        /** Require an installed mod satisfying {@code versionSpec}. */
        public Builder requiresMod(String modId, String versionSpec) {
            // Parsed here, so a malformed range throws IllegalArgumentException from the builder
            // rather than at enable time. Naming the same mod again replaces its earlier spec.
            requiredMods.put(Objects.requireNonNull(modId), VersionSpec.parse(versionSpec));
            return this;
        }

        /** Declare a mod the module can use when it is installed. */
        public Builder optionalMod(String modId) {
            optionalMods.add(Objects.requireNonNull(modId));
            return this;
        }

        /** Require another module to be enabled first. */
        public Builder requiresModule(String moduleId) {
            requiredModules.add(Objects.requireNonNull(moduleId));
            return this;
        }

        /** Enable {@code moduleId} first when it exists, without making it required. */
        public Builder after(String moduleId) {
            // Affects ordering only; an id that is never registered is not an error.
            optionalModules.add(Objects.requireNonNull(moduleId));
            return this;
        }

        /** Supplies the module instance. */
        public Builder factory(Supplier<? extends InterlinkModule> factory) {
            this.factory = Objects.requireNonNull(factory);
            return this;
        }

        public ModuleDescriptor build() {
            return new ModuleDescriptor(this);
        }
    }
}
