package ocr.session;

/**
 * Told once whether a scan session could start, with its data when it could.
 */
public interface SessionCallback {
    void onSessionReady(boolean ready, SessionData session);
}
