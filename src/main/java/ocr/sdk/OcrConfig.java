/*
 * Holds the SDK settings collected by OcrConfig.Builder and starts an OCR session from them.
 * Builder.start runs validate and then validateCaptureOnly and reports the first failure to the
 * ErrorListener; only when both pass does it construct an OcrConfig. The constructor copies the
 * builder fields, publishes itself as the static instance returned by getInstance, and asks
 * SessionInitializer for a session; once the callback reports the session ready, it launches
 * OCRHostActivity with the session as an intent extra. Other code reads the settings through
 * getters, and getPrimaryColor falls back to the default color unless useCustomColor is set.
 */
package ocr.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;

import me.vidv.vidvocrsdk.OCRHostActivity;

import ocr.session.SessionCallback;
import ocr.session.SessionData;
import ocr.session.SessionInitializer;

public class OcrConfig implements Serializable {
    private final String accessToken;
    private final String baseUrl;
    private final String bundleKey;
    /**
     * Public and mutable; getPrimaryColor returns primaryColor only while this is true, so by
     * default the builder's color is ignored.
     */
    public boolean useCustomColor = false;
    private final String language;
    private final Boolean documentVerification;
    private final Boolean enableLiveness;
    private final Boolean enableFaceMatch;
    private final Boolean enableAutoCapture;
    private final HashMap<String, String> customTexts;
    private final InputStream certificate;
    private final int primaryColor;
    private final boolean verboseLogs;
    /**
     * Replaced on every constructor call, so getInstance returns the most recently started
     * configuration, or null before any start.
     */
    private static OcrConfig instance;
    private final ErrorListener listener;

    public OcrConfig(final Activity activity, Builder builder, ErrorListener listener) {
        this.accessToken = builder.accessToken;
        this.baseUrl = builder.baseUrl;
        this.bundleKey = builder.bundleKey;
        this.language = builder.language;
        this.documentVerification = builder.documentVerification;
        this.enableLiveness = builder.enableLiveness;
        this.enableFaceMatch = builder.enableFaceMatch;
        this.enableAutoCapture = builder.enableAutoCapture;
        this.customTexts = builder.customTexts;
        this.certificate = builder.certificate;
        this.primaryColor = builder.primaryColor;
        this.verboseLogs = builder.verboseLogs;
        this.listener = listener;
        // Assigned before the session setup begins, so getInstance already returns this
        // configuration while initialize runs.
        instance = this;
        new SessionInitializer().initialize(activity, this, new SessionCallback() {
            @Override
            public void onSessionReady(boolean ready, SessionData session) {
                // When ready is false, nothing is launched and the listener is not called from
                // here.
                if (ready) {
                    Intent intent = new Intent(activity, OCRHostActivity.class);
                    intent.putExtra("VIDV_SESSION_DATA", session);
                    activity.startActivity(intent);
                }
            }
        });
    }


    /**
     * Defaults: language "en", auto capture on, liveness, face match and document verification
     * off, primary color #62CBC9. Base url, bundle key and access token have no default and must
     * be set before start.
     */
    public static final class Builder {
        private String accessToken;
        private String baseUrl;
        private String bundleKey;
        private String language = "en";
        private Boolean documentVerification = false;
        private Boolean enableLiveness = false;
        private Boolean enableFaceMatch = false;
        private Boolean enableAutoCapture = true;
        private HashMap<String, String> customTexts = new HashMap<>();
        private InputStream certificate = null;
        private int primaryColor = Color.parseColor("#62CBC9");
        private boolean captureOnly = false;
        private boolean verboseLogs = false;

