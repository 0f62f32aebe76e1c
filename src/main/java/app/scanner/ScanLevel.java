package app.scanner;

/**
 * Levels of the ID-card analyzer. DETECTING, CAPTURING and MINIMUM bound the level that the
 * analyzer moves in steps (CAPTURING is DETECTING plus two steps of 0.3); the other levels are
 * states, kept apart from every level that the steps can reach.
 */
public enum ScanLevel {
    INITIAL(-1.0),
    PREVIEW(-2.0),
    IDLE(-3.0),
    VERIFYING(-4.0),
    CAPTURED(-5.0),
    DETECTING(0.0),
    CAPTURING(0.6),
    MINIMUM(-0.3);

    public final double value;

    ScanLevel(double value) {
        this.value = value;
    }
}
