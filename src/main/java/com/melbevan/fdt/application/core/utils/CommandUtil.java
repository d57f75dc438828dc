package com.melbevan.fdt.application.core.utils;

import com.melbevan.fdt.hmi.core.commands.CommandHelper;
import com.melbevan.otx.api.complextool.exceptions.ComplexToolException;
import com.melbevan.otx.command.Command;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs host commands through the command invoker of the bundle.
 */
public final class CommandUtil {

    private static final Logger LOG = LoggerFactory.getLogger(CommandUtil.class);

    private CommandUtil() {
    }

    /**
     * Runs a command and returns its result.
     *
     * @param command the command
     * @return the command's result, or null when the command failed
     */
    public static <T> T invokeCommand(Command command) {
        try {
            return invokeCommand(command, false);
        } catch (ComplexToolException e) {
            return null;
        }
    }

    /**
     * Runs a command and returns its result.
     *
     * @param command the command
     * @param throwException true to pass a failure on, false to log it and return null
     * @return the command's result
     * @throws ComplexToolException the command's own ComplexToolException, or any other failure with its cause kept
     */
    @SuppressWarnings("unchecked")
    public static <T> T invokeCommand(Command command, boolean throwException) throws ComplexToolException {
        try {
            return (T) CommandHelper.getCommandInvoker().invoke(command);
        } catch (Exception e) {
            if (!throwException) {
                LOG.error("Command {} failed", command.getClass().getSimpleName(), e);
                return null;
            }
            if (e instanceof ComplexToolException) {
                throw (ComplexToolException) e;
            }
            throw new ComplexToolException("Command " + command.getClass().getSimpleName() + " failed", e);
        }
    }
}
