/*
 * Stand-in for the face-detection service that the scan screens use (its real library is not
 * served here); see facefinder.FaceFinder for how faces are found.
 */
package servicedetection;

import facefinder.FaceFinder;

import java.util.ArrayList;
import java.util.List;

import serviceinput.ServiceImage;
import servicetasks.ServiceTask;

public class ServiceDetector {
    public ServiceTask<List<ServiceDetection>> process(ServiceImage image) {
        return new ServiceTask<>(() -> {
            List<ServiceDetection> found = new ArrayList<>();
            for (FaceFinder.Face face : FaceFinder.find(image.getBitmap())) found.add(new ServiceDetection(face));
            return found;
        });
    }
}
