/*
 * Stand-in for the face-detection service that the scan screens use (its real library is not
 * served here); see facefinder.FaceFinder for how faces are found.
 */
package serviceclient;

import servicedetection.ServiceDetector;
import servicedetection.ServiceDetectorOptions;

public final class DetectorClients {
    private static final DetectorClients INSTANCE = new DetectorClients();

    public static DetectorClients getInstance() {
        return INSTANCE;
    }

    public ServiceDetector newDetector(ServiceDetectorOptions options) {
        return new ServiceDetector();
    }
}
