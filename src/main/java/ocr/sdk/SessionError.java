/*
 * Error response that carries the SessionResult it refers to.
 */
package ocr.sdk;

import ocr.data.SessionResult;

public class SessionError extends SdkResponse {
    private SessionResult session;

    public SessionError(SessionResult session) {
        this.session = session;
    }
}
