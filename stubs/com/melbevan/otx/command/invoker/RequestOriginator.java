// Stand-in for the host platform's callback of an asynchronous command.
package com.melbevan.otx.command.invoker;

public interface RequestOriginator<T> {

    void onCommandExecutionSuccess(T value);

    void onCommandExecutionError(Exception exception);
}
