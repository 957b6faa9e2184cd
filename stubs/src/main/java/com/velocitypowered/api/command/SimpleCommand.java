// Stand-in for Velocity's API: a command run with its space-separated arguments.
package com.velocitypowered.api.command;

import java.util.List;
import net.kyori.adventure.audience.Audience;

public interface SimpleCommand {
    void execute(Invocation invocation);

    default List<String> suggest(Invocation invocation) { return List.of(); }

    record Invocation(Audience source, String[] arguments) {
    }
}
