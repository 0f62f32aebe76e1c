/*
 * Configures a liveness check through the nested Builder and launches HostLivenessActivity to run
 * it. The caller sets credentials and options on Builder, then start checks credentials first and
 * settings second, reports the first problem to the listener and returns null. On success the
 * constructor copies each builder field, stores itself in a static instance, then starts the
 * activity. getInstance gives code that holds no reference the most recently constructed session,
 * whose getters expose the copied values.
 */
package liveness;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import me.vidv.vidvlivenesssdk.HostLivenessActivity;

public class LivenessSession implements Serializable {
    /**
     * Replaced by each constructor call, so it holds the latest session; it stays null until the
     * first session is built.
     */
    private static LivenessSession instance;
    private final String baseUrl;
    private final String language;
    private final String bundleKey;
    private final String accessToken;
    private final SessionSettings settings;
    private final int failTrials;
    private final int instructionTimer;
    private final boolean faceDetection;
    private final boolean blinkCheck;
    private final boolean smileCheck;
    private final boolean headTurnCheck;
    private final int instructionsCount;
    private final Boolean hintsEnabled;
    private final Boolean recordAudio;
    private final String transactionId;
    private final String imageBase64;
    private final HashMap<String, String> headers;
    private final int mode;
    private final ArrayList<Integer> actions;
    private InputStream imageStream;
    private LivenessListener listener;

    /**
     * Builder values are copied field by field, but the actions list and headers map are shared
     * references, so calling addStep on the same builder afterwards also changes this session's
     * actions.
     */
    public LivenessSession(Activity activity, LivenessSession.Builder builder, LivenessListener listener){
        this.baseUrl = builder.baseUrl;
        this.bundleKey = builder.bundleKey;
        this.language = builder.language;
        this.accessToken = builder.accessToken;
        this.failTrials = builder.failTrials;
        this.instructionTimer = builder.instructionTimer;
        this.faceDetection = builder.faceDetection;
        this.blinkCheck = builder.blinkCheck;
        this.smileCheck = builder.smileCheck;
        this.headTurnCheck = builder.headTurnCheck;
        this.instructionsCount = builder.instructionsCount;
        this.actions = builder.actions;
        this.imageBase64 = builder.imageBase64;
        this.settings = builder.settings;
        this.headers = builder.headers;
        this.recordAudio = builder.recordAudio;
        this.transactionId = builder.transactionId;
        this.hintsEnabled = builder.hintsEnabled;
        this.imageStream = builder.imageStream;
        this.listener = listener;
        // Assigned before the activity is started, so getInstance already returns this session
        // when startActivity runs.
        instance = this;
        this.mode = builder.mode;

        // Launching happens inside the constructor, so constructing a session always opens
        // HostLivenessActivity.
        activity.startActivity(new Intent(activity, HostLivenessActivity.class));
    }

    /**
     * Returns an empty string for a null bitmap; otherwise it compresses to JPEG at the given
     * quality (0 to 100 for Bitmap.compress) and Base64-encodes with NO_WRAP, giving one string
     * with no line breaks.
     */
    public static String encodeBitmap(Bitmap bmp, int quality) {
        String encodedImage = "";
        if(bmp!=null){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            byte[] imageBytes = baos.toByteArray();

            encodedImage = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
        }

        return encodedImage;
    }

    public static LivenessSession getInstance() {
        return instance;
    }


    /**
     * Never returns null: with no settings a new default SessionSettings is built on each call, so
     * changes made to that object are not kept.
     */
    public SessionSettings getSettings() {
        if (settings == null)
            return new SessionSettings();
        return settings;
    }

    public String getBaseUrl() {
        return baseUrl;
    }


    public String getBundleKey() {
        return bundleKey;
    }

    public InputStream getImageStream() {
        return imageStream;
    }

    public int getMode() {
        return mode;
    }

    public int getFailTrials() {
        return failTrials;
    }

    public String getImageBase64() {
        return imageBase64;
    }

