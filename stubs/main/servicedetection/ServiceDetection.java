/*
 * Stand-in for the face-detection service that the scan screens use (its real library is not
 * served here); see facefinder.FaceFinder for how faces are found.
 */
package servicedetection;

import facefinder.FaceFinder;
import facefinder.FoundFace;

public class ServiceDetection extends FoundFace {
    ServiceDetection(FaceFinder.Face face) {
        super(face);
    }
}
