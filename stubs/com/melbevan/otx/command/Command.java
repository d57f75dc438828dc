// Stand-in for the host platform's command: a value object that the stand-in CommandInvoker runs.
package com.melbevan.otx.command;

/**
 * A host command whose result is of type {@code T}.
 *
 * @param <T> the result type
 */
public interface Command<T> {

    /**
     * Runs the command against the stand-in host's state ({@link standin.StandInHost}).
     *
     * @return the command's result
     * @throws Exception the command's own failure, passed on unchanged by the invoker
     */
    T execute() throws Exception;
}
