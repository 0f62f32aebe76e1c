/*
 * Holds the numeric error codes used in Failure reports; the Builder in LivenessSession wraps the
 * 600x and 62xx values in ErrorDetail when a credential or setting is missing or out of range.
 */
package liveness;

public class ErrorCode {
    /**
     * validateCredentials checks base url, bundle key, access token and language in that order, so
     * only the first problem's code is reported.
     */
    public static final Integer baseUrlMissing = 6003;
    public static final Integer bundleKeyMissing = 6002;
    public static final Integer accessTokenMissing = 6001;
    public static final Integer languageInvalid = 6004;

    //Validation Errors
    public static final Integer noActions = 6212;
    /**
     * Each value is an Integer, unboxed to int when passed to the ErrorDetail constructor.
     */
    public static final Integer instructionsTooFew = 6214;
    public static final Integer instructionsTooMany = 6215;
    public static final Integer timerTooShort = 6216;
    public static final Integer timerTooLong = 6217;
    public static final Integer failTrialsTooFew = 6218;
    public static final Integer actionRepeatInvalid = 6224;
    public static final Integer transactionIdMissing = 6225;


    public static final Integer faceNotDetected = 7001;
    public static final Integer multipleFaces = 7002;
    public static final Integer cameraDenied = 7003;
    public static final Integer livenessFailed = 7004;
    public static final Integer timeout = 7005;
    public static final Integer networkError = 7006;
    public static final Integer invalidImage = 7007;
    public static final Integer sessionExpired = 7009;
    public static final Integer serverError = 7011;
    public static final Integer unauthorized= 7012;
    public static final Integer unsupportedDevice = 7201;


}
