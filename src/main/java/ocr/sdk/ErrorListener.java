/*
 * Callback that receives SdkResponse errors; OcrConfig.Builder reports validation failures to it
 * and OcrConfig keeps it for getListener.
 */
package ocr.sdk;

public interface ErrorListener {
    void onError(SdkResponse error);
}
