/*
 * Stand-in for the face-detection service that the scan screens use (its real library is not
 * served here); see facefinder.FaceFinder for how faces are found.
 */
package availability;

import android.content.Context;

public final class ServiceAvailability {
    private static final ServiceAvailability INSTANCE = new ServiceAvailability();
    private static int status = 1;

    public static ServiceAvailability getInstance() {
        return INSTANCE;
    }

    /** 0 when the detection service is installed; a device here has none until a run says so. */
    public int checkAvailability(Context context) {
        return status;
    }

    public static void setAvailable(boolean available) {
        status = available ? 0 : 1;
    }
}
