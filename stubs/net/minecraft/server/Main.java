package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Stand-in for the dedicated server's main. It loads the mods of a game folder (the first
 * argument, default {@code run}), posts RegisterCommandsEvent on the game bus, then runs each line
 * of standard input as a console command until {@code stop} or the end of input.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        CommandDispatcher<CommandSourceStack> dispatcher = start(Path.of(args.length > 0 ? args[0] : "run"));
        System.out.println("Done. Type a command such as /interlink mods, or stop.");
        var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            if (!line.isBlank()) run(dispatcher, line, 4).forEach(System.out::println);
        }
    }

    public static CommandDispatcher<CommandSourceStack> start(Path gameDir) throws Exception {
        ModLoader.loadMods(gameDir);
        var dispatcher = new CommandDispatcher<CommandSourceStack>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        return dispatcher;
    }

    /**
     * Runs one command line, its leading {@code /} optional, as a source at
     * {@code permissionLevel}, and returns the lines it sent, or the dispatcher's error.
     */
    public static List<String> run(CommandDispatcher<CommandSourceStack> dispatcher, String line, int permissionLevel) {
        List<String> out = new ArrayList<>();
        String command = line.strip();
        try {
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command,
                    new CommandSourceStack(permissionLevel, text -> out.add(text.getString())));
        } catch (CommandSyntaxException e) {
            out.add(e.getMessage());
        }
        return out;
    }
}
