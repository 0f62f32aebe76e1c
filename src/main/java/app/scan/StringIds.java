/*
 * Holds two fixed int constants under string names.
 */
package app.scan;

public final class StringIds {

    public static final int titleStringId = 0x7f0d0136;

    public static final int messageStringId = 0x7f0d013a;
}
