package net.minecraft.resources;

/**
 * Stand-in for the game's namespaced id, written {@code namespace:path}. Like the game's, it
 * refuses characters that an id does not allow: the namespace takes {@code [a-z0-9_.-]}, the path
 * also {@code /}.
 */
public record ResourceLocation(String namespace, String path) {

    public ResourceLocation {
        if (!namespace.matches("[a-z0-9_.-]*") || !path.matches("[a-z0-9_./-]*")) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in resource location: "
                    + namespace + ":" + path);
        }
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
