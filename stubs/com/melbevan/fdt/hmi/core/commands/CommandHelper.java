// Stand-in for the host platform's holder of the command invoker that the bundle runs host commands through.
package com.melbevan.fdt.hmi.core.commands;

import com.melbevan.otx.command.invoker.CommandInvoker;

public final class CommandHelper {

    private static volatile CommandInvoker commandInvoker;

    private CommandHelper() {
    }

    /** Sets the invoker (the bundle's Activator does, with the CommandInvoker OSGi service). */
    public static void initialize(CommandInvoker invoker) {
        commandInvoker = invoker;
    }

    /** The invoker set by {@link #initialize(CommandInvoker)}, or null before that. */
    public static CommandInvoker getCommandInvoker() {
        return commandInvoker;
    }
}
