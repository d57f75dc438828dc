// Stand-in for the host platform's unchecked failure of a command invocation.
package com.melbevan.otx.command.invoker;

public class CommandInvokerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CommandInvokerException(String message, Throwable cause) {
        super(message, cause);
    }
}
