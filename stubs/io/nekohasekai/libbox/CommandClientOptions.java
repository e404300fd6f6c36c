// Stand-in for libbox's CommandClientOptions (the core is not served): what a command client asks for: its commands and the status interval (ns).
package io.nekohasekai.libbox;

import java.util.LinkedHashSet;
import java.util.Set;

public final class CommandClientOptions {
    final Set<Integer> commands = new LinkedHashSet<>();
    long statusInterval = 1_000_000_000L;

    public void addCommand(int command) {
        commands.add(command);
    }

    public void setStatusInterval(long nanoseconds) {
        statusInterval = nanoseconds;
    }
}
