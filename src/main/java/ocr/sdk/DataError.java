/*
 * Error response that wraps an OCR payload and returns it through getPayload.
 */
package ocr.sdk;

import ocr.data.OcrPayload;

public class DataError extends SdkResponse {
    public OcrPayload getPayload() {
        return payload;
    }

    private OcrPayload payload;

    public DataError(OcrPayload payload) {
        this.payload = payload;
    }

}
