/*
 * Stand-in for the face-detection service that the scan screens use (its real library is not
 * served here); see facefinder.FaceFinder for how faces are found.
 */
package localdetection;

public class LocalDetectorOptions {
    public static class Builder {
        public Builder setMode(int mode) {
            return this;
        }

        public Builder setLevel(int level) {
            return this;
        }

        public Builder setType(int type) {
            return this;
        }

        public Builder setCount(int count) {
            return this;
        }

        public Builder enable() {
            return this;
        }

        public LocalDetectorOptions build() {
            return new LocalDetectorOptions();
        }
    }
}
