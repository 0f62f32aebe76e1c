package ocr.data;

import java.io.Serializable;

/**
 * The result of starting a scan session that could not start.
 */
public class SessionResult implements Serializable {
    private final String message;

    public SessionResult(String message) {
        this.message = message;
    }
}
