/*
 * Error response that pairs an ErrorCodes value with a message; its constructor is
 * package-private, so it is created only within ocr.sdk.
 */
package ocr.sdk;

public class SdkError extends SdkResponse {
    private int code;
    private String message;

    SdkError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }
}
