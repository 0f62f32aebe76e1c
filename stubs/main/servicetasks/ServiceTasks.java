/*
 * Stand-in for the face-detection service that the scan screens use (its real library is not
 * served here); see facefinder.FaceFinder for how faces are found.
 */
package servicetasks;

import java.util.concurrent.ExecutionException;

public final class ServiceTasks {
    private ServiceTasks() {
    }

    public static <T> T await(ServiceTask<T> task) throws ExecutionException, InterruptedException {
        return task.get();
    }
}
