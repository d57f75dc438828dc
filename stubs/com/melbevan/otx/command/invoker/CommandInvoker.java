// Stand-in for the host platform's command invoker service (an OSGi service).
package com.melbevan.otx.command.invoker;

import com.melbevan.otx.command.Command;

public interface CommandInvoker {

    /** Runs the command and returns its result; the command's own exception is passed on unchanged. */
    <T> T invoke(Command<T> command);

    /** Runs the command and answers the originator with its result or its failure. */
    <T> void invokeAsync(Command<T> command, RequestOriginator<T> originator);
}
