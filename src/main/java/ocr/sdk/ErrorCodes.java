/*
 * Integer codes for SDK responses: 1 for success, 2 for failure, -1 for unknown, the 6001–6005
 * range for configuration checks that OcrConfig.Builder reports through SdkError before a session
 * starts, and further numbered groups from 7001 and from 7101.
 */
package ocr.sdk;

public class ErrorCodes {

    public static final Integer SUCCESS = 1;
    public static final Integer FAILED = 2;
    public static final Integer UNKNOWN = -1;

    /**
     * OcrConfig.Builder.validate checks base url, bundle key, access token and language in that
     * order, so only the first missing one is reported.
     */
    public static final Integer ACCESS_TOKEN_MISSING = 6001;
    public static final Integer BUNDLE_KEY_MISSING = 6002;
    public static final Integer BASE_URL_MISSING = 6003;
    public static final Integer LANGUAGE_MISSING = 6004;
    /**
     * Reported only after all of the 6001–6004 checks have passed, because start runs validate
     * before validateCaptureOnly.
     */
    public static final Integer CAPTURE_ONLY_WITH_DOCUMENT = 6005;


    public static final Integer ERROR_7001 = 7001;
    public static final Integer ERROR_7002 = 7002;
    public static final Integer ERROR_7003 = 7003;
    public static final Integer ERROR_7004 = 7004;
    public static final Integer ERROR_7005 = 7005;
    public static final Integer ERROR_7006 = 7006;
    public static final Integer ERROR_7007 = 7007;
    public static final Integer ERROR_7008 = 7008;
    public static final Integer ERROR_7009 = 7009;
    public static final Integer ERROR_7010 = 7010;
    public static final Integer ERROR_7011 = 7011;
    public static final Integer ERROR_7012 = 7012;

    public static final Integer ERROR_7101 = 7101;
    public static final Integer ERROR_7102 = 7102;
    public static final Integer ERROR_7103 = 7103;

}
