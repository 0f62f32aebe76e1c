package app.scanner;

/**
 * What the ID-card analyzer tells its callback about the current frame.
 */
public enum ScanStatus {
    HOLD_STEADY,
    CAPTURED,
    LEVEL_TOO_LOW,
    NO_DOCUMENT,
    VERIFIED,
    NOT_VERIFIED,
    SKEWED,
    TOO_FAR,
    OUT_OF_BOUNDS
}
