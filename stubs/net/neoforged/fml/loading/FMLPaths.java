package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Stand-in for the loader's well-known folders, below the game folder that the start sets. */
public enum FMLPaths {
    CONFIGDIR("config");

    private static Path gameDir = Path.of("run");
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void loadAbsolutePaths(Path gameDirectory) {
        gameDir = gameDirectory;
    }

    public Path get() {
        return gameDir.resolve(relative);
    }
}
