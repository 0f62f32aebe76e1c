/*
 * Stand-in for the face-detection service that the scan screens use (its real library is not
 * served here); see facefinder.FaceFinder for how faces are found.
 */
package localdetection;

import facefinder.FaceFinder;
import facefinder.FoundFace;

public class LocalDetection extends FoundFace {
    LocalDetection(FaceFinder.Face face) {
        super(face);
    }
}
