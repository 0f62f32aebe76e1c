/*
 * Stand-in: what both face-detection stand-ins (localdetection, servicedetection) report of a face
 * that FaceFinder found.
 */
package facefinder;

public class FoundFace {
    private final FaceFinder.Face face;

    protected FoundFace(FaceFinder.Face face) {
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
