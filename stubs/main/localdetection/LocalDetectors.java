/*
 * Stand-in for the face-detection service that the scan screens use (its real library is not
 * served here); see facefinder.FaceFinder for how faces are found.
 */
package localdetection;

public final class LocalDetectors {
    private LocalDetectors() {
    }

    public static LocalDetector create(LocalDetectorOptions options) {
        return new LocalDetector();
    }
}
