package ocr.sdk;

import java.io.Serializable;

/**
 * What an ID scan reports to its ErrorListener: a validation error, a session error, or the
 * scanned data.
 */
public abstract class SdkResponse implements Serializable {
}
