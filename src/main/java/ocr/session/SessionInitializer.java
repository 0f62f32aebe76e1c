package ocr.session;

import android.app.Activity;
import android.net.Uri;

import java.util.UUID;

import ocr.data.SessionResult;
import ocr.sdk.OcrConfig;
import ocr.sdk.SessionError;

/**
 * Builds the data of a scan session from a config and reports it ready. A base URL that is not an
 * http(s) URL cannot serve a session: the config's listener then hears a SessionError.
 */
public class SessionInitializer {

    public void initialize(Activity activity, OcrConfig config, SessionCallback callback) {
        Uri base = Uri.parse(config.getBaseUrl().trim());
        String scheme = base.getScheme();
        if (base.getHost() == null || !("https".equals(scheme) || "http".equals(scheme))) {
            config.getListener().onError(new SessionError(
                    new SessionResult("The base url is not an http(s) url: " + config.getBaseUrl())));
            callback.onSessionReady(false, null);
            return;
        }
        callback.onSessionReady(true, new SessionData(UUID.randomUUID().toString(), config.getLanguage()));
    }
}
