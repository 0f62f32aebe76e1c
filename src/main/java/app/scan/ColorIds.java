/*
 * Holds three fixed int constants under color names.
 */
package app.scan;

public final class ColorIds {

    public static final int primaryColorId = 0x7f0f0008;

    public static final int accentColorId = 0x7f0f000a;

    public static final int textColorId = 0x7f0f000c;
}
