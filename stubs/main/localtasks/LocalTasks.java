/*
 * Stand-in for the face-detection service that the scan screens use (its real library is not
 * served here); see facefinder.FaceFinder for how faces are found.
 */
package localtasks;

import java.util.concurrent.ExecutionException;

public final class LocalTasks {
    private LocalTasks() {
    }

    public static <T> T await(LocalTask<T> task) throws ExecutionException, InterruptedException {
        return task.get();
    }
}
