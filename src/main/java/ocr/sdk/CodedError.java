/*
 * Error response that only stores a numeric code, a message and the related OCR payload; it has no
 * getters.
 */
package ocr.sdk;

import ocr.data.OcrPayload;

public class CodedError extends SdkResponse {
    private int code;
    private String message;
    private OcrPayload payload;

    public CodedError(int code, String message, OcrPayload payload) {
        this.code = code;
        this.message = message;
        this.payload = payload;
    }
}
