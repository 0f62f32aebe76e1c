/*
 * Stand-in for the face-detection service that the scan screens use (its real library is not
 * served here); see facefinder.FaceFinder for how faces are found.
 */
package localdetection;

import facefinder.FaceFinder;

import java.util.ArrayList;
import java.util.List;

import localinput.LocalImage;
import localtasks.LocalTask;

public class LocalDetector {
    public LocalTask<List<LocalDetection>> detect(LocalImage image) {
        return new LocalTask<>(() -> {
            List<LocalDetection> found = new ArrayList<>();
            for (FaceFinder.Face face : FaceFinder.find(image.getBitmap())) found.add(new LocalDetection(face));
            return found;
        });
    }
}
