/*
 * Stand-in for the face-detection service that the scan screens use (its real library is not
 * served here); see facefinder.FaceFinder for how faces are found.
 */
package localtasks;

import facefinder.FinishedTask;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

public class LocalTask<T> extends FinishedTask<T> {
    public LocalTask(Callable<T> work) {
        super(work);
    }

    public LocalTask<T> addSuccessCallback(Consumer<T> listener) {
        onSuccess(listener);
        return this;
    }

    public LocalTask<T> addFailureCallback(Consumer<Exception> listener) {
        onFailure(listener);
        return this;
    }
}
