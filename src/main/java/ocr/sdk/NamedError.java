/*
 * Error response that holds a name string and the related OCR payload, with no accessors.
 */
package ocr.sdk;

import ocr.data.OcrPayload;

public class NamedError extends SdkResponse {
    private String name;
    private OcrPayload payload;

    public NamedError(String name, OcrPayload payload) {
        this.name = name;
        this.payload = payload;
    }
}