    /**
     * Only addStep adds to this list, one 0 per call, and validateSettings rejects sizes of 3
     * (with more than one instruction) and 4.
     */
    public ArrayList<Integer> getActions() {
        return actions;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public int getInstructionsCount() {
        return instructionsCount;
    }

    public int getInstructionTimer() {
        return instructionTimer;
    }

    public String getLanguage() {
        return language;
    }

    public Boolean getHintsEnabled() {
        return hintsEnabled;
    }

    public Boolean getRecordAudio() {
        return recordAudio;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public LivenessListener getListener() {
        return listener;
    }


    public boolean isBlinkCheck() {
        return blinkCheck;
    }

    public boolean isSmileCheck() {
        return smileCheck;
    }

    public boolean isHeadTurnCheck() {
        return headTurnCheck;
    }

    public boolean isFaceDetection() {
        return faceDetection;
    }

    /**
     * Starts with defaults for each option; baseUrl, bundleKey and accessToken start null and must
     * be set before start, and language must stay "en" or "ar".
     */
    public static final class Builder {
        private String baseUrl;
        private String bundleKey;
        private String accessToken;
        private String language = "en";
        /**
         * Any negative value, including this default, passes validateSettings, which rejects only
         * 0 and 1.
         */
        private int failTrials = -1;
        /**
         * Both defaults lie inside the accepted ranges: timer 5 to 30, instruction count 1 to 10.
         */
        private int instructionTimer = 10;
        private int instructionsCount = 4;
        private boolean faceDetection = true;
        private boolean blinkCheck = true;
        private boolean smileCheck = true;
        private boolean headTurnCheck = true;
        private String imageBase64 = "";
        private String transactionId = "";
        private Boolean recordAudio = true;
        private HashMap<String, String> headers = new HashMap<>();
        private Boolean hintsEnabled = true;
        private SessionSettings settings = new SessionSettings();
        private InputStream imageStream = null;
        private int mode = 0;
        private ArrayList<Integer> actions = new ArrayList<>();

        /**
         * Stops at the first failing check and reports only that one; a string counts as missing
         * when null or blank after trimming. The language comparison is case-sensitive, so "EN"
         * yields languageInvalid.
         */
        private boolean validateCredentials(LivenessListener listener) {
            if (baseUrl == null || baseUrl.equals("") || baseUrl.trim().length() == 0) {
                listener.onFailure(new ErrorDetail(ErrorCode.baseUrlMissing, "You have to specify base url"));
                return false;
            } else if (bundleKey == null || bundleKey.equals("") || bundleKey.trim().length() == 0) {
                listener.onFailure(new ErrorDetail(ErrorCode.bundleKeyMissing, "You have to specify your bundle key"));
                return false;
            } else if (accessToken == null || accessToken.equals("") || accessToken.trim().length() == 0){
                listener.onFailure(new ErrorDetail(ErrorCode.accessTokenMissing, "You have to specify your access token"));
                return false;
            } else if (!language.equals("en") && !language.equals("ar")){
                listener.onFailure(new ErrorDetail(ErrorCode.languageInvalid, "You have to specify your language, enter \"en\" for English or \"ar\" for Arabic"));
                return false;
            }

            return true;
        }

        /**
         * Checks run in a fixed order and only the first failure is reported. Examples:
         * instructionsCount 0 gives instructionsTooFew, 11 gives instructionsTooMany; failTrials 1
         * gives failTrialsTooFew; instructionTimer 4 gives timerTooShort, 31 gives timerTooLong.
         */
        public boolean validateSettings(LivenessListener listener) {

            if (instructionsCount < 1) {
                listener.onFailure(new ErrorDetail(ErrorCode.instructionsTooFew, "Instructions number has to be at least 1"));
                return false;
            } else if (instructionsCount > 10) {
                listener.onFailure(new ErrorDetail(ErrorCode.instructionsTooMany, "Instructions number has to be at most 10 "));
                return false;
            } else if (failTrials < 2 && failTrials > -1) {
                listener.onFailure(new ErrorDetail(ErrorCode.failTrialsTooFew, "Fail trials have to be at least 2"));
                return false;
            } else if (instructionTimer < 5) {
                listener.onFailure(new ErrorDetail(ErrorCode.timerTooShort, "Instruction timer has to be at least 5"));
                return false;
            } else if (instructionTimer > 30) {
                listener.onFailure(new ErrorDetail(ErrorCode.timerTooLong, "Instruction timer has to be at most 30"));
                return false;
            } else if (actions.size() == 3 && instructionsCount > 1) {
                listener.onFailure(new ErrorDetail(ErrorCode.actionRepeatInvalid, "The process can not be done with one action for several times"));
                return false;
            } else if (actions.size() == 4) {
                listener.onFailure(new ErrorDetail(ErrorCode.noActions, "You have to have at least 1 action"));
                return false;
            } else if (!transactionId.equals("") && transactionId.trim().length() == 0 ){
                listener.onFailure(new ErrorDetail(ErrorCode.transactionIdMissing, "You have to specify transaction id"));
                return false;
            }
            return true;
        }

        public Builder() {
        }

        /**
         * Each call adds one 0 to actions and turns face detection off; calls accumulate, and the
         * resulting list size is what validateSettings inspects.
         */
        public Builder addStep() {
            actions.add(0);
            faceDetection = false;
            return this;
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


        /**
         * A null array gives an empty string. Otherwise the bytes are decoded and re-encoded as
         * JPEG at quality 100, then Base64; if BitmapFactory cannot decode them it returns null,
         * and encodeBitmap then yields an empty string too.
         */
        public Builder setImage(byte[] image) {
            String encodedImage = "";
            if(image!=null){
                Bitmap imageBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                encodedImage = LivenessSession.encodeBitmap(imageBitmap, 100);
            }
                imageBase64 = encodedImage;
            return this;
        }


        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        /**
         * The && short-circuits, so settings are checked only after credentials pass and at most
         * one failure reaches the listener; a null return means nothing was launched.
         */
        public LivenessSession start(Activity activity, LivenessListener listener) {
            if (validateCredentials(listener) && validateSettings(listener)) {
                return new LivenessSession(activity, this, listener);
            }
            return null;
        }


    }
}
