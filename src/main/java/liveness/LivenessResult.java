package liveness;

import java.io.Serializable;

/**
 * The result of a liveness run: whether the face was live, whether it matched the reference
 * image, the face-match transaction and the captured image as Base64 JPEG.
 */
public class LivenessResult implements Serializable {
    private final String capturedImage;
    private final Boolean facematchSuccess;
    private final String facematchTransactionId;
    private final Boolean livenessSuccess;

    public LivenessResult(String capturedImage, Boolean facematchSuccess, String facematchTransactionId,
                          Boolean livenessSuccess) {
        this.capturedImage = capturedImage;
        this.facematchSuccess = facematchSuccess;
        this.facematchTransactionId = facematchTransactionId;
        this.livenessSuccess = livenessSuccess;
    }

    public String getCapturedImage() {
        return capturedImage;
    }

    public Boolean getFacematchSuccess() {
        return facematchSuccess;
    }

    public String getFacematchTransactionId() {
        return facematchTransactionId;
    }

    public Boolean getLivenessSuccess() {
        return livenessSuccess;
    }
}
