package ocr.session;

import java.io.Serializable;

/**
 * What the scan screen needs of a session; it travels as the intent extra VIDV_SESSION_DATA.
 */
public class SessionData implements Serializable {
    private final String sessionId;
    private final String language;

    public SessionData(String sessionId, String language) {
        this.sessionId = sessionId;
        this.language = language;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getLanguage() {
        return language;
    }
}
