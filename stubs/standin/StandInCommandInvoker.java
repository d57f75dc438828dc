// Stand-in for the host platform's command invoker: runs each command against the stand-in host's state.
package standin;

import com.melbevan.otx.command.Command;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.command.invoker.RequestOriginator;

public class StandInCommandInvoker implements CommandInvoker {

    @Override
    public <T> T invoke(Command<T> command) {
        try {
            return command.execute();
        } catch (Exception e) {
            throw StandInCommandInvoker.<RuntimeException>passOn(e);
        }
    }

    @Override
    public <T> void invokeAsync(Command<T> command, RequestOriginator<T> originator) {
        new Thread(() -> {
            T result;
            try {
                result = command.execute();
            } catch (Exception e) {
                originator.onCommandExecutionError(e);
                return;
            }
            originator.onCommandExecutionSuccess(result);
        }, "standin-invokeAsync").start();
    }

    /** Passes a command's exception on as it is, checked or not, as the host's invoker does. */
    @SuppressWarnings("unchecked")
    private static <E extends Exception> E passOn(Exception e) throws E {
        throw (E) e;
    }
}