        /**
         * A value counts as missing when it is null or blank after trimming. Example: a base url
         * of "  " fails with BASE_URL_MISSING even if the bundle key is also unset, and the bundle
         * key is not reported.
         */
        private boolean validate(ErrorListener listener) {
            if (baseUrl == null || baseUrl.trim().isEmpty()) {
                listener.onError(new SdkError(ErrorCodes.BASE_URL_MISSING, "You have to specify base url"));
                return false;
            } else if (bundleKey == null || bundleKey.trim().isEmpty()) {
                listener.onError(new SdkError(ErrorCodes.BUNDLE_KEY_MISSING, "You have to specify your bundle key"));
                return false;
            } else if (accessToken == null || accessToken.trim().isEmpty()) {
                listener.onError(new SdkError(ErrorCodes.ACCESS_TOKEN_MISSING, "You have to specify your access token"));
                return false;
            } else if (language == null || language.trim().isEmpty()) {
                listener.onError(new SdkError(ErrorCodes.LANGUAGE_MISSING, "You have to specify your language, enter \"en\" for English or \"ar\" for Arabic"));
                return false;
            }
            return true;
        }

        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder setBundleKey(String bundleKey) {
            this.bundleKey = bundleKey;
            return this;
        }

        public Builder setEnableLiveness(Boolean enableLiveness) {
            this.enableLiveness = enableLiveness;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder setEnableFaceMatch(Boolean enableFaceMatch) {
            this.enableFaceMatch = enableFaceMatch;
            return this;
        }

        public Builder setEnableAutoCapture(Boolean enableAutoCapture) {
            this.enableAutoCapture = enableAutoCapture;
            return this;
        }

        /**
         * The && short-circuits, so the capture-only check runs only after validate passes; the
         * new OcrConfig is not kept here because its constructor registers itself as the instance
         * and starts the session.
         */
        public void start(Activity activity, ErrorListener listener) {
            if (validate(listener) && validateCaptureOnly(listener)) {
                new OcrConfig(activity, this, listener);
            }
        }

        public boolean validateCaptureOnly(ErrorListener errorListener) {
            if (captureOnly && documentVerification) {
                // Capture only with document verification
                errorListener.onError(new SdkError(ErrorCodes.CAPTURE_ONLY_WITH_DOCUMENT, "You can't use capture only mode with document verification"));
                return false;
            }
            return true;
        }
    }

    public static OcrConfig getInstance() {
        return instance;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getBundleKey() {
        return bundleKey;
    }

    public Boolean getVerboseLogs() {
        return verboseLogs;
    }

    public InputStream getCertificate() {
        return certificate;
    }

    /**
     * Threshold is luminance 0.5. White (luminance 1.0, inverted 0) gets #333333 text; black
     * (luminance 0, inverted 1) gets white text. Exactly 0.5 gets white.
     */
    public int getContrastColor(int color) {
        // Inverted relative luminance of the color
        double invertedLuminance = 1.0 - ColorUtils.calculateLuminance(color);

        int textColor;
        // Example: mid-gray #808080 has a luminance of about 0.216, so the inverted value is about
        // 0.784 and the text is white.
        if (invertedLuminance < 0.5) {
            textColor = Color.parseColor("#333333"); // bright colors - black font
        } else {
            textColor = Color.parseColor("#FFFFFF"); // dark colors - white font
        }

        return textColor;
    }

    public Boolean getEnableLiveness() {
        return enableLiveness;
    }

    public Boolean getDocumentVerification() {
        return documentVerification;
    }

    public HashMap<String, String> getCustomTexts() {
        // Never returns null; when customTexts is null, each call builds a new empty map, so
        // changes made to it are not kept.
        return customTexts == null ? new HashMap<String, String>() : customTexts;
    }

    public String getLanguage() {
        return language;
    }

    public int getPrimaryColor() {
        // Example: a builder color of #000000 is returned only after useCustomColor has been set
        // to true on this config; otherwise the result is #62CBC9, the same as the Builder's
        // default.
        return useCustomColor ? primaryColor : Color.parseColor("#62CBC9");
    }

    public Boolean getEnableFaceMatch() {
        return enableFaceMatch;
    }

    public Boolean getEnableAutoCapture() {
        return enableAutoCapture;
    }

    public ErrorListener getListener() {
        return listener;
    }
}
