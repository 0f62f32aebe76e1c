/*
 * Stand-in for the face-detection service that the scan screens use (its real library is not
 * served here); see facefinder.FaceFinder for how faces are found.
 */
package servicetasks;

import facefinder.FinishedTask;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

public class ServiceTask<T> extends FinishedTask<T> {
    public ServiceTask(Callable<T> work) {
        super(work);
    }

    public ServiceTask<T> addSuccessListener(Consumer<T> listener) {
        onSuccess(listener);
        return this;
    }

    public ServiceTask<T> addFailureListener(Consumer<Exception> listener) {
        onFailure(listener);
        return this;
    }
}
