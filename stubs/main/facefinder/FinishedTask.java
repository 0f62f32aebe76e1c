/*
 * Stand-in for the detection services' task: the work is done when the task is made, so its
 * listeners are called as they are added and await returns at once.
 */
package facefinder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

public class FinishedTask<T> {
    private T result;
    private Exception error;

    public FinishedTask(Callable<T> work) {
        try {
            result = work.call();
        } catch (Exception e) {
            error = e;
        }
    }

    protected void onSuccess(Consumer<T> listener) {
        if (error == null) listener.accept(result);
    }

    protected void onFailure(Consumer<Exception> listener) {
        if (error != null) listener.accept(error);
    }

    public T get() throws ExecutionException, InterruptedException {
        if (error != null) throw new ExecutionException(error);
        return result;
    }
}
