// Stand-in for Bukkit's org.bukkit.command.SimpleCommandMap: commands by label, alias and plugin:label.
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SimpleCommandMap implements CommandMap {
    private final Map<String, Command> knownCommands = new HashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        return register(command.getName(), fallbackPrefix, command);
    }

    // The label and aliases go to the first command that takes them; plugin:label always reaches this one.
    @Override
    public boolean register(String label, String fallbackPrefix, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        knownCommands.put(fallbackPrefix.toLowerCase(Locale.ROOT).trim() + ":" + label, command);
        boolean registered = knownCommands.putIfAbsent(label, command) == null;
        for (String alias : command.getAliases()) {
            knownCommands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        }
        command.register(this);
        return registered;
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        Command command = getCommand(parts[0]);
        if (command == null) {
            return false;
        }
        // An exception from the command comes out unchanged; Bukkit wraps any that is not a
        // CommandException in one.
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }
}
