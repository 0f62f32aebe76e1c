/*
 * Stand-in for the face-detection service that the scan screens use (its real library is not
 * served here); see facefinder.FaceFinder for how faces are found.
 */
package servicedetection;

import facefinder.FaceFinder;

public class ServiceDetection {
    private final FaceFinder.Face face;

    ServiceDetection(FaceFinder.Face face) {
        this.face = face;
    }

    public Float getConfidence() {
        return face.confidence;
    }

    public Float getSize() {
        return face.size;
    }

    public float getRotation() {
        return face.rotation;
    }

    public Float getWeight() {
        return face.weight;
    }

    public Integer getLabelIndex() {
        return face.index;
    }
}
