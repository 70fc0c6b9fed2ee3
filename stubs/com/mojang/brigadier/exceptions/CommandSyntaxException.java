package com.mojang.brigadier.exceptions;

/** Stand-in for Brigadier's error for a command line that does not parse or may not run. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
